/*
 * Adapts a plain Kotlin lambda to the callback interface, so invoke just passes the update on to
 * that lambda.
 */
package com.jalderix.nitro.imin

// Java/Kotlin backed implementation of `Func_void_IminPrinterStatusUpdate`
class Func_void_IminPrinterStatusUpdate_java(private val function: (IminPrinterStatusUpdate) -> Unit): Func_void_IminPrinterStatusUpdate {
  override fun invoke(update: IminPrinterStatusUpdate): Unit {
    return function(update)
  }
}
