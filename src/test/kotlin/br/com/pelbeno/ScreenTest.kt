/*
 * Base for the screen tests: it starts one local API server per JVM, points ApiClient at it
 * through the api.baseUrl system property, and offers helpers that type, click and wait on the
 * Compose screen or call the API directly.
 */
package br.com.pelbeno

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.junit.runner.RunWith

/** Uses the app through its screen, with api.baseUrl pointed at stubs/api_server.py. */
@RunWith(AndroidJUnit4::class)
abstract class ScreenTest {
    /**
     * Runs before the app rule below is initialized, since Kotlin initializes in declaration
     * order.
     */
    init {
        System.setProperty("api.baseUrl", baseUrl)
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    val preferences get() = app.activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Polls for up to 10 seconds and matches substrings, so a prefix of a message is enough.
     */
    fun waitFor(text: String) =
        app.waitUntil(10_000) { app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun type(label: String, text: String) = app.onNodeWithText(label).performTextInput(text)

    fun click(text: String) = app.onNodeWithText(text).performClick()

    /** Creates an account through the form and waits for the greeting. */
    fun register(name: String) {
        type("Nome", name)
        type("E-mail", email(name))
        type("Senha", "senha")
        click("Criar conta")
        waitFor("Olá, $name")
    }

    /**
     * The nanoTime suffix gives each test its own e-mail on the one shared server.
     */
    fun email(name: String) = "${name.lowercase()}${System.nanoTime()}@example.com"

    /**
     * Blocks the test thread until the API answers and throws on an error answer, as
     * ApiClient.post does.
     */
    fun api(path: String, body: JSONObject = JSONObject(), token: String? = null) = runBlocking { ApiClient.post(path, body, token) }

    /** Creates an account through the API alone and returns its token. */
    fun account(name: String, email: String = email(name)) =
        api("register", JSONObject().put("name", name).put("email", email).put("password", "senha")).getString("token")

    companion object {
        // Lazy, so the first test starts the server and every later test in the JVM reuses it.
        val baseUrl: String by lazy {
            // Port 0 lets the server pick a free port; the first line it prints is read as that
            // port.
            val server = ProcessBuilder("python3", "stubs/api_server.py", "0").redirectErrorStream(true).start()
            // Kills the server when the JVM exits.
            Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
            "http://127.0.0.1:${server.inputStream.bufferedReader().readLine()}/api.php"
        }
    }
}
