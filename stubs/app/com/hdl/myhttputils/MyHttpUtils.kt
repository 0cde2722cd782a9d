// Stand-in for the MyHttpUtils HTTP helper library, which no registry serves: only what MainActivity
// calls. Real HTTP with HttpURLConnection off the main thread; the callback runs on the main looper.
package com.hdl.myhttputils

import android.os.Handler
import android.os.Looper
import com.hdl.myhttputils.bean.StringCallBack
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class MyHttpUtils private constructor() {
    private var url = ""
    private val params = LinkedHashMap<String, Any>()

    fun url(url: String) = apply { this.url = url }

    fun addParams(params: Map<String, Any>) = apply { this.params.putAll(params) }

    fun onExecute(callBack: StringCallBack) = execute(null, callBack)

    fun onExecuteByPost(callBack: StringCallBack) = execute(
        params.entries.joinToString("&") { (k, v) -> encode(k) + "=" + encode(v.toString()) }, callBack
    )

    private fun encode(s: String) = URLEncoder.encode(s, "UTF-8")

    /** GETs [url], or POSTs [form] to it when given; a 2xx body goes to onSucceed, any other end to onFailed. */
    private fun execute(form: String?, callBack: StringCallBack) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                if (form != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    connection.outputStream.use { it.write(form.toByteArray()) }
                }
                val status = connection.responseCode
                if (status !in 200..299) throw IOException("HTTP $status from $url")
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                main.post { callBack.onSucceed(body) }
            } catch (e: IOException) {
                main.post { callBack.onFailed(e) }
            }
        }.start()
    }

    companion object {
        @JvmStatic
        fun build() = MyHttpUtils()
    }
}
