/*
 * Declares a callback with no arguments and no result that can also be used as a plain Kotlin
 * function value.
 */
package com.jalderix.nitro.usb

interface Func_void: () -> Unit {
  override fun invoke()
}
