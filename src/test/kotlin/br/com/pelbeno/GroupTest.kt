/*
 * Checks group flows through the screen: creating a group and showing the server's invite code,
 * joining by code, listing members after a refresh, and showing errors from failed group calls.
 * Other accounts, made through the API alone, own or join groups so that the screen's user meets a
 * second member.
 */
package br.com.pelbeno

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class GroupTest : ScreenTest() {
    @Test
    fun createsAGroupWithTheServersInviteCode() {
        register("Davi")
        click("Criar grupo")
        waitFor("Grupo conectado")
        val code = preferences.getString("invite_code", "")!!
        app.onNodeWithText("Código do grupo: $code").assertExists()
        app.onNodeWithText("Código de convite: $code").assertExists()
        val joined = api("group/join", JSONObject().put("invite_code", code), account("Eva"))
        // Joining by the shown code lands in the group ID saved in the preferences, which proves
        // the code belongs to that group.
        assertEquals(preferences.getInt(KEY_GROUP_ID, 0), joined.getInt("group_id"))
    }

    @Test
    fun joinsAGroupByInviteCode() {
        val code = api("group/create", JSONObject(), account("Eva")).getString("invite_code")
        register("Fabio")
        type("Código de convite", code)
        click("Entrar no grupo")
        waitFor("Grupo conectado")
        app.onNodeWithText("Código de convite: $code").assertExists()
    }

    @Test
    fun refreshShowsACardPerMember() {
        register("Gabi")
        click("Criar grupo")
        waitFor("Grupo conectado")
        api("group/join", JSONObject().put("invite_code", preferences.getString("invite_code", "")), account("Hugo"))
        click("Atualizar")
        waitFor("Hugo")
        app.onNodeWithText("Gabi").assertExists()
        // Two members, Gabi and Hugo, and neither is sharing or has a position.
        app.onAllNodesWithText("Não compartilhando").assertCountEquals(2)
        app.onAllNodesWithText("Sem posição registrada").assertCountEquals(2)
    }

    @Test
    fun failedGroupCallsShowTheErrorAndFreeTheButtons() {
        register("Iara")
        type("Código de convite", "ERRADO")
        click("Entrar no grupo")
        waitFor("Código de convite inválido.")
        // Logging out through the API, behind the screen, makes the saved token invalid, so the
        // next group call fails with the session error.
        api("logout", token = preferences.getString(KEY_TOKEN, null))
        click("Criar grupo")
        waitFor("Sessão inválida.")
        app.onNodeWithText("Criar grupo").assertIsEnabled()
    }
}
