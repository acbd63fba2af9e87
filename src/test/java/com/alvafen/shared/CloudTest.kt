package com.alvafen.shared

import androidx.test.core.app.ApplicationProvider
import com.alvafen.parent.BackendRule
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudTest {
    @get:Rule val backend = BackendRule()

    @Test fun errorReplyTextIsTheMessage() {
        Cloud.configure(ApplicationProvider.getApplicationContext(), backend.url)
        val error = assertThrows(IOException::class.java) {
            runBlocking { Cloud.call("login", mapOf("email" to "parent@example.com", "password" to "wrong"), auth = false) }
        }
        assertEquals("Wrong email or password", error.message)
    }
}
