/*
 * Runs two Expo modules under Robolectric through the stub ModuleDefinition, calling their
 * functions by name in place of JS. The system-settings test drives the write-settings permission
 * through AppOpsManager and counts the events the foreground hook sends. It also checks the
 * settings intent, the rotation lock and a plain setting. The WebView test reads the package that
 * ShadowWebView reports.
 */
package expo.modules

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Process
import android.provider.Settings
import android.view.Display
import android.view.Surface
import expo.modules.systemsettings.SystemSettingsModule
import expo.modules.webviewinfo.WebViewInfoModule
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
import org.robolectric.shadows.ShadowWebView

/** The app's activity on its display; Robolectric's activities are not tied to one. */
class HostActivity : Activity() {
  override fun getDisplay(): Display = windowManager.defaultDisplay
}

@RunWith(RobolectricTestRunner::class)
class ExpoModulesTest {
  private val app = RuntimeEnvironment.getApplication()

  /** MODE_DEFAULT is the device's own state: the app has not been allowed. */
  private fun writingSettings(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
    .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, mode)

  @Test
  fun systemSettings() {
    val module = SystemSettingsModule()
    // setup takes the activity through create, start and resume.
    val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    module.appContext.reactContext = app
    module.appContext.currentActivity = activity
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    module.eventListener = { name, body -> events.add(name to body) }
    val definition = module.definition()
    val resolver = app.contentResolver
    writingSettings(AppOpsManager.MODE_DEFAULT)

    assertEquals("SystemSettings", definition.name)
    assertEquals(false, definition.call("canWrite"))
    // Without the permission the lock is refused with false rather than an exception.
    assertEquals(false, definition.call("setRotationLockedAsync", true))
    // Each foreground hook here sends onCanWriteChanged with the current answer: false now, true
    // after the mode is allowed.
    definition.onActivityEntersForeground()

    writingSettings(AppOpsManager.MODE_ALLOWED)
    assertEquals(true, definition.call("canWrite"))
    definition.onActivityEntersForeground()
    assertEquals(listOf("onCanWriteChanged" to mapOf("canWrite" to false), "onCanWriteChanged" to mapOf("canWrite" to true)), events)

    definition.call("openWriteSettingsAsync")
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.action)
    assertEquals("package:${app.packageName}", intent.dataString)
    // NEW_TASK lets the settings screen start from a context that is not an activity.
    assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

    // With the display at 90 degrees and auto-rotate on, locking stores ROTATION_90 as
    // USER_ROTATION and sets ACCELEROMETER_ROTATION to 0; unlocking sets it back to 1.
    shadowOf(activity.display).setRotation(Surface.ROTATION_90)
    Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1)
    assertEquals(true, definition.call("setRotationLockedAsync", true))
    assertEquals(Surface.ROTATION_90, Settings.System.getInt(resolver, Settings.System.USER_ROTATION))
    assertEquals(0, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION))
    assertEquals(true, definition.call("setRotationLockedAsync", false))
    assertEquals(1, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION))

    // The value round-trips as the string given.
    assertEquals(true, definition.call("setAsync", "screen_brightness", "120"))
    assertEquals("120", definition.call("getAsync", "screen_brightness"))
  }

  @Test
  fun currentWebViewPackage() {
    val module = WebViewInfoModule()
    module.appContext.reactContext = app
    val definition = module.definition()
    // With no package set on the shadow, the module answers null.
    assertNull(definition.call("getCurrentWebViewPackage"))

    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
      packageName = "com.android.webview"
      versionName = "131.0.6778.39"
    })
    // The version entry comes from versionName.
    assertEquals(mapOf("packageName" to "com.android.webview", "version" to "131.0.6778.39"), definition.call("getCurrentWebViewPackage"))
  }
}
