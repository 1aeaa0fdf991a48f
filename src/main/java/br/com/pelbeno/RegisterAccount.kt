/*
 * Creates an account by posting name, email and password to the register endpoint, then saves the
 * returned token and name through saveSession, as sign-in does.
 */
package br.com.pelbeno

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun register(
    name: String,
    email: String,
    password: String,
    preferences: SharedPreferences,
    setToken: (String?) -> Unit,
    setName: (String) -> Unit,
    setMessage: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    try {
        val result = ApiClient.post(
            "register",
            JSONObject().put("name", name).put("email", email).put("password", password),
        )
        // getString throws when the reply lacks token or name, so nothing is saved and the
        // exception message is shown.
        saveSession(preferences, setToken, setName, result.getString("token"), result.getString("name"))
        setMessage("Conta criada.")
    } catch (error: Exception) {
        setMessage(error.message ?: "Não foi possível criar a conta.")
    } finally {
        setBusy(false)
    }
}
