/*
 * Drives account flows through the screen against ScreenTest's local API server: registering, a
 * refused registration, e-mail sign-in with a wrong and then the right password, Google sign-in
 * through a credential provider registered by the test, and logout. Besides the shown messages,
 * tests check the token saved in the shared preferences.
 */
package br.com.pelbeno

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class AccountTest : ScreenTest() {
    @Test
    fun createsAnAccountAndKeepsItsSession() {
        register("Ana")
        app.onNodeWithText("Conta criada.").assertExists()
        assertNotNull(preferences.getString(KEY_TOKEN, null))
        // Recreating the activity shows that the session is read back from the preferences, not
        // kept only in screen state.
        app.activityRule.scenario.recreate()
        app.onNodeWithText("Olá, Ana").assertExists()
        app.onNodeWithText("Entrar").assertDoesNotExist()
    }

    @Test
    fun refusedAccountShowsTheServerErrorAndSavesNoSession() {
        // No password is typed, so the server refuses the registration.
        type("Nome", "Ana")
        type("E-mail", email("Ana"))
        click("Criar conta")
        waitFor("Preencha todos os campos.")
        assertNull(preferences.getString(KEY_TOKEN, null))
        app.onNodeWithText("Criar conta").assertIsEnabled()
    }

    @Test
    fun signsInWithEmailAndPassword() {
        val email = email("Bia")
        // Made through the API alone, so the screen is still on the sign-in form.
        account("Bia", email)
        type("E-mail", email)
        type("Senha", "errada")
        click("Entrar")
        waitFor("E-mail ou senha incorretos.")
        app.onNodeWithText("Entrar").assertIsEnabled()
        // performTextInput appends, so the wrong password must be cleared first.
        app.onNodeWithText("Senha").performTextClearance()
        type("Senha", "senha")
        click("Entrar")
        waitFor("Sessão iniciada.")
        app.onNodeWithText("Olá, Bia").assertExists()
    }

    @Test
    fun signsInWithGoogleOnceAClientIdIsSet() {
        val context = app.activity
        // The framework's credential service never answers here: androidx.credentials then asks
        // the provider that this package declares, the stand-in.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        shadowOf(context.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = context.packageName
            name = GoogleSignInStandIn::class.java.name
            metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", name) }
        })
        GoogleSignInStandIn.account = email("Helena") to "Helena"
        click("Entrar com Google")
        // The result depends on the build: with no client ID the app shows a configuration message
        // and saves no token; otherwise Helena signs in.
        if (BuildConfig.GOOGLE_WEB_CLIENT_ID.isBlank()) {
            waitFor("Configure google.webClientId")
            assertNull(preferences.getString(KEY_TOKEN, null))
        } else {
            waitFor("Olá, Helena")
            assertNotNull(preferences.getString(KEY_TOKEN, null))
        }
    }

    @Test
    fun logsOutAndForgetsTheSession() {
        register("Caio")
        val token = preferences.getString(KEY_TOKEN, null)
        click("Criar grupo")
        waitFor("Grupo conectado")
        click("Sair")
        waitFor("Sessão encerrada.")
        app.onNodeWithText("Entrar").assertExists()
        // Logout clears every key, including the group and invite code saved by Criar grupo.
        assertTrue(preferences.all.isEmpty())
        // The old token is refused afterwards, so logout also ends the session on the server.
        val refused = assertThrows(Exception::class.java) { api("group/create", JSONObject(), token) }
        assertEquals("Sessão inválida. Entre novamente.", refused.message)
    }
}
