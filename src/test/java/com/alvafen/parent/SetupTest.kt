package com.alvafen.parent

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    private fun stored() = app.activity.getSharedPreferences("cloud", Context.MODE_PRIVATE).contains("url")

    @Test fun startShowsSetupThenSignIn() {
        app.waitForText("Connect AlvaFen")
        app.type("HTTPS API endpoint", " ${backend.url} ")
        app.click("Connect")
        app.waitForText("Parent sign-in")
    }

    @Test fun anotherServiceIsRefused() {
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        other.createContext("/") { exchange ->
            val body = """{"service":"Other"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        other.start()
        try {
            app.type("HTTPS API endpoint", "http://127.0.0.1:${other.address.port}/")
            app.click("Connect")
            app.waitForText("This is not a AlvaFen API")
            assertFalse(stored())
        } finally { other.stop(0) }
    }

    @Test fun emptyOrUnreachableEndpointShowsAnError() {
        app.type("HTTPS API endpoint", "")
        app.click("Connect")
        app.waitForText("no protocol", substring = true)
        assertFalse(stored())
        val closed = ServerSocket(0).use { it.localPort }
        app.type("HTTPS API endpoint", "http://127.0.0.1:$closed/")
        app.click("Connect")
        app.waitForText("Connection refused", substring = true)
        assertFalse(stored())
    }
}
