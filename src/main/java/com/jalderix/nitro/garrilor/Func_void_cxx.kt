/*
 * Wraps a callback held by native code so Kotlin can call it: each invoke goes straight to the
 * external invoke_cxx, bound through mHybridData.
 */
package com.jalderix.nitro.garrilor

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip

@Suppress("KotlinJniMissingFunction")
@DoNotStrip
@Keep
class Func_void_cxx private constructor(
  private val mHybridData: HybridData
): Func_void {
  @DoNotStrip
  @Keep
  override operator fun invoke() {
    return this.invoke_cxx()
  }

  private external fun invoke_cxx()
}
