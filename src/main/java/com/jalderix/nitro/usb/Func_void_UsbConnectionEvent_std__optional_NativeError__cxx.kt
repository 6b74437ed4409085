/*
 * Wraps a callback held on the native side: invoke forwards the event and error to the external
 * invoke_cxx, and mHybridData ties this object to its native counterpart.
 */
package com.jalderix.nitro.usb

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
@Keep
class Func_void_UsbConnectionEvent_std__optional_NativeError__cxx
/**
 * The constructor is private, so instances come from native code rather than from Kotlin.
 */
@DoNotStrip
private constructor(private val mHybridData: HybridData): Func_void_UsbConnectionEvent_std__optional_NativeError_ {
  override fun invoke(event: UsbConnectionEvent, error: NativeError?) {
      return invoke_cxx(event, error)
  }

  private external fun invoke_cxx(event: UsbConnectionEvent, error: NativeError?)
}
