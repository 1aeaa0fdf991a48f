/*
 * Checks location sharing end to end: Iara shares from the screen, the test runs
 * LocationSharingService itself under Robolectric and feeds it a GPS position, and a second
 * account, Joao, reads the group through the API to see the sharing flag. Tests cover showing the
 * member as sharing, starting with only the coarse permission, stopping, opening the position on a
 * map and logging out while sharing. share must run before awaitServer, since it sets groupId and
 * watcher.
 */
package br.com.pelbeno

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SharingTest : ScreenTest() {
    /**
     * The application's shadow records granted permissions and the services started and stopped.
     */
    private val shadowApp get() = shadowOf(app.activity.application)
    private lateinit var watcher: String
    private var groupId = 0

    private fun signUpInNewGroup() {
        register("Iara")
        click("Criar grupo")
        waitFor("Grupo conectado")
    }

    /** Signs up as Iara in a new group that Joao watches, and shares one position. */
    private fun share() {
        signUpInNewGroup()
        // Kept for awaitServer, which reads the group as the watcher.
        groupId = preferences.getInt(KEY_GROUP_ID, 0)
        watcher = account("Joao")
        api("group/join", JSONObject().put("invite_code", preferences.getString("invite_code", "")), watcher)
        // Granted up front, unlike sharingStartsOnceTheCoarsePermissionIsGranted, which answers
        // the permission request itself.
        shadowApp.grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS)
        click("Compartilhar minha localização")
        waitFor("Sua localização está sendo compartilhada.")
        // Robolectric records the start of the service: run it and feed it a position.
        val service = Robolectric.buildService(LocationSharingService::class.java, shadowApp.nextStartedService).create()
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        val manager = app.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Reaches the service through the providers it registered in onCreate; it posts latitude
        // -23.5 and longitude -46.25 to update_location.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = -23.5; longitude = -46.25 })
        // The service listens on the main looper, so the position is delivered only once the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        // The post runs later on an IO coroutine, so the server is polled instead of read once.
        awaitServer(sharing = true)
    }

    /**
     * Polls the API for up to 10 seconds until the first listed member's sharing flag matches.
     */
    private fun awaitServer(sharing: Boolean) = app.waitUntil(10_000) {
        val members = api("group", JSONObject().put("group_id", groupId), watcher).getJSONArray("members")
        members.getJSONObject(0).getBoolean("sharing") == sharing
    }

    private fun assertServiceStopped() =
        assertEquals(LocationSharingService::class.java.name, shadowApp.nextStoppedService.component?.className)

    @Test
    fun sharesMyPositionWithTheGroup() {
        share()
        click("Atualizar")
        waitFor("Compartilhando agora")
        app.onNodeWithText("Atualizado: ", substring = true).assertExists()
    }

    @Test
    fun sharingStartsOnceTheCoarsePermissionIsGranted() {
        signUpInNewGroup()
        click("Compartilhar minha localização")
        val request = shadowOf(app.activity).lastRequestedPermission
        // Grants only the coarse permission and denies every other requested one.
        val results = request.requestedPermissions.map { if (it == ACCESS_COARSE_LOCATION) PERMISSION_GRANTED else PERMISSION_DENIED }
        // Answers the request directly on the UI thread, since no permission dialog appears under
        // Robolectric.
        app.runOnUiThread { app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results.toIntArray()) }
        waitFor("Compartilhamento ativado.")
        assertEquals(LocationSharingService::class.java.name, shadowApp.nextStartedService.component?.className)
    }

    @Test
    fun stopsSharing() {
        share()
        click("Parar compartilhamento")
        waitFor("Compartilhamento interrompido.")
        assertServiceStopped()
        // stop_sharing is posted asynchronously, so the server is polled.
        awaitServer(sharing = false)
        click("Atualizar")
        waitFor("Não compartilhando")
    }

    @Test
    fun opensAMemberOnTheMap() {
        share()
        click("Atualizar")
        waitFor("Toque para abrir no mapa")
        click("Toque para abrir no mapa")
        val opened = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The map query carries the position fed in share, latitude then longitude.
        assertEquals("https://www.google.com/maps/search/?api=1&query=-23.5,-46.25", opened.dataString)
    }

    @Test
    fun logoutWhileSharingStopsTheService() {
        share()
        val token = preferences.getString(KEY_TOKEN, null)
        click("Sair")
        waitFor("Sessão encerrada.")
        // Logout also stops the service, and the server then shows Iara as not sharing.
        assertServiceStopped()
        awaitServer(sharing = false)
        // The token saved before logout is refused afterwards.
        assertThrows(Exception::class.java) { api("group", JSONObject().put("group_id", groupId), token) }
    }
}
