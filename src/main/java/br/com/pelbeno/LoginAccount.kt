package br.com.pelbeno

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun loginAccount(
    email: MutableState<String>,
    password: MutableState<String>,
    preferences: SharedPreferences,
    token: MutableState<String?>,
    name: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val result = ApiClient.post("login", JSONObject().put("email", email.value).put("password", password.value))
        // A response lacking token or name throws here, so no partial session is saved.
        saveSession(preferences, token, name, result.getString("token"), result.getString("name"))
        message.value = "Sessão iniciada."
    } catch (error: Exception) {
        message.value = error.message ?: "Não foi possível entrar."
    } finally {
        // Cleared on every path, so the form is usable again after a failure.
        busy.value = false
    }
}
