/*
 * Kotlin face of a native function: invoking it as a Func_void forwards to the external
 * invoke_cxx, and the object holds the HybridData it was built with.
 */
package com.jalderix.nitro.sunmiprinter

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
@Keep
@Suppress(
  "RedundantSuppression",
  "KotlinJniMissingFunction",
  "unused",
  "RedundantVisibilityModifier",
  "UNUSED_PARAMETER",
  "FunctionName"
)
class Func_void_cxx: Func_void {
  @DoNotStrip
  @Keep
  private val mHybridData: HybridData

  @Keep
  private constructor(hybridData: HybridData) {
    mHybridData = hybridData
  }

  override fun invoke(): Unit = invoke_cxx()

  // Calls into the wrapped C++ function
  private external fun invoke_cxx(): Unit
}
