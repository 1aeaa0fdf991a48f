/*
 * Signs in with Google: Credential Manager returns a Google ID token, the token is posted to the
 * API's google_login path, and the session token and name it returns are saved through
 * saveSession. The caller sees progress and errors only through the setter lambdas, and this
 * function only ever calls setBusy with false.
 */
package br.com.pelbeno

import android.content.Context
import android.content.SharedPreferences
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject

suspend fun googleSignIn(
    context: Context,
    preferences: SharedPreferences,
    setToken: (String?) -> Unit,
    setName: (String) -> Unit,
    setMessage: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    try {
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(BuildConfig.GOOGLE_WEB_CLIENT_ID)
            .setFilterByAuthorizedAccounts(false)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val credential = CredentialManager.create(context).getCredential(context, request).credential
        val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
        val result = ApiClient.post("google_login", JSONObject().put("id_token", idToken))
        saveSession(preferences, setToken, setName, result.getString("token"), result.getString("name"))
        setMessage("Sessão iniciada.")
    } catch (error: Exception) {
        // Any failure lands here, from the Credential Manager or from the API (whose error text
        // ApiClient passes on), and becomes the shown message.
        setMessage(error.message ?: "Não foi possível entrar com Google.")
    } finally {
        setBusy(false)
    }
}
