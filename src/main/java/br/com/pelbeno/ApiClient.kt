package br.com.pelbeno

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Cliente da API PHP JSON: POST em <base>/<path>, com o token como Bearer quando houver. */
object ApiClient {
    // The api.baseUrl setting wins over the URL built into BuildConfig.
    private val baseUrl: String
        get() = System.getProperty("api.baseUrl") ?: BuildConfig.API_BASE_URL

    /**
     * A blank value, such as an empty api.baseUrl setting, counts as not configured. The getter
     * reads the setting on every access, so a change takes effect at the next read.
     */
    val isConfigured: Boolean
        get() = baseUrl.isNotBlank()

    /** Returns the JSON object of a 2xx answer; otherwise throws with the answer's `error` text. */
    suspend fun post(path: String, body: JSONObject, token: String? = null): JSONObject = withContext(Dispatchers.IO) {
        val connection = URL("${baseUrl.trimEnd('/')}/$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val ok = connection.responseCode in 200..299
            // errorStream can be null when an error answer has no body. The text is then null, the
            // result is an empty object, and the message falls back to "Erro HTTP <code>".
            val text = (if (ok) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }
            val result = if (text.isNullOrBlank()) JSONObject() else JSONObject(text)
            if (!ok) throw IllegalStateException(result.optString("error", "Erro HTTP ${connection.responseCode}"))
            result
        } finally {
            connection.disconnect()
        }
    }
}
