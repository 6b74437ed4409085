/*
 * Wraps a no-argument callback held on the native side; invoke forwards to the external
 * invoke_cxx, and mHybridData binds the object to native state.
 */
package com.jalderix.nitro.usb

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
@Keep
class Func_void_cxx
@DoNotStrip
private constructor(private val mHybridData: HybridData): Func_void {
  override fun invoke() {
      return invoke_cxx()
  }

  private external fun invoke_cxx()
}
