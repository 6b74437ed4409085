package com.jalderix.nitro.garrilor

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * Represents the Kotlin/Java callback `(dependencies: std::vector<StyleDependency>, runtime: GarrilorRuntimeCurrent, source: RuntimeChangeSource) -> Unit`.
 * Wraps an existing Kotlin lambda so that it can be called from C++.
 */
@Keep
@DoNotStrip
class Func_void_std__vector_StyleDependency__GarrilorRuntimeCurrent_RuntimeChangeSource_java(
  private val function: (dependencies: Array<StyleDependency>, runtime: GarrilorRuntimeCurrent, source: RuntimeChangeSource) -> Unit
): Func_void_std__vector_StyleDependency__GarrilorRuntimeCurrent_RuntimeChangeSource {
  /**
   * Forwards to the wrapped lambda with arguments in the same order; whatever the lambda throws
   * propagates to the caller.
   */
  @DoNotStrip
  @Keep
  override operator fun invoke(dependencies: Array<StyleDependency>, runtime: GarrilorRuntimeCurrent, source: RuntimeChangeSource) {
    return this.function.invoke(dependencies, runtime, source)
  }
}
