package com.jalderix.nitro.sunmiprinter

/**
 * Represents the JS function `() => void`.
 */
fun interface Func_void : (() -> Unit) {
  /**
   * Because this is a fun interface, a Kotlin lambda can be passed wherever Func_void is expected.
   */
  override fun invoke(): Unit
}
