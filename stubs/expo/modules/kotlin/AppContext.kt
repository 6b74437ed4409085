// Stand-in for Expo's module runtime (no Maven registry serves one): what a module reaches of the app.
// The host sets both.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext {
  var reactContext: Context? = null
  var currentActivity: Activity? = null
}
