package com.jalderix.nitro.garrilor

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * Represents the Kotlin/Java callback `(dependencies: std::vector<StyleDependency>, runtime: GarrilorRuntimeCurrent, source: RuntimeChangeSource) -> Unit`.
 * Implement this interface with a lambda/anonymous class, or pass an existing lambda instance directly,
 * that can be called from C++.
 */
fun interface Func_void_std__vector_StyleDependency__GarrilorRuntimeCurrent_RuntimeChangeSource: (Array<StyleDependency>, GarrilorRuntimeCurrent, RuntimeChangeSource) -> Unit {
  /**
   * Kept unstripped so native code can call invoke; dependencies arrive as an Array, matching the
   * std::vector in the signature.
   */
  @DoNotStrip
  @Keep
  override operator fun invoke(dependencies: Array<StyleDependency>, runtime: GarrilorRuntimeCurrent, source: RuntimeChangeSource)
}
