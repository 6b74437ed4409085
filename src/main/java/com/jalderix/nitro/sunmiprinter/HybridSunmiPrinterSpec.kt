/*
 * Abstract contract for a SunmiPrinter hybrid object: a subclass implements the printer
 * operations, and native code reaches the Kotlin side through addStatusListener_cxx and the
 * CxxPart made by createCxxPart. Printer operations return Promise values, while listener
 * registration and removal are synchronous, with add handing back a String.
 */
package com.jalderix.nitro.sunmiprinter

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.ArrayBuffer
import com.jalderix.nitro.core.HybridObject
import com.jalderix.nitro.core.Promise

import dalvik.annotation.optimization.FastNative

/**
 * A Kotlin class representing the SunmiPrinter HybridObject.
 * Implement this abstract class to create Kotlin-based instances of SunmiPrinter.
 */
@DoNotStrip
@Keep
@Suppress(
  "KotlinJniMissingFunction", "unused",
  "RedundantSuppression", "RedundantUnitReturnType", "SimpleRedundantLet",
  "LocalVariableName", "PropertyName", "PrivatePropertyName", "FunctionName"
)
abstract class HybridSunmiPrinterSpec: HybridObject() {
  // Methods
  @Keep
  abstract fun discover(timeoutMs: Double): Promise<Array<SunmiPrinterInfo>>

  @Keep
  abstract fun connect(timeoutMs: Double): Promise<SunmiPrinterConnectionInfo>

  @Keep
  abstract fun disconnect(connectionId: String): Promise<Unit>

  @Keep
  abstract fun getStatus(connectionId: String): Promise<Double>

  @Keep
  abstract fun write(connectionId: String, data: ArrayBuffer): Promise<Unit>

  /**
   * Synchronous, unlike the Promise-returning methods above; the returned String matches the
   * String type that removeStatusListener takes as listenerId.
   */
  @Keep
  abstract fun addStatusListener(listener: () -> Unit): String

  @Keep
  abstract fun removeStatusListener(listenerId: String): Unit

  // Called from C++ with a wrapped JS callback
  @DoNotStrip
  @Keep
  private fun addStatusListener_cxx(listener: Func_void): String {
    // Func_void already is a () -> Unit, so the native callback is passed on unwrapped, and
    // invoking it later runs invoke_cxx.
    return addStatusListener(listener)
  }

  override fun toString(): String {
    return "[HybridObject SunmiPrinter]"
  }

  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  protected open class CxxPart(javaPart: HybridSunmiPrinterSpec): HybridObject.CxxPart(javaPart) {
    @FastNative
    protected external override fun initHybrid(): HybridData
  }

  companion object {
    protected const val TAG = "HybridSunmiPrinterSpec"
  }
}
