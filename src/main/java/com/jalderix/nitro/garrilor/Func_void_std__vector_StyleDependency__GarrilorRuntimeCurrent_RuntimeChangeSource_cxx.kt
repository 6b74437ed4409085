/*
 * Lets Kotlin call a native-held listener taking the changed style dependencies, the current
 * runtime and the change source; invoke is a thin pass-through to the external invoke_cxx.
 */
package com.jalderix.nitro.garrilor

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip

@Suppress("KotlinJniMissingFunction")
@DoNotStrip
@Keep
class Func_void_std__vector_StyleDependency__GarrilorRuntimeCurrent_RuntimeChangeSource_cxx private constructor(
  private val mHybridData: HybridData
): Func_void_std__vector_StyleDependency__GarrilorRuntimeCurrent_RuntimeChangeSource {
  /**
   * All three arguments reach native code unchanged; Kotlin does no conversion or null check here.
   */
  override operator fun invoke(dependencies: Array<StyleDependency>, runtime: GarrilorRuntimeCurrent, source: RuntimeChangeSource) {
    this.invoke_cxx(dependencies, runtime, source)
  }

  @DoNotStrip
  @Keep
  private external fun invoke_cxx(dependencies: Array<StyleDependency>, runtime: GarrilorRuntimeCurrent, source: RuntimeChangeSource)
}
