package br.com.pelbeno

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun registerAccount(
    name: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    preferences: SharedPreferences,
    token: MutableState<String?>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val result = ApiClient.post(
            "register",
            JSONObject().put("name", name.value).put("email", email.value).put("password", password.value),
        )
        // The session is stored only if the response has both token and name; a missing key throws
        // and ends in the catch.
        saveSession(preferences, token, name, result.getString("token"), result.getString("name"))
        message.value = "Conta criada."
    } catch (error: Exception) {
        // The server or network error text is shown when present, otherwise the fixed fallback.
        message.value = error.message ?: "Não foi possível criar a conta."
    } finally {
        busy.value = false
    }
}
