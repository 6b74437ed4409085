/*
 * Declares the abstract device-registry contract that HybridUsbDevices fills in: listing attached
 * devices, asking for access to one, and subscribing to change callbacks by numeric id. The kept
 * private addListener_cxx forwards to addListener and returns the id that removeListener later
 * accepts.
 */
package com.jalderix.nitro.usb

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject
import com.jalderix.nitro.core.Promise
import dalvik.annotation.optimization.FastNative

abstract class HybridUsbDevicesSpec: HybridObject() {
  protected open class CxxPart(
    javaPart: HybridUsbDevicesSpec
  ) : HybridObject.CxxPart(javaPart) {
    @FastNative
    external override fun initHybrid(): HybridData
  }

  companion object {
    protected const val TAG = "HybridUsbDevicesSpec"
  }

  // Methods
  abstract fun list(): Array<UsbDeviceInfo>
  abstract fun requestPermission(deviceName: String): Promise<Boolean>
  abstract fun addListener(listener: () -> Unit): Double
  @DoNotStrip
  @Keep
  private fun addListener_cxx(listener: Func_void): Double {
    return addListener(listener)
  }
  abstract fun removeListener(id: Double): Unit



  override fun toString(): String {
    return "[HybridObject UsbDevices]"
  }

  override fun createCxxPart(): CxxPart = CxxPart(this)
}
