/*
 * Exposes an async JavaScript function that returns the name and version of the WebView package
 * the device currently uses.
 */
package expo.modules.webviewinfo

import androidx.webkit.WebViewCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class WebViewInfoModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("WebViewInfo")

    AsyncFunction("getCurrentWebViewPackage") {
      // Throws when no React context is attached, so the call rejects.
      val packageInfo = WebViewCompat.getCurrentWebViewPackage(requireNotNull(appContext.reactContext))
      // If no WebView package is found, JavaScript gets null instead of a map.
      packageInfo?.let { mapOf("packageName" to it.packageName, "version" to it.versionName) }
    }
  }
}
