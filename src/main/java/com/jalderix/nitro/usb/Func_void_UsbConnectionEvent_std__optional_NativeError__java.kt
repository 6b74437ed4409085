/*
 * Adapts any Kotlin lambda taking an event and an optional error to the callback interface by
 * calling the lambda directly.
 */
package com.jalderix.nitro.usb

class Func_void_UsbConnectionEvent_std__optional_NativeError__java(private val function: (UsbConnectionEvent, NativeError?) -> Unit): Func_void_UsbConnectionEvent_std__optional_NativeError_ {
  override fun invoke(event: UsbConnectionEvent, error: NativeError?) {
    return function(event, error)
  }
}
