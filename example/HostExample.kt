// The host example: it does the app runtime's part on Robolectric's Android (the React context and a resumed
// activity, the Nitro bridge's context, the packages, the Hybrid objects and the Expo modules), makes one
// call on each and prints what comes back. Not a test: it asserts nothing, and only
// `mvn -B test -Dtest=HostExample` starts it.
package example

import android.app.Activity
import com.facebook.react.bridge.BridgeReactContext
import com.garrilor.GarrilorModule
import com.garrilor.GarrilorPackage
import com.jalderix.nitro.NitroModules
import com.jalderix.nitro.imin.HybridIminPrinter
import com.jalderix.nitro.imin.IminPrinterPackage
import com.jalderix.nitro.net.ReactNativeNetPackage
import com.jalderix.nitro.sunmiprinter.HybridSunmiPrinter
import com.jalderix.nitro.sunmiprinter.SunmiPrinterPackage
import com.jalderix.nitro.usb.HybridUsbConnection
import com.jalderix.nitro.usb.HybridUsbDevices
import com.jalderix.nitro.usb.ReactNativeUsbPackage
import expo.modules.systemsettings.SystemSettingsModule
import expo.modules.webviewinfo.WebViewInfoModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val context = BridgeReactContext(app)
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    context.onHostResume(activity)
    NitroModules.applicationContext = context

    val packages = listOf(GarrilorPackage(), IminPrinterPackage(), SunmiPrinterPackage(), ReactNativeNetPackage(), ReactNativeUsbPackage())
    packages.forEach { println("${it.javaClass.simpleName}: modules ${it.getReactModuleInfoProvider().getReactModuleInfos().keys}") }

    val garrilor = GarrilorPackage().getModule(GarrilorModule.NAME, context) as GarrilorModule
    println("NativePlatform.getCurrent: ${garrilor.platform.getCurrent()}")
    println("IminPrinter.isAvailable: ${HybridIminPrinter().isAvailable()}")
    println("SunmiPrinter.discover: ${HybridSunmiPrinter().discover(1000.0).await().toList()}")
    println("UsbDevices.list: ${HybridUsbDevices().list().toList()}")
    println("UsbConnection.read: ${HybridUsbConnection().read()}")

    val settings = SystemSettingsModule().apply { appContext.reactContext = app; appContext.currentActivity = activity }
    println("SystemSettings.canWrite: ${settings.definition().call("canWrite")}")
    val webView = WebViewInfoModule().apply { appContext.reactContext = app }
    println("WebViewInfo.getCurrentWebViewPackage: ${webView.definition().call("getCurrentWebViewPackage")}")

    garrilor.invalidate()
  }
}
