/*
 * Signs a user in by posting email and password to the login endpoint, then hands the returned
 * token and name to saveSession and reports the outcome through setMessage.
 */
package br.com.pelbeno

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun signIn(
    email: String,
    password: String,
    preferences: SharedPreferences,
    setToken: (String?) -> Unit,
    setName: (String) -> Unit,
    setMessage: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    try {
        val result = ApiClient.post("login", JSONObject().put("email", email).put("password", password))
        saveSession(preferences, setToken, setName, result.getString("token"), result.getString("name"))
        setMessage("Sessão iniciada.")
    } catch (error: Exception) {
        // Falls back to the fixed text only when the exception carries no message.
        setMessage(error.message ?: "Não foi possível entrar.")
    } finally {
        // Runs on success and failure alike, so the caller's busy flag is always reset.
        setBusy(false)
    }
}
