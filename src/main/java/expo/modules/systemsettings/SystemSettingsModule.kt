/*
 * Exposes Android system settings to JavaScript as an Expo module: reading and writing any
 * Settings.System key by name, checking and requesting the write-settings permission, and locking
 * screen rotation. Each call first requires the React context and throws if it is absent. Each
 * time the app enters the foreground it emits onCanWriteChanged with the current permission, so JS
 * learns the outcome after the user returns from the screen opened by openWriteSettingsAsync.
 */
package expo.modules.systemsettings

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SystemSettingsModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("SystemSettings")

        Events("onCanWriteChanged")

        Function("canWrite") {
            val context = requireNotNull(appContext.reactContext)
            Settings.System.canWrite(context)
        }

        OnActivityEntersForeground {
            val context = requireNotNull(appContext.reactContext)
            sendEvent(
                "onCanWriteChanged", mapOf(
                    "canWrite" to Settings.System.canWrite(context)
                )
            )
        }

        AsyncFunction("openWriteSettingsAsync") {
            val context = requireNotNull(appContext.reactContext)
            val intent =
                Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:${context.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        AsyncFunction("setRotationLockedAsync") Function@{ locked: Boolean ->
            val context = requireNotNull(appContext.reactContext)
            // Without write permission this returns false instead of attempting the writes.
            if (!Settings.System.canWrite(context)) return@Function false
            // Unlocking only turns auto-rotate back on and leaves USER_ROTATION unchanged.
            if (!locked) return@Function Settings.System.putInt(
                context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1
            )
            val activity = requireNotNull(appContext.currentActivity)
            val rotation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                requireNotNull(activity.display).rotation
            } else {
                @Suppress("DEPRECATION") activity.windowManager.defaultDisplay.rotation
            }
            // The current display rotation is stored before auto-rotate is disabled, so the screen
            // stays in its present orientation. The result is true only if both writes succeed.
            val userRotationSuccess = Settings.System.putInt(
                context.contentResolver, Settings.System.USER_ROTATION, rotation
            )
            val accelerometerRotationSuccess = Settings.System.putInt(
                context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0
            )
            userRotationSuccess && accelerometerRotationSuccess
        }

        AsyncFunction("getAsync") { key: String ->
            val context = requireNotNull(appContext.reactContext)
            Settings.System.getString(context.contentResolver, key)
        }

        AsyncFunction("setAsync") { key: String, value: String ->
            val context = requireNotNull(appContext.reactContext)
            Settings.System.putString(context.contentResolver, key, value)
        }
    }
}
