// Stand-in for the shop's backend at https://www.shop-backend.example, a server that can't be had: the three
// endpoints MainActivity calls, answered from shop.json beside it, on okhttp's MockWebServer in tunnel mode.
package com.example.shopbackend

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy.DISCONNECT_AT_END
import okhttp3.mockwebserver.SocketPolicy.UPGRADE_TO_SSL_AT_END
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import javax.net.ssl.HttpsURLConnection

/**
 * Runs a local MockWebServer that answers three endpoints from a JSON file, choosing each by
 * method and last path segment and giving 404 otherwise. start() makes it the JVM's HTTPS proxy,
 * upgrades each CONNECT tunnel to TLS with a generated certificate, and sets HttpsURLConnection to
 * trust that certificate. Call start() before any request and stop() after.
 */
object ShopBackend {
    private var server = MockWebServer()

    /** Serves on 127.0.0.1, made the JVM's https proxy, with a certificate that HttpsURLConnection trusts. */
    fun start() {
        val data = JSONObject(File("stubs/backend/shop.json").readText())
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("www.shop-backend.example").build()
        server = MockWebServer()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        server.dispatcher = object : Dispatcher() {
            override fun peek() = MockResponse().setSocketPolicy(UPGRADE_TO_SSL_AT_END) // the tunnel reads it

            override fun dispatch(request: RecordedRequest) =
                if (request.method == "CONNECT") MockResponse().clearHeaders().setSocketPolicy(UPGRADE_TO_SSL_AT_END)
                else answer(data, request).setSocketPolicy(DISCONNECT_AT_END)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server.port.toString())
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
    }

    fun stop() = server.shutdown()

    private fun answer(data: JSONObject, request: RecordedRequest): MockResponse {
        val link = { key: String, value: String -> JSONObject().put("content", JSONArray().put(JSONObject().put(key, value))) }
        val result = when ("${request.method} ${request.requestUrl?.encodedPath?.substringAfterLast('/')}") {
            "GET cs_getIosAppMenu.php" -> {
                val menu = data.getJSONArray("menu")
                JSONObject().put("content", JSONArray((0 until menu.length()).map { JSONObject().put("menu_link", menu[it]) }))
            }
            "GET cs_getSousuoLink.php" -> link("menu_link", data.getString("search"))
            "POST cs_getScanRet.php" -> {
                val code = request.body.readUtf8().split('&').map { URLDecoder.decode(it, "UTF-8").split('=', limit = 2) }
                    .firstOrNull { it[0] == "bar_code" }?.getOrNull(1).orEmpty()
                val goods = data.getJSONObject("bar_codes").optString(code)
                when {
                    code.isEmpty() -> JSONObject().put("error_code", 1).put("error_msg", "No bar code was given")
                    goods.isEmpty() -> JSONObject().put("error_code", 2).put("error_msg", "No goods found for bar code $code")
                    else -> link("link", goods).put("error_code", 0)
                }
            }
            else -> return MockResponse().setResponseCode(404)
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(result.toString())
    }
}
