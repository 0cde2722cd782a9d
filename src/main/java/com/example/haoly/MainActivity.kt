/*
 * Hosts a single WebView whose pages come from backend addresses: on creation a menu request
 * supplies the home address, the search item fetches a search address, and a scanned barcode is
 * posted to get a link. Each of these paths ends in init, which applies the WebView settings,
 * installs the title and link-routing clients and loads the address. homeUrl and isAlipay are
 * shared state: the link router sets isAlipay when a page under the mclient.alipay.com prefix
 * loads, and the up button then reloads homeUrl instead of going back. Camera permission is
 * checked before the scanner starts, and its result returns through onActivityResult.
 */
package com.example.haoly

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.acker.simplezxing.activity.CaptureActivity
import com.hdl.myhttputils.MyHttpUtils
import com.hdl.myhttputils.bean.StringCallBack

import java.io.File
import java.util.UUID

import kotlinx.android.synthetic.main.activity_main.*

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Set by the link router in init on every URL it handles; while true, the up button reloads
     * homeUrl rather than walking history.
     */
    private var isAlipay = false
    /**
     * Callback from the latest file chooser request; any earlier one still pending is answered
     * with null before it is replaced.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    private val REQUEST_CODE_FILE_CHOOSER = 0x0001
    /**
     * Set by gotoChooseFile to a file: string for the planned camera photo; stays empty when no
     * camera app resolves or the generated file already exists.
     */
    private var mCameraPhotoPath = ""
    /**
     * Empty until the menu request succeeds; the up button passes it to init while isAlipay is
     * set.
     */
    private var homeUrl = ""
    /**
     * Request code for the camera permission dialog, matched in onRequestPermissionsResult.
     */
    private val REQ_CODE_PERMISSION = 0x1111
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The request is asynchronous, so the WebView stays blank until onSucceed calls init; the
        // response must be JSON with a content array whose entries carry menu_link.
        MyHttpUtils.build()
            .url("https://www.shop-backend.example/crowdsourcing/server/bin/customer/cs_getIosAppMenu.php")
            .onExecute(object : StringCallBack() {
                override fun onSucceed(t: String?) {
                    // Only the first entry of "content" is used as the home page. If the request
                    // fails, nothing is loaded, homeUrl stays empty and an error is shown.
                    val jsonArray = JSONObject(t).getJSONArray("content")
                    homeUrl = jsonArray.getJSONObject(0).getString("menu_link")
                    init(homeUrl)
                }

                override fun onFailed(throwable: Throwable?) {
                    Toast.makeText(this@MainActivity, "Network request failed", Toast.LENGTH_SHORT).show()
                }

            })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean { // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Up button: with history it goes back one page, else the activity finishes, but on the alipay
     * prefix it reloads homeUrl. The scan item asks for camera permission when missing, and the
     * scanner then starts from onRequestPermissionsResult instead.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            if (!isAlipay) {
                if (webview?.canGoBack()!!) {
                    webview?.goBack()
                    return true
                }
                finish()
            } else init(homeUrl)
            return true
        } else if (id == R.id.menu_search) {
            goToSearch()
            return true
        } else if (id == R.id.saoma) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.CAMERA),
                    REQ_CODE_PERMISSION
                )
            } else {
                startCaptureActivityForResult()
            }
        }
        // Reached for the scan item and any other item; the up and search branches return true
        // before this.
        return super.onOptionsItemSelected(item)
    }

    private fun startCaptureActivityForResult() {
        // Scanner options travel as one bundle under SETTING_BUNDLE, and CaptureActivity reads the
        // keys as named here.
        val intent = Intent(this, CaptureActivity::class.java)
        val bundle = Bundle()
        bundle.putBoolean("NEED_BEEP", true)
        bundle.putBoolean("NEED_VIBRATION", true)
        bundle.putBoolean("NEED_EXPOSURE", false)
        bundle.putByte("FLASHLIGHT_MODE", 0.toByte())
        bundle.putByte("ORIENTATION_MODE", 2.toByte())
        bundle.putBoolean("SCAN_AREA_FULL_SCREEN", true)
        bundle.putBoolean("KEY_NEED_SCAN_HINT_TEXT", true)
        intent.putExtra("SETTING_BUNDLE", bundle)
        // The same request code is matched in onActivityResult to pick out the scanner result.
        startActivityForResult(intent, 61680)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first entry is checked because only CAMERA was requested; an empty result array
        // counts as a denial.
        if (requestCode == REQ_CODE_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                startCaptureActivityForResult()
            } else {
                Toast.makeText(
                    this@MainActivity, "You must agree the camera permission request "
                            + "before you use the code scan function", Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled scans and other request codes are ignored.
        if (requestCode == 61680 && resultCode == Activity.RESULT_OK) {
            Log.d("www", "===${data?.getStringExtra("SCAN_RESULT")}")
            val map = HashMap<String, Any>()
            // A missing SCAN_RESULT becomes an empty string, which is still posted as bar_code.
            var barCode: String = data?.getStringExtra("SCAN_RESULT") ?: ""
            map["bar_code"] = barCode
            MyHttpUtils.build()
                .url("https://www.shop-backend.example/crowdsourcing/server/bin/customer/cs_getScanRet.php")
                .addParams(map)
                .onExecuteByPost(object : StringCallBack() {
                    override fun onSucceed(t: String?) {
                        val obj = JSONObject(t)
                        // error_code 0 means success and the first content entry's link is loaded
                        // through init; any other code shows the server's error_msg.
                        if (obj.getInt("error_code") == 0) {
                            val link =
                                obj.getJSONArray("content").getJSONObject(0).getString("link")
                            init(link)
                        } else {
                            val errorMsg = obj.getString("error_msg")
                            Toast.makeText(this@MainActivity, errorMsg, Toast.LENGTH_SHORT)
                                .show()
                        }
                    }

                    override fun onFailed(throwable: Throwable?) {
                        Toast.makeText(this@MainActivity, "Network request failed", Toast.LENGTH_SHORT).show()
                    }

                })

        }
    }

    /**
     * Fetches the search address on each tap instead of caching it; the response has the same
     * content and menu_link shape as the home menu.
     */
    private fun goToSearch() {
        MyHttpUtils.build()
            .url("https://www.shop-backend.example/crowdsourcing/server/bin/customer/cs_getSousuoLink.php")
            .onExecute(object : StringCallBack() {
                override fun onSucceed(t: String?) {
                    val obj = JSONObject(t)
                    var searchUrl =
                        obj.getJSONArray("content").getJSONObject(0).getString("menu_link")
                    Log.d("url", "--------$searchUrl")
                    init(searchUrl)

                }

                override fun onFailed(throwable: Throwable?) {
                    Toast.makeText(this@MainActivity, "Network request failed", Toast.LENGTH_SHORT).show()
                }

            })

    }

    /**
     * Called for every navigation from the backend callbacks and the up button. Each call
     * reapplies all settings and installs new WebChromeClient and WebViewClient objects, replacing
     * any earlier ones, then loads path. The chrome client copies each page title into the action
     * bar.
     */
    fun init(path: String) {
        val settings: WebSettings? = webview?.settings
        settings?.javaScriptEnabled = true
        settings?.setSupportZoom(false)
        settings?.builtInZoomControls = false
        settings?.displayZoomControls = false
        settings?.useWideViewPort = true
        settings?.loadWithOverviewMode = true
        settings?.domStorageEnabled = true
        settings?.databaseEnabled = true
        settings?.setAppCacheEnabled(true)
        settings?.databasePath = path
        settings?.javaScriptCanOpenWindowsAutomatically = true
        settings?.loadsImagesAutomatically = true
        webview?.requestFocus()
        webview?.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                supportActionBar?.title = title
            }

        }
        webview?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                // 微信、支付宝和电话链接交给其他APP打开
                if (url.startsWith("weixin://") || url.startsWith("alipays://") || url.startsWith("tel:")) {
                    // If no installed app handles the scheme, startActivity throws and a toast is
                    // shown; either way the WebView never loads the URL.
                    val intent =
                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(this@MainActivity, "No app can open this link", Toast.LENGTH_SHORT).show()
                    }
                    return true
                }
                // Every other URL stays in this WebView, and isAlipay is recomputed each time, so
                // leaving the alipay prefix clears it again.
                isAlipay = url.startsWith("https://mclient.alipay.com")
                view.loadUrl(url)
                // Returning true after the explicit loadUrl keeps navigation inside this WebView
                // instead of handing it to another app.
                return true
            }

        }
        webview?.loadUrl(path)
    }

    /*
     * 获取文件选择器URI返回值(拍照或者文件选择)
     */
    private fun showCustomWebChromeClient() {
        webview?.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Only one chooser can be pending: the older callback gets null so its page
                // request completes before the new callback is stored.
                if (mFilePathCallback != null) {
                    mFilePathCallback?.onReceiveValue(null)
                }
                mFilePathCallback = filePathCallback
                val intent = gotoChooseFile()
                startActivityForResult(intent, REQUEST_CODE_FILE_CHOOSER)
                return true
            }

            fun openFileChooser(
                uploadFile: ValueCallback<Uri>,
                acceptType: String,
                capture: String
            ) {
            }
        }
    }

    private fun gotoChooseFile(): Intent {
        val fullPath = Environment.getExternalStorageDirectory().path + "/" + Environment.DIRECTORY_DCIM + "/Camera/"
        var takePictureIntent: Intent? =
            Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent!!.resolveActivity(
                packageManager
            ) != null
        ) {
            val fullPhotoPath = fullPath + randomFileName() + ".jpg"
            val photoFile = File(fullPhotoPath)
            if (!photoFile.exists()) {
                mCameraPhotoPath = "file:" + photoFile.absolutePath
                val photoURI = Uri.fromFile(photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            } else {
                takePictureIntent = null
            }
        }
        // Starts as an empty array so EXTRA_INITIAL_INTENTS is always set, holding zero or one
        // camera intent.
        var intentArray: Array<Intent?>? = arrayOfNulls(0)
        if (takePictureIntent != null) {
            intentArray = arrayOf(takePictureIntent)
        }
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        val chooserIntent =
            Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, intent)
        chooserIntent.putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            intentArray
        )
        return chooserIntent
    }

    private fun randomFileName(): String {
        return UUID.randomUUID().toString()
    }

    override fun onResume() {
        super.onResume()
        // The WebView is paused and resumed together with the activity.
        webview?.onResume()
    }

    override fun onPause() {
        super.onPause()
        webview?.onPause()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back walks WebView history first; only when there is none does the default back handling
        // run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webview?.canGoBack()!!) {
                webview?.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // The WebView is cleared, removed from its parent, blanked and destroyed, and its clients
        // are dropped before the activity's own teardown runs.
        webview?.clearCache(true)
        (webview?.parent as ViewGroup).removeView(webview)
        webview?.loadUrl("about:blank")
        webview?.destroy()
        webview?.webChromeClient = null
        webview?.webViewClient = null
        super.onDestroy()
    }
}
