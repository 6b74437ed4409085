/*
 * Checks that each of the four nitro packages returns null for a module name and reports an empty
 * module-info map, so none of them registers a React module through this path.
 */
package com.jalderix.nitro

import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.BridgeReactContext
import com.jalderix.nitro.imin.IminPrinterPackage
import com.jalderix.nitro.net.ReactNativeNetPackage
import com.jalderix.nitro.sunmiprinter.SunmiPrinterPackage
import com.jalderix.nitro.usb.ReactNativeUsbPackage
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PackagesTest {
  @Test
  fun eachPackageLoadsItsLibraryAndExposesNoModule() {
    val context = BridgeReactContext(RuntimeEnvironment.getApplication())
    listOf(IminPrinterPackage(), SunmiPrinterPackage(), ReactNativeNetPackage(), ReactNativeUsbPackage()).forEach {
      assertNull(it.getModule("Any", context))
      // An empty map means the host sees no module from this package in its module registry.
      assertTrue(it.getReactModuleInfoProvider().getReactModuleInfos().isEmpty())
    }
  }
}
