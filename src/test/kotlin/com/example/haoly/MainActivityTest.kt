package com.example.haoly

import android.Manifest.permission.CAMERA
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.ActionBar
import com.acker.simplezxing.activity.CaptureActivity
import com.example.shopbackend.ShopBackend
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

private const val SHOP = "https://www.shop-backend.example/mobile/"
private const val HOME = SHOP + "index.html"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new test-class instance for each test, so each test gets its own controller
     * and activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    private val view get() = activity.findViewById<WebView>(R.id.webview)
    /**
     * The WebView's shadow records lastLoadedUrl, pushed history, goBack calls and lifecycle
     * calls, which is what the tests check.
     */
    private val web get() = shadowOf(view)

    @Before
    fun startBackend() = ShopBackend.start()

    @After
    fun stopBackend() = ShopBackend.stop()

    /** Idles the main looper until [done], for 5 s at most: the backend answers on other threads. */
    private fun idleUntil(done: () -> Boolean): Boolean {
        // done() is read once more after the loop, so a condition met on the last idle still
        // counts. The method returns false rather than throwing, so a test that expects nothing
        // (loadsNothingWhenTheMenuRequestFails) always waits the full 5 s.
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(activity.mainLooper).idle()
            Thread.sleep(10)
        }
        return done()
    }

    private fun open() {
        controller.setup()
        assertTrue(idleUntil { web.lastLoadedUrl == HOME })
    }

    private fun menu(id: Int) = shadowOf(activity).optionsMenu.performIdentifierAction(id, 0)

    /**
     * Sends a whole key press, down then up, to the activity.
     */
    private fun back() = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
        .forEach { activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }

    @Test
    fun opensHomePageWithUpSearchAndScan() {
        open()
        // Kotlin's infix and binds tighter than !=, so this tests the DISPLAY_HOME_AS_UP bit in
        // displayOptions.
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        val menu = shadowOf(activity).optionsMenu
        assertEquals("Search", menu.findItem(R.id.menu_search).title)
        assertEquals("Scan", menu.findItem(R.id.saoma).title)
    }

    @Test
    fun loadsNothingWhenTheMenuRequestFails() {
        // The backend is stopped before setup, so the menu request fails; the @After stop then
        // runs a second time.
        ShopBackend.stop()
        controller.setup()
        // Waits the whole 5 s and expects the WebView never to be given a URL.
        assertFalse(idleUntil { web.lastLoadedUrl != null })
    }

    @Test
    fun searchLoadsTheSearchLink() {
        open()
        menu(R.id.menu_search)
        assertTrue(idleUntil { web.lastLoadedUrl == SHOP + "search.html" })
    }

    @Test
    fun scanAsksForTheCameraThenStartsTheScanner() {
        open()
        menu(R.id.saoma)
        assertEquals(CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals(0x1111, shadowOf(activity).nextStartedActivityForResult.requestCode) // the system's dialog
        activity.onRequestPermissionsResult(0x1111, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, started.intent.component!!.className)
        assertEquals(61680, started.requestCode)
        assertEquals(2.toByte(), started.intent.getBundleExtra("SETTING_BUNDLE")!!.getByte("ORIENTATION_MODE"))
        // Both a denial and an empty grants array, which Android passes when the request is
        // cancelled, must start nothing and show the same toast.
        for (grants in listOf(intArrayOf(PERMISSION_DENIED), intArrayOf())) {
            // Reset each round, so the toast read afterwards comes from this round alone.
            ShadowToast.reset()
            activity.onRequestPermissionsResult(0x1111, arrayOf(CAMERA), grants)
            assertNull(shadowOf(activity).nextStartedActivityForResult)
            assertEquals("You must agree the camera permission request before you use the code scan function",
                ShadowToast.getTextOfLatestToast())
        }
    }

    /** With the camera permission held: [code] typed into the scanner stand-in and its answer handed back. */
    private fun scan(code: String) {
        // With the permission already held, the Scan item starts the scanner straight away, with
        // no request round.
        shadowOf(activity.application).grantPermissions(CAMERA)
        menu(R.id.saoma)
        val started = shadowOf(activity).nextStartedActivityForResult
        val scanner = Robolectric.buildActivity(CaptureActivity::class.java, started.intent).setup().get()
        val form = scanner.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (form.getChildAt(0) as EditText).setText(code)
        form.getChildAt(1).performClick()
        // Delivers the scanner's result code and intent to MainActivity, as if the scanner had
        // returned for the started request.
        shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
    }

    @Test
    fun aScannedCodeOpensItsGoodsOrShowsTheError() {
        open()
        scan("6901234567892")
        assertTrue(idleUntil { web.lastLoadedUrl == SHOP + "goods.html?id=101" })
        scan("123")
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "No goods found for bar code 123" })
        assertEquals(SHOP + "goods.html?id=101", web.lastLoadedUrl)
    }

    @Test
    fun wechatAlipayAndPhoneLinksGoToOtherAppsTheRestStay() {
        open()
        for (link in listOf("weixin://wap/pay", "alipays://platformapi/startapp", "tel://10086", "tel:10086")) {
            // true means the WebView does not load the link itself; instead an ACTION_VIEW intent
            // carrying the same link must be started.
            assertTrue(web.webViewClient.shouldOverrideUrlLoading(view, link))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to link, intent.action to intent.dataString)
        }
        // Makes startActivity fail when nothing resolves the intent, so the Alipay link has no app
        // to go to.
        shadowOf(activity.application).checkActivities(true) // no payment app installed
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(view, "alipays://platformapi/startapp"))
        // Even then the link is claimed, and the WebView stays on HOME.
        assertEquals(HOME, web.lastLoadedUrl)
        // An ordinary shop link is loaded in the WebView itself.
        web.webViewClient.shouldOverrideUrlLoading(view, SHOP + "cart.html")
        assertEquals(SHOP + "cart.html", web.lastLoadedUrl)
        // The title a page reports becomes the action bar title.
        web.webChromeClient.onReceivedTitle(view, "Cart")
        assertEquals("Cart", activity.supportActionBar!!.title)
    }

    @Test
    fun upReturnsHomeFromAlipayGoesBackThenFinishes() {
        open()
        web.webViewClient.shouldOverrideUrlLoading(view, "https://mclient.alipay.com/pay")
        // The shadow does not navigate, so the history the Up button reads is pushed by hand.
        web.pushEntryToHistory(HOME)
        web.pushEntryToHistory("https://mclient.alipay.com/pay")
        // From the Alipay page, Up loads HOME instead of going back.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertEquals(HOME, web.lastLoadedUrl)
        web.webViewClient.shouldOverrideUrlLoading(view, SHOP + "cart.html")
        // From a shop page with history, Up goes back once and leaves the activity open; the next
        // Up finishes it.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backKeyWalksHistoryThenFinishesAndTheLifecycleReachesTheWebView() {
        open()
        val web = web
        web.pushEntryToHistory(HOME)
        web.pushEntryToHistory(SHOP + "cart.html")
        back()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
        // Pausing and then destroying must reach the WebView's onPause and destroy.
        controller.pause()
        assertTrue(web.wasOnResumeCalled() && web.wasOnPauseCalled())
        controller.stop().destroy()
        assertTrue(web.wasDestroyCalled() && activity.findViewById<WebView>(R.id.webview) == null)
    }
}
