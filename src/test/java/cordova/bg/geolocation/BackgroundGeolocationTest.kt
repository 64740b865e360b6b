/*
 * Robolectric tests drive the BackgroundGeolocation plugin through a real CordovaWebViewImpl and
 * record every URL it loads, so JavaScript events sent to the page can be asserted. The init block
 * registers the plugin and makes the shadow application answer bindService for the service intent
 * with the binder of a ForegroundLocationService that was already created, so the plugin and the
 * assertions see one instance. exec goes through the plugin manager as a page call would, while
 * execute calls the plugin directly with a capturing callback. Fixes are injected through the
 * shadow LocationManager, and bind callbacks and deliveries wait on the main looper until idle()
 * runs them.
 */
package cordova.bg.geolocation

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterfaceImpl
import org.apache.cordova.CordovaPreferences
import org.apache.cordova.CordovaWebViewImpl
import org.apache.cordova.PluginEntry
import org.apache.cordova.PluginResult
import org.apache.cordova.engine.SystemWebViewEngine
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The plugin run in Cordova's own web view, with the real service bound. */
@RunWith(RobolectricTestRunner::class)
class BackgroundGeolocationTest {
    private val application = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).get()
    private val engine = SystemWebViewEngine(activity, CordovaPreferences())
    private val urls = mutableListOf<String>()
    private val webView = object : CordovaWebViewImpl(engine) {
        // Records each URL before loading it, which is how lastUrl and urls.size observe the
        // events the plugin fires.
        override fun loadUrl(url: String) { urls += url; super.loadUrl(url) }
    }
    /**
     * Created here rather than by binding, so the shadow of this object is the one that foreground
     * assertions inspect.
     */
    private val service = Robolectric.buildService(ForegroundLocationService::class.java).create().get()
    private val locationManager =
        shadowOf(application.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    init {
        // The false flag defers creating the plugin until the first exec or getPlugin.
        val entry = PluginEntry("BackgroundGeolocation", "cordova.bg.geolocation.BackgroundGeolocation", false)
        webView.init(CordovaInterfaceImpl(activity), listOf(entry), CordovaPreferences())
        val intent = Intent(activity, ForegroundLocationService::class.java)
        // Any bindService with an equal intent gets this binder.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(activity, ForegroundLocationService::class.java), service.onBind(intent))
    }

    /**
     * The action doubles as callback id; results go to the web view and are not captured.
     */
    private fun exec(action: String, args: String = "[]") =
        webView.pluginManager.exec("BackgroundGeolocation", action, action, args)

    private fun configure() {
        // Granting first is why startSendsLocationsToThePage can expect no permission request.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        exec("configure", "[{}]")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun lastUrl(): String? = urls.lastOrNull()

    /**
     * The first idle completes any pending bind before the fix. The second lets the listener, the
     * local broadcast it sends and the resulting loadUrl run.
     */
    private fun simulateLocation() {
        idle()
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = 1.5
        location.longitude = 2.0
        locationManager.simulateLocation(location)
        idle()
    }

    /** Calls the plugin as Cordova created it, and gives what it returned and sent. */
    private fun execute(action: String, args: String): Pair<Boolean, PluginResult?> {
        var result: PluginResult? = null
        val callback = object : CallbackContext(action, webView) {
            // Only the last result sent is kept.
            override fun sendPluginResult(pluginResult: PluginResult) { result = pluginResult }
        }
        val plugin = webView.pluginManager.getPlugin("BackgroundGeolocation")
        // The boolean is false for an action the plugin does not handle, and the result stays null
        // if nothing was sent synchronously.
        return Pair(plugin.execute(action, JSONArray(args), callback), result)
    }

    @Test
    fun configureSavesSettingsBindsServiceAndAsksPermission() {
        val (_, result) = execute("configure", "[{\"interval\":5000}]")
        idle()
        // status is an Int, so it is compared with the enum ordinal.
        assertEquals(PluginResult.Status.OK.ordinal, result!!.status)
        val saved = application.getSharedPreferences("BackgroundGeolocation", Context.MODE_PRIVATE)
        assertEquals("{\"interval\":5000}", saved.getString("config", null))
        assertEquals(1, shadowOf(application).boundServiceConnections.size)
        // No permission was granted in this test, so configure must request fine location.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.single())
    }

    @Test
    fun startSendsLocationsToThePage() {
        configure()
        idle()
        exec("start")
        simulateLocation()
        assertNull(shadowOf(activity).lastRequestedPermission)
        // The expected longitude is 2, not 2.0, because JSONObject writes whole doubles without a
        // fraction.
        assertEquals("javascript:cordova.plugins.BackgroundGeolocation.fireEvent('location', " +
            "'{\"latitude\":1.5,\"longitude\":2}');", lastUrl())
    }

    @Test
    fun startBeforeTheServiceConnectsStillSubscribes() {
        // Without idle, start runs before the connection arrives, yet the fix must still reach the
        // page.
        configure()
        exec("start")
        simulateLocation()
        assertTrue(lastUrl()!!.contains("fireEvent('location'"))
    }

    @Test
    fun configureWithoutSettingsSavesTheDefaults() {
        assertEquals(PluginResult.Status.OK.ordinal, execute("configure", "[]").second!!.status)
        val saved = application.getSharedPreferences("BackgroundGeolocation", Context.MODE_PRIVATE)
        // An empty argument list saves "{}", which the service reads with its default interval and
        // distance.
        assertEquals("{}", saved.getString("config", null))
    }

    @Test
    fun configureAgainKeepsOneReceiver() {
        configure()
        idle()
        exec("start")
        configure()
        exec("stop")
        exec("start")
        simulateLocation()
        // One fix must yield exactly one URL, so the second configure must not leave a duplicate
        // receiver.
        assertEquals(1, urls.size)
    }

    @Test
    fun stopEndsLocations() {
        configure()
        idle()
        exec("start")
        exec("stop")
        simulateLocation()
        // No URL was loaded at all, and the assertion below shows no GPS request is left
        // registered.
        assertNull(lastUrl())
        assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun pauseGoesToTheForegroundAndResumeLeavesIt() {
        configure()
        idle()
        exec("start")
        webView.handlePause(false)
        assertTrue(lastUrl()!!.contains("fireEvent('background', '{}')"))
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached)
        webView.handleResume(false)
        // This shadow flag reflects stopForeground(true) from onResumeActivity.
        assertTrue(shadowOf(service).notificationShouldRemoved)
        webView.handleStop()
        // Stopping the activity must release the binding made by configure.
        assertTrue(shadowOf(application).boundServiceConnections.isEmpty())
    }

    @Test
    fun unknownActionIsNotHandled() {
        // "track" is not an action the plugin handles.
        assertFalse(execute("track", "[]").first)
    }
}
