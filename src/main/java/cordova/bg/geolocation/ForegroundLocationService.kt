/*
 * Keeps GPS updates running for a bound client and relays each fix inside the app as a local
 * broadcast that carries the Location as an extra. A client binds, takes the instance from
 * LocalBinder, then calls subscribe and unsubscribe; the subscribed flag links those calls to
 * onPauseActivity, which promotes the service to the foreground with a low-importance ongoing
 * notification only while updates are requested. onResumeActivity leaves the foreground again.
 * locationManager is assigned in onCreate, so no other method may run before the service is
 * created.
 */
package cordova.bg.geolocation

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.json.JSONObject

/**
 * The same id is used on every pause, so repeated pauses update one notification instead of adding
 * another.
 */
private const val NOTIFICATION_ID = 34
private const val NOTIFICATION_CHANNEL_ID = "bg_geolocation_channel"

/**
 * Service that requests location updates and broadcasts them to the plugin. It runs in the
 * foreground while the activity is paused, so updates go on in the background.
 */
class ForegroundLocationService : Service() {
    private val localBinder = LocalBinder()
    /**
     * Set by subscribe and cleared by unsubscribe; onPauseActivity reads it so a paused activity
     * with no active request does not start a foreground notification.
     */
    private var subscribed = false
    private lateinit var locationManager: LocationManager

    /**
     * Held in a field so that removeUpdates receives the same listener instance that
     * requestLocationUpdates registered.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Only receivers registered with LocalBroadcastManager in this process for this action
            // get the Location.
            val intent = Intent("cordova.bg.geolocation.action.FOREGROUND_ONLY_LOCATION_BROADCAST")
            intent.putExtra("cordova.bg.geolocation.extra.LOCATION", location)
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
        }

        // Before Android 11 these have no default bodies.
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    override fun onCreate() {
        super.onCreate()
        // Being lateinit, any use before this line throws UninitializedPropertyAccessException.
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    override fun onBind(intent: Intent): IBinder = localBinder

    /**
     * Reads the settings that "configure" saved. The service is started as well as bound, so it
     * outlives the unbinding when the activity stops.
     */
    fun subscribeToLocationUpdates() {
        // With nothing saved, "{}" gives the defaults: a 10000 ms interval and a 0 m distance, so
        // no fix is dropped for being too close. A saved string that is not valid JSON makes this
        // constructor throw JSONException.
        val config = JSONObject(
            getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
                .getString(CONFIG_KEY, null) ?: "{}"
        )
        // Passing mainLooper makes the listener, and so the broadcast, run on the main thread.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            config.optLong("interval", 10000),
            config.optDouble("distanceFilter", 0.0).toFloat(),
            locationListener,
            mainLooper
        )
        subscribed = true
        startService(Intent(applicationContext, ForegroundLocationService::class.java))
    }

    fun unsubscribeToLocationUpdates() {
        locationManager.removeUpdates(locationListener)
        subscribed = false
        // Reverses the startService from subscribing, so the service can be destroyed once no
        // client is bound.
        stopSelf()
    }

    fun onPauseActivity() {
        if (!subscribed) return
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26; below that, the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, "Location", NotificationManager.IMPORTANCE_LOW
                )
            )
        }
        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Location updates")
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    fun onResumeActivity() {
        // Passing true also removes the notification; updates keep flowing because removeUpdates
        // is not called.
        stopForeground(true)
    }

    /**
     * An inner class, so the binder returns this exact service object; this only works for a
     * client in the same process.
     */
    inner class LocalBinder : Binder() {
        val service: ForegroundLocationService
            get() = this@ForegroundLocationService
    }
}
