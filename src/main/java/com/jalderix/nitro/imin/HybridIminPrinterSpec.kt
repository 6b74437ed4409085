/*
 * Declares the printer contract that a native-backed object must fulfil: availability, printer
 * info, status, raw data sending and status listeners. Native code calls addStatusListener_cxx
 * with a callback object, and that object is handed to the Kotlin addStatusListener as an ordinary
 * function. The string id it returns is what removeStatusListener later takes. createCxxPart links
 * each instance to its native half through initHybrid.
 */
package com.jalderix.nitro.imin

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.ArrayBuffer
import com.jalderix.nitro.core.HybridObject
import com.jalderix.nitro.core.Promise

import dalvik.annotation.optimization.FastNative

abstract class HybridIminPrinterSpec : HybridObject() {
  companion object {
    protected const val TAG = "HybridIminPrinterSpec"
  }

  // Properties
  abstract fun isAvailable(): Boolean

  // Methods
  abstract fun getPrinterInfo(): Promise<IminPrinterInfo>
  abstract fun getStatus(): Promise<Double>
  abstract fun sendRaw(data: ArrayBuffer): Promise<Unit>
  abstract fun removeStatusListener(listenerId: String): Unit

  // Other
  @DoNotStrip
  @Keep
  private fun addStatusListener_cxx(listener: Func_void_IminPrinterStatusUpdate): String {
    return addStatusListener(listener)
  }
  abstract fun addStatusListener(listener: (update: IminPrinterStatusUpdate) -> Unit): String

  override fun toString(): String {
    return "[HybridObject IminPrinter]"
  }

  protected override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  protected open class CxxPart(javaPart: HybridIminPrinterSpec): HybridObject.CxxPart(javaPart) {
    @FastNative
    external override fun initHybrid(): HybridData
  }
}
