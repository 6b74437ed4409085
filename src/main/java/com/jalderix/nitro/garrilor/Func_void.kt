package com.jalderix.nitro.garrilor

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * Represents the Kotlin/Java callback `() -> Unit`.
 * Implement this interface with a lambda/anonymous class, or pass an existing lambda instance directly,
 * that can be called from C++.
 */
fun interface Func_void: () -> Unit {
  /**
   * Annotated so invoke survives shrinking and stays callable from native code.
   */
  @DoNotStrip
  @Keep
  override operator fun invoke()
}
