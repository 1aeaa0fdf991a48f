/*
 * Runs the whole app as one Compose screen that moves through three stages: signing in, joining or
 * creating a group, and viewing the group while turning location sharing on or off. Token, group
 * id, name, invite code and the sharing flag are read from SharedPreferences into remembered state
 * when the screen is first composed. The helpers here and the sign-in, register and logout calls
 * each receive setter lambdas, so they can update that state from inside coroutines. The helpers
 * in this file write to preferences before they change state, so a later launch shows the same
 * stage. Which branch is drawn depends only on whether the API is configured, whether the token is
 * null, and whether the group id is 0.
 */
package br.com.pelbeno

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Name of the private SharedPreferences file that PelbeNoApp opens to hold the session and sharing
 * state.
 */
internal const val PREFS = "rota_familia"

/**
 * Session token key; when no token is stored, the read returns null and the screen shows the login
 * branch.
 */
internal const val KEY_TOKEN = "token"

/**
 * Group id key; the read defaults to 0, and 0 is treated as having no group.
 */
internal const val KEY_GROUP_ID = "group_id"

/**
 * Display name key, written by saveSession and read once when the screen is first composed.
 */
private const val KEY_NAME = "name"

/**
 * Sharing flag key, set to true just before the service starts and to false right after it stops.
 */
internal const val KEY_SHARING = "sharing"

/**
 * Invite code key, written by handleGroupResult so the code can still be shown after the app
 * restarts.
 */
private const val KEY_INVITE_CODE = "invite_code"

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity only hosts the composable; all state lives inside PelbeNoApp.
        setContent { PelbeNoApp() }
    }
}

