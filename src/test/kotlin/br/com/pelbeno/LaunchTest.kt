/*
 * Checks launch without the test server: with api.baseUrl cleared the app opens on the login form
 * using BuildConfig's URL, and with an empty api.baseUrl it shows a configuration message instead
 * of the form.
 */
package br.com.pelbeno

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LaunchTest {
    /**
     * Clears the property that ScreenTest subclasses set in the same JVM, before the rule below is
     * built.
     */
    init {
        System.clearProperty("api.baseUrl")
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnTheLoginFormWithTheBuiltInApi() {
        app.onNodeWithText("MySafe").assertIsDisplayed()
        app.onNodeWithText("Compartilhamento voluntário", substring = true).assertIsDisplayed()
        app.onNodeWithText("E-mail").assertIsDisplayed()
        app.onNodeWithText("Entrar").assertIsDisplayed()
        // An empty value still wins over BuildConfig, since ApiClient falls back only on null, so
        // isConfigured becomes false.
        System.setProperty("api.baseUrl", "")
        app.activityRule.scenario.recreate()
        app.onNodeWithText("Configure api.baseUrl", substring = true).assertIsDisplayed()
        app.onNodeWithText("Entrar").assertDoesNotExist()
    }
}
