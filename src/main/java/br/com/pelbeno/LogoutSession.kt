/*
 * Ends a session in a fixed order: stop location sharing, log out on the server, then wipe local
 * state, with each callback pushing a cleared value back to the caller.
 */
package br.com.pelbeno

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Interrompe o compartilhamento ativo, encerra a sessão no servidor e limpa os dados locais. */
suspend fun logoutSession(
    currentToken: String?,
    currentGroupId: Int,
    context: Context,
    preferences: SharedPreferences,
    setSharing: (Boolean) -> Unit,
    setToken: (String?) -> Unit,
    setGroupId: (Int) -> Unit,
    setMembers: (List<GroupMember>) -> Unit,
    setMessage: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    try {
        // Sharing is stopped only when the stored flag is set and both a token and a nonzero group
        // id exist; group id 0 stands for no group.
        if (preferences.getBoolean(KEY_SHARING, false) && currentToken != null && currentGroupId != 0) {
            LocationSharingService.stop(context, true)
            ApiClient.post("stop_sharing", JSONObject().put("group_id", currentGroupId), currentToken)
        }
        if (currentToken != null) ApiClient.post("logout", JSONObject(), currentToken)
        // Local data is wiped only after both server calls return; if either throws, preferences
        // and the callback values stay as they were and only the message changes.
        preferences.edit().clear().apply()
        setToken(null)
        setGroupId(0)
        setSharing(false)
        setMembers(emptyList())
        setMessage("Sessão encerrada.")
    } catch (error: Exception) {
        setMessage(
            error.message
                ?: "Não foi possível encerrar a sessão com segurança."
        )
    } finally {
        setBusy(false)
    }
}
