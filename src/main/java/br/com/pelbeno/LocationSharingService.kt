package br.com.pelbeno

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Serviço em primeiro plano que envia cada posição à API enquanto o compartilhamento está ativo. */
class LocationSharingService : Service(), LocationListener {
    /**
     * lazy defers the lookup until onCreate, when the service context is usable.
     */
    private val manager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Compartilhamento de localização").build()
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("MySafe")
            .setContentText("Sua localização está sendo compartilhada.")
            .setOngoing(true)
            .build()
        // This runs in onCreate, right after startForegroundService, with the location type.
        // Otherwise the system stops the service.
        ServiceCompat.startForeground(this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        // The service starts only once a location permission is granted; the passive provider
        // would repeat the positions of the others.
        for (provider in manager.getProviders(true) - LocationManager.PASSIVE_PROVIDER) {
            // At most one update every 10 seconds (10_000 ms) per provider, with no minimum
            // distance, delivered on the main looper. With both gps and network enabled, positions
            // arrive from each.
            manager.requestLocationUpdates(provider, 10_000L, 0f, this, Looper.getMainLooper())
        }
    }

    override fun onLocationChanged(location: Location) {
        // A lost update is replaced by the next position.
        postForSavedGroup(this, "update_location") { put("latitude", location.latitude).put("longitude", location.longitude) }
    }

    override fun onDestroy() {
        // One call removes every provider registered with this listener in onCreate.
        manager.removeUpdates(this)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "location_sharing"
        /**
         * The scope lives in the companion, not the instance, so a stop_sharing post launched from
         * stop() still runs after the service is destroyed. SupervisorJob keeps one failed post
         * from cancelling the others.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, LocationSharingService::class.java))
        }

        /** Stops the service; unless [serverToldByCaller], it tells the server that sharing stopped. */
        fun stop(context: Context, serverToldByCaller: Boolean = false) {
            context.stopService(Intent(context, LocationSharingService::class.java))
            // stop_sharing is sent even if no service was running.
            if (!serverToldByCaller) postForSavedGroup(context, "stop_sharing")
        }

        /** Posts [path] for the saved group with the saved token, off the main thread; a failure is dropped. */
        private fun postForSavedGroup(context: Context, path: String, fill: JSONObject.() -> Unit = {}) {
            val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Without a saved token, nothing is sent.
            val token = preferences.getString(KEY_TOKEN, null) ?: return
            // A missing group id is sent as 0. fill runs after group_id is set, so it adds its
            // fields to the same body.
            val body = JSONObject().put("group_id", preferences.getInt(KEY_GROUP_ID, 0)).apply(fill)
            scope.launch { runCatching { ApiClient.post(path, body, token) } }
        }
    }
}
