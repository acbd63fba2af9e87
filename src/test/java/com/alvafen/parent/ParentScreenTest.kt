package com.alvafen.parent

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParentScreenTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    private fun signedIn() {
        app.signIn(backend.url)
        app.waitForText("Mia • Online recently")
    }

    private fun selectMia() {
        app.onAllNodesWithText("Select")[0].performClick()
        app.waitForText("Selected: Mia • Online recently")
    }

    private fun reauth(password: String = "family-secret") {
        app.type("Password", password)
        app.click("Authorize sensitive actions")
    }

    private fun fieldText(label: String) =
        app.onNodeWithText(label).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    @Test fun wrongPasswordShowsTheError() {
        app.signIn(backend.url, password = "wrong")
        app.waitForText("Wrong email or password")
    }

    @Test fun listShowsStatusAndSelection() {
        signedIn()
        app.onNodeWithText("Leo • Offline / stale").assertExists()
        selectMia()
        app.onNodeWithText("Leo • Offline / stale").assertExists()
    }

    @Test fun cancelKeepsTheCodeAndConfirmPairs() {
        signedIn()
        reauth()
        app.waitForText("Sensitive actions authorized for five minutes")
        app.type("Pairing code", " 482913 ")
        app.click("Pair a child")
        app.click("Cancel")
        assertEquals(" 482913 ", fieldText("Pairing code"))
        app.onNodeWithText("Noah", substring = true).assertDoesNotExist()
        app.click("Pair a child")
        app.click("Confirm")
        app.waitForText("Selected: Noah • Online recently")
        assertEquals("", fieldText("Pairing code"))
    }

    @Test fun renameTrimsTheName() {
        signedIn()
        selectMia()
        app.type("Child name", "  Mila ")
        app.click("Save name")
        app.waitForText("Child name saved")
        app.waitForText("Selected: Mila • Online recently")
    }

    @Test fun commandNeedsReauthThenQueues() {
        signedIn()
        selectMia()
        app.click("Record 60 seconds")
        app.waitForText("Confirm your password first to authorize sensitive actions")
        reauth()
        app.waitForText("Sensitive actions authorized for five minutes")
        app.click("Record 60 seconds")
        app.waitForText("Command queued: ", substring = true)
        app.waitForText("record")
        app.onNodeWithText("queued • ", substring = true).assertExists()
    }

    @Test fun reauthClearsThePasswordOnlyWhenRight() {
        signedIn()
        reauth("nope")
        app.waitForText("Wrong password")
        assertEquals(4, fieldText("Password").length)
        reauth()
        app.waitForText("Sensitive actions authorized for five minutes")
        assertEquals("", fieldText("Password"))
    }

    @Test fun sessionSurvivesARestartUntilSignOut() {
        signedIn()
        selectMia()
        app.activityRule.scenario.recreate()
        app.waitForText("Mia • Online recently")
        app.click("Sign out")
        app.waitForText("Parent sign-in")
        app.type("Email", "parent@example.com")
        app.type("Password", "family-secret")
        app.click("Sign in")
        app.waitForText("Mia • Online recently")
        app.onNodeWithText("Selected: ", substring = true).assertDoesNotExist()
    }
}
