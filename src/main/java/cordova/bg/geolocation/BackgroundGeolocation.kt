/*
 * Connects a Cordova web view to a bound location service that runs in the foreground. "configure"
 * saves the settings to shared preferences, binds the service and asks for fine location
 * permission. "start" registers a local broadcast receiver and subscribes to updates, and "stop"
 * undoes both. Each received location becomes a latitude and longitude JSON object, which
 * fireEvent passes to JavaScript. The locationUpdatesRequested flag lets "start" arrive before the
 * asynchronous binding finishes, and onStop releases the binding.
 */
package cordova.bg.geolocation

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.Location
import android.os.IBinder
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "BGGeolocation"

// Used to check for foreground location permissions.
private const val REQUEST_FOREGROUND_ONLY_PERMISSIONS_REQUEST_CODE = 34

// Used to store the config in the shared preferences
internal const val SHARED_PREFERENCES_KEY = "BackgroundGeolocation"
internal const val CONFIG_KEY = "config"

/**
 * Cordova plugin that relays foreground location updates to JavaScript.
 */
class BackgroundGeolocation : CordovaPlugin() {
    /**
     * Null until onServiceConnected and again after a disconnect, so every call made through it
     * with ?. is skipped while no service is connected.
     */
    private var foregroundOnlyLocationService: ForegroundLocationService? = null
    /**
     * Set true only in onServiceConnected, so onStop unbinds only after a connection has actually
     * arrived.
     */
    private var foregroundOnlyLocationServiceBound = false
    // Set by "start" and cleared by "stop", so a connection that arrives later still subscribes.
    @Volatile private var locationUpdatesRequested = false
    // Created once with the plugin, so "start" and "stop" may run before or after "configure".
    private val foregroundOnlyBroadcastReceiver = ForegroundOnlyBroadcastReceiver()
    /**
     * Fallback for "configure"; it starts empty and the code shown never fills it.
     */
    var defaultSettings: JSONObject = JSONObject()

    /**
     * Returns true for the three known actions and false for any other, which tells Cordova the
     * action is not handled.
     */
    override fun execute(
        action: String,
        args: JSONArray,
        callbackContext: CallbackContext
    ): Boolean {
        when (action) {
            "configure" -> {
                // Without an object as the first argument, the default settings are used.
                val settings = args.optJSONObject(0) ?: defaultSettings
                onConfigure(settings, callbackContext)
                return true
            }

            "start" -> {
                Log.d(TAG, "on start")
                startGetLocations(callbackContext)
                return true
            }

            "stop" -> {
                stopLocationService(callbackContext)
                return true
            }
        }
        return false
    }


    /*
    * Lifecycle implementations
     */
    override fun onResume(multitasking: Boolean) {
        Log.d(TAG, "On resume")
        super.onResume(multitasking)
        // Forwards the resume to the service only when one is connected.
        foregroundOnlyLocationService?.onResumeActivity()
    }

    override fun onPause(multitasking: Boolean) {
        Log.d(TAG, "On pause")
        foregroundOnlyLocationService?.onPauseActivity()
        // The event is sent with an empty object, so JavaScript receives '{}' as its info.
        fireEvent("background", JSONObject())
        super.onPause(multitasking)
    }

    override fun onStop() {
        val activity = cordova.activity
        // Once the flag is cleared, the connection is gone until a later "configure" binds again.
        if (foregroundOnlyLocationServiceBound) {
            activity.unbindService(foregroundOnlyServiceConnection)
            foregroundOnlyLocationServiceBound = false
        }
        super.onStop()
    }

    /**
     * Callback implementations and plugin commands
     */
    private fun onConfigure(settings: JSONObject, callbackContext: CallbackContext) {
        val activity = cordova.activity
        val sharedPreferences =
            activity.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)

        // Each call overwrites the earlier config with the JSON text of the settings; apply()
        // writes it in the background.
        sharedPreferences
            .edit()
            .putString(CONFIG_KEY, settings.toString())
            .apply()

