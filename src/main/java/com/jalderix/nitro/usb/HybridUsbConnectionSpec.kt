/*
 * Declares the abstract contract for a USB connection object: a closed flag, opening a named
 * device with a callback for connection events and an optional error, closing, an asynchronous
 * write and a read that can return null. Subclasses supply all the behaviour.
 */
package com.jalderix.nitro.usb

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.ArrayBuffer
import com.jalderix.nitro.core.HybridObject
import com.jalderix.nitro.core.Promise
import dalvik.annotation.optimization.FastNative

abstract class HybridUsbConnectionSpec: HybridObject() {
  protected open class CxxPart(
    javaPart: HybridUsbConnectionSpec
  ) : HybridObject.CxxPart(javaPart) {
    @FastNative
    external override fun initHybrid(): HybridData
  }

  companion object {
    protected const val TAG = "HybridUsbConnectionSpec"
  }

  // Properties
  abstract val closed: Boolean

  // Methods
  abstract fun open(deviceName: String, listener: (UsbConnectionEvent, NativeError?) -> Unit): Unit
  /**
   * Private, with no Kotlin caller, and kept from shrinking so it can be reached by name; it
   * forwards the listener to open unchanged.
   */
  @DoNotStrip
  @Keep
  private fun open_cxx(deviceName: String, listener: Func_void_UsbConnectionEvent_std__optional_NativeError_): Unit {
    return open(deviceName, listener)
  }
  abstract fun close(): Unit
  abstract fun write(data: ArrayBuffer): Promise<Unit>
  abstract fun read(): ArrayBuffer?



  override fun toString(): String {
    return "[HybridObject UsbConnection]"
  }

  override fun createCxxPart(): CxxPart = CxxPart(this)
}
