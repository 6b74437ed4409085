/*
 * Wraps a status-update callback whose body lives in native code, so Kotlin can call it like any
 * other listener. Each invoke is forwarded over JNI to the native function held by mHybridData.
 */
package com.jalderix.nitro.imin

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip

// C++ backed implementation of `Func_void_IminPrinterStatusUpdate`
@DoNotStrip
@Keep
@Suppress(
  "KotlinJniMissingFunction", "unused",
  "RedundantSuppression", "RedundantUnitReturnType", "SimpleRedundantLet",
  "LocalVariableName", "PropertyName", "PrivatePropertyName", "FunctionName"
)
/**
 * The private constructor leaves no way to build one from Kotlin, so each instance is tied to an
 * existing native callback.
 */
class Func_void_IminPrinterStatusUpdate_cxx private constructor(private val mHybridData: HybridData): Func_void_IminPrinterStatusUpdate {
  override fun invoke(update: IminPrinterStatusUpdate): Unit {
    return invoke_cxx(update)
  }
  private external fun invoke_cxx(update: IminPrinterStatusUpdate): Unit
}
