/*
 * Declares a callback taking a connection event and an optional error that can also be used as a
 * plain Kotlin function value.
 */
package com.jalderix.nitro.usb

interface Func_void_UsbConnectionEvent_std__optional_NativeError_: (UsbConnectionEvent, NativeError?) -> Unit {
  override fun invoke(event: UsbConnectionEvent, error: NativeError?)
}