@Composable
internal fun PelbeNoApp() {
    val context = LocalContext.current
    // Wrapped in remember so preferences are looked up once and not on every recomposition.
    val preferences = remember { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    var token by remember { mutableStateOf(preferences.getString(KEY_TOKEN, null)) }
    var groupId by remember { mutableStateOf(preferences.getInt(KEY_GROUP_ID, 0)) }
    var groupInviteCode by remember { mutableStateOf(preferences.getString(KEY_INVITE_CODE, "").orEmpty()) }
    var name by remember { mutableStateOf(preferences.getString(KEY_NAME, "").orEmpty()) }
    // Email, password and the invite field below are held only in remembered state and are never
    // written to preferences.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var invite by remember { mutableStateOf("") }
    // Starts empty and is filled only when refreshGroup runs after the user presses Atualizar.
    var members by remember { mutableStateOf<List<GroupMember>>(emptyList()) }
    var sharing by remember { mutableStateOf(preferences.getBoolean(KEY_SHARING, false)) }
    // Disables most buttons while a request is running; each launched call clears it through its
    // setter or a finally block.
    var busy by remember { mutableStateOf(false) }
    // Every status text goes here, success messages included, and it is drawn in the error color
    // at the bottom.
    var message by remember { mutableStateOf("") }

    // Sharing starts once either location permission has been granted.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        val granted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Preferences are written before state and the service, so the stored flag already says
        // true once sharing is running.
        if (granted) {
            preferences.edit().putBoolean(KEY_SHARING, true).apply()
            sharing = true
            LocationSharingService.start(context)
            message = "Compartilhamento ativado. Use o botão para interromper quando quiser."
        } else {
            message = "A permissão de localização é necessária para compartilhar sua posição."
        }
    }

    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("MySafe", style = MaterialTheme.typography.headlineMedium)
        Text("Compartilhamento voluntário. Sua posição só aparece enquanto você o mantiver ativo.")

        // The order matters: a missing API configuration hides everything else, even when a token
        // is stored.
        if (!ApiClient.isConfigured) {
            Text("Configure api.baseUrl em android/local.properties com a URL HTTPS da API.")
        } else if (token == null) {
            Button(
                onClick = {
                    if (BuildConfig.GOOGLE_WEB_CLIENT_ID.isBlank()) {
                        message = "Configure google.webClientId no android/local.properties para ativar o login Google."
                        return@Button
                    }
                    busy = true
                    message = ""
                    scope.launch {
                        // Each lambda lets googleSignIn write one piece of composable state,
                        // including clearing busy when it finishes.
                        googleSignIn(context, preferences, { token = it }, { name = it }, { message = it }, { busy = it })
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy
            ) {
                Text("Entrar com Google")
            }
            Text("Ou entre com e-mail e senha")
            // This same name state is shown in the greeting, so whatever is typed here is
            // displayed until the session sets its own name.
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Nome") })
            OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("E-mail") })
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Senha") })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    enabled = !busy,
                    onClick = {
                        busy = true
                        scope.launch {
                            register(name, email, password, preferences, { token = it }, { name = it }, { message = it }, { busy = it })
                        }
                    }
                ) { Text("Criar conta") }
                TextButton(
                    enabled = !busy,
                    onClick = {
                        busy = true
                        scope.launch {
                            signIn(email, password, preferences, { token = it }, { name = it }, { message = it }, { busy = it })
                        }
                    }
                ) { Text("Entrar") }
            }
        } else {
            Text("Olá, $name")
            // No stored group, so the create and join actions are offered in place of the member
            // list.
            if (groupId == 0) {
                Button(onClick = {
                    busy = true
                    scope.launch {
                        try {
                            // Group creation sends an empty JSON body; the token alone identifies
                            // the caller.
                            val result = ApiClient.post("group/create", JSONObject(), token)
                            // The typed invite field is passed as the fallback code, so for a
                            // create it is used only when the response has no invite_code.
                            handleGroupResult(preferences, { groupId = it }, invite, { groupInviteCode = it }, { message = it }, result)
                        } catch (error: Exception) {
                            message = error.message ?: "Não foi possível criar o grupo."
                        } finally {
                            busy = false
                        }
                    }
                }, enabled = !busy) { Text("Criar grupo") }
                OutlinedTextField(invite, { invite = it }, Modifier.fillMaxWidth(), label = { Text("Código de convite") })
                Button(onClick = {
                    busy = true
                    scope.launch {
                        try {
                            // The invite code is sent exactly as typed, blank included.
                            val result = ApiClient.post("group/join", JSONObject().put("invite_code", invite), token)
                            handleGroupResult(preferences, { groupId = it }, invite, { groupInviteCode = it }, { message = it }, result)
                        } catch (error: Exception) {
                            message = error.message ?: "Não foi possível entrar no grupo."
                        } finally {
                            busy = false
                        }
                    }
                }, enabled = !busy) { Text("Entrar no grupo") }
            } else {
                Text("Grupo conectado")
                if (groupInviteCode.isNotBlank()) Text("Código de convite: $groupInviteCode")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // refreshGroup starts its own coroutine and sets busy itself, so this click
                    // handler does not.
                    Button(onClick = { refreshGroup(scope, token, groupId, { busy = it }, { members = it }, { message = it }) }, enabled = !busy) { Text("Atualizar") }
                    Button(onClick = {
                        if (sharing) {
                            LocationSharingService.stop(context)
                            preferences.edit().putBoolean(KEY_SHARING, false).apply()
                            sharing = false
                            message = "Compartilhamento interrompido."
                        } else {
                            // Coarse location is always requested, fine location only on API 29
                            // and above, and notifications only on API 33 and above.
                            val requested = buildList {
                                add(Manifest.permission.ACCESS_COARSE_LOCATION)
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    add(Manifest.permission.ACCESS_FINE_LOCATION)
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    add(Manifest.permission.POST_NOTIFICATIONS)
                                }
                            }
                            // If any requested permission is missing, the launcher asks for all of
                            // them; its callback turns sharing on when either location permission
                            // is granted, even if notifications are refused.
                            if (requested.any { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }) {
                                permissionLauncher.launch(requested.toTypedArray())
                            } else {
                                preferences.edit().putBoolean(KEY_SHARING, true).apply()
                                sharing = true
                                LocationSharingService.start(context)
                            }
                        }
                    }) { Text(if (sharing) "Parar compartilhamento" else "Compartilhar minha localização") }
                }
                Text(if (sharing) "Sua localização está sendo compartilhada." else "Sua localização não está compartilhada.")
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each card shows one member from the last refresh, in the order the server
                    // returned them.
                    items(members) { member ->
                        val coordinates = member.lat?.let { lat -> member.lng?.let { lng -> lat to lng } }
                        // Tapping opens a Maps search URL with ACTION_VIEW; when coordinates is
                        // null the tap does nothing.
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            onClick = {
                                coordinates?.let { (lat, lng) ->
                                    context.startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://www.google.com/maps/search/?api=1&query=$lat,$lng")
                                        )
                                    )
                                }
                            }
                        ) {
                            Column(Modifier.padding(12.dp)) {
                                Text(member.name)
                                // A null sharing value is shown as not sharing.
                                Text(if (member.sharing == true) "Compartilhando agora" else "Não compartilhando")
                                Text(member.updatedAt?.let { "Atualizado: $it" } ?: "Sem posição registrada")
                                if (coordinates !=null) Text("Toque para abrir no mapa", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
            // Token and group id are copied before launching, so logoutSession gets the values from
            // click time even if state changes while it runs.
            TextButton(onClick = {
                val currentToken = token
                val currentGroupId = groupId
                busy = true
                scope.launch {
                    // logoutSession receives setters for sharing, token, group, members, message
                    // and busy, so it can reset each of them.
                    logoutSession(currentToken, currentGroupId, context, preferences, { sharing = it }, { token = it }, { groupId = it }, { members = it }, { message = it }, { busy = it })
                }
            }, enabled = !busy) { Text("Sair") }
        }

        // Hidden when blank; setting message to an empty string clears the line.
        if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(4.dp))
    }
}

