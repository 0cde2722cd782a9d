package com.example.haoly

import android.app.Activity
import android.webkit.WebView
import com.example.shopbackend.ShopBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's start (see the README), not a test: the launcher's activity with the backend stand-in, and what it shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        ShopBackend.start()
        val app = RuntimeEnvironment.getApplication()
        // The activity class is read from the manifest's launch intent rather than named in the
        // code.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch)
            .setup().get()
        val web = shadowOf(activity.findViewById<WebView>(R.id.webview))
        // Polls at most 500 times with 10 ms sleeps, about 5 s, until a page loads; once a page is
        // loaded, the remaining rounds do nothing.
        repeat(500) { if (web.lastLoadedUrl == null) shadowOf(activity.mainLooper).idle().also { Thread.sleep(10) } }
        val menu = shadowOf(activity).optionsMenu
        println("${activity.title}\nPage: ${web.lastLoadedUrl}\nMenu: " + (0 until menu.size()).joinToString { "${menu.getItem(it).title}" })
        // Reached only if nothing above threw, so a failure leaves the server running and the
        // proxy properties set.
        ShopBackend.stop()
    }
}