        startLocationService(callbackContext)
    }

    fun startLocationService(callbackContext: CallbackContext) {
        val activity = cordova.activity
        val serviceIntent = Intent(activity, ForegroundLocationService::class.java)
        // A failed bind is only logged, and success is still reported to JavaScript.
        try {
            activity.bindService(
                serviceIntent,
                foregroundOnlyServiceConnection,
                Context.BIND_AUTO_CREATE
            )
        } catch (e: Exception) {
            Log.d(TAG, "error startService")
        }
        // The permission answer arrives later in onRequestPermissionsResult, and success is sent
        // without waiting for it.
        if (!foregroundPermissionApproved()) {
            requestForegroundPermissions()
        }

        callbackContext.success()
    }

    fun startGetLocations(callbackContext: CallbackContext) {
        val activity = cordova.activity
        // Only intents with this action string reach the receiver.
        LocalBroadcastManager.getInstance(activity).registerReceiver(
            foregroundOnlyBroadcastReceiver,
            IntentFilter(
                "cordova.bg.geolocation.action.FOREGROUND_ONLY_LOCATION_BROADCAST"
            )
        )

        // If the service connection has not arrived yet, onServiceConnected subscribes.
        locationUpdatesRequested = true
        foregroundOnlyLocationService?.subscribeToLocationUpdates()

        callbackContext.success()
    }


    fun stopLocationService(callbackContext: CallbackContext) {
        val activity = cordova.activity
        locationUpdatesRequested = false
        // After the flag is cleared, a connection that arrives later will not subscribe.
        foregroundOnlyLocationService?.unsubscribeToLocationUpdates()

        LocalBroadcastManager.getInstance(activity).unregisterReceiver(
            foregroundOnlyBroadcastReceiver
        )

        callbackContext.success()
    }



    private val foregroundOnlyServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Assumes the binder is the service's LocalBinder; any other binder type throws
            // ClassCastException here.
            val binder = service as ForegroundLocationService.LocalBinder
            foregroundOnlyLocationService = binder.service
            foregroundOnlyLocationServiceBound = true
            // For example, if "start" runs before the binding completes, the service is still null
            // there, so the flag is true and the subscription happens here instead.
            if (locationUpdatesRequested) binder.service.subscribeToLocationUpdates()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Android calls this when the service is lost unexpectedly, not on unbindService;
            // later start and stop calls then skip the service.
            foregroundOnlyLocationService = null
            foregroundOnlyLocationServiceBound = false

        }
    }

    /**
     * Foreground location permission handling
     */
    private fun foregroundPermissionApproved(): Boolean {
        val activity = cordova.activity
        return PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    private fun requestForegroundPermissions() {
        val activity = cordova.activity
        Log.d(TAG, "Request foreground only permission")
        ActivityCompat.requestPermissions(
            activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            REQUEST_FOREGROUND_ONLY_PERMISSIONS_REQUEST_CODE
        )
    }

    private inner class ForegroundOnlyBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without this extra gives a null location, so both coordinates below are
            // null.
            val location = intent.getParcelableExtra<Location>(
                "cordova.bg.geolocation.extra.LOCATION"
            )

            val latitude : Double? = location?.latitude
            val longitude : Double? = location?.longitude

            val result = JSONObject()
            // org.json removes a key when its value is null, so a missing location is sent as
            // '{}'.
            result.put("latitude", latitude);
            result.put("longitude", longitude);

            Log.d(TAG, "Foreground Location: ($latitude, $longitude)")
            fireEvent("location", result)
        }
    }

    fun fireEvent(event: String, info: JSONObject) {
        // Produces, for example, cordova.plugins.BackgroundGeolocation.fireEvent('location',
        // '{"latitude":1.5,"longitude":2.5}'); the info reaches JavaScript as a quoted string, not
        // as an object.
        val params = String.format(
            "%s.fireEvent('%s', '%s');",
            "cordova.plugins.BackgroundGeolocation",
            event,
            info
        )

        // WebView calls must run on the UI thread, so the script is posted there whichever thread
        // fireEvent is called from.
        cordova.activity.runOnUiThread {
            webView.loadUrl("javascript:$params")
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.d(TAG, "onRequestPermissionResult")
        // Other request codes are ignored. Only the first result is checked because only one
        // permission is requested, and the outcome is only logged.
        if (requestCode == REQUEST_FOREGROUND_ONLY_PERMISSIONS_REQUEST_CODE) {
            when {
                grantResults.isEmpty() -> Log.d(TAG, "User interaction was cancelled.")
                grantResults[0] == PackageManager.PERMISSION_GRANTED -> {
                    Log.d(TAG, "PERMISSION_GRANTED")
                }
                else -> {
                    Log.d(TAG, "onRequestPermissionResult else")
                }
            }
         }
    }

}