/**
 * Writes the token and name to preferences in one commit, then updates state. For example, saving
 * the token "t1" and the name "Ana" stores both keys before setToken makes the screen leave the
 * login branch.
 */
internal fun saveSession(
    preferences: SharedPreferences,
    setToken: (String?) -> Unit,
    setName: (String) -> Unit,
    newToken: String,
    newName: String
) {
    preferences.edit().putString(KEY_TOKEN, newToken).putString(KEY_NAME, newName).apply()
    setToken(newToken)
    setName(newName)
}

internal fun handleGroupResult(
    preferences: SharedPreferences,
    setGroupId: (Int) -> Unit,
    inviteCode: String,
    setGroupInvite: (String) -> Unit,
    setMessage: (String) -> Unit,
    result: JSONObject
) {
    // Throws when group_id is absent, leaving the caller's catch to show the error before anything
    // is stored.
    val groupId = result.getInt("group_id")
    preferences.edit().putInt(KEY_GROUP_ID, groupId).apply()
    setGroupId(groupId)
    // Falls back to the code typed by the user when the response has none.
    val code = result.optString("invite_code", inviteCode)
    setGroupInvite(code)
    preferences.edit().putString(KEY_INVITE_CODE, code).apply()
    // A code such as X7 gives "Código do grupo: X7", while a blank code gives "Grupo atualizado.".
    setMessage(if (code.isNotBlank()) "Código do grupo: $code" else "Grupo atualizado.")
}

/**
 * Loads the current member list for the group and replaces the members state with it.
 */
private fun refreshGroup(
    scope: CoroutineScope,
    token: String?,
    groupId: Int,
    setBusy: (Boolean) -> Unit,
    setMembers: (List<GroupMember>) -> Unit,
    setMessage: (String) -> Unit
) {
    // Returns silently without touching busy when there is no session or no group, so the click
    // does nothing.
    if (token == null || groupId == 0) return
    setBusy(true)
    scope.launch {
        try {
            val result = ApiClient.post("group", JSONObject().put("group_id", groupId), token)
            val array = result.getJSONArray("members")
            // Maps indexes 0 to length minus one. Name and sharing are required, and a missing one
            // throws and keeps the previous list. Latitude, longitude and updated_at become null
            // when they are JSON null.
            setMembers((0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                GroupMember(
                    name = item.getString("name"),
                    sharing = item.getBoolean("sharing"),
                    lat = if (item.isNull("latitude")) null else item.getDouble("latitude"),
                    lng = if (item.isNull("longitude")) null else item.getDouble("longitude"),
                    updatedAt = if (item.isNull("updated_at")) null else item.getString("updated_at")
                )
            })
            // A successful refresh clears any earlier error text.
            setMessage("")
        } catch (error: Exception) {
            setMessage(error.message ?: "Não foi possível atualizar o grupo.")
        } finally {
            // Runs on success and failure alike, so the buttons are always enabled again.
            setBusy(false)
        }
    }
}
