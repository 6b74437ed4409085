/*
 * Declares the abstract Kotlin side of the NativePlatform hybrid object: subclasses supply the
 * runtime state, the theme configuration and the theme and transition operations. createCxxPart
 * pairs each instance with a CxxPart, whose initHybrid is implemented in native code. Native
 * callers reach the listener and transition methods through the private _cxx bridges. Each bridge
 * hands its callback wrapper straight to the abstract method, which works because those wrapper
 * types implement the matching Kotlin function types.
 */
package com.jalderix.nitro.garrilor

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject

import dalvik.annotation.optimization.FastNative

/**
 * A Kotlin class representing the NativePlatform HybridObject.
 * Implement this abstract class to create Kotlin-based instances of NativePlatform.
 */
public abstract class HybridNativePlatformSpec: HybridObject() {
  /**
   * The native counterpart of [HybridNativePlatformSpec], initialized through JNI.
   */
  protected open class CxxPart(javaPart: HybridNativePlatformSpec): HybridObject.CxxPart(javaPart) {
    @FastNative
    @DoNotStrip
    @Keep
    override external fun initHybrid(): HybridData
  }

  // Properties
  public abstract fun getCurrent(): GarrilorRuntimeCurrent

  public abstract val themeConfig: ThemeConfig

  // Methods
  public abstract fun onCSSVariablesChanged(forTheme: String): Unit

  public abstract fun addRuntimeChangeListener(listener: (dependencies: Array<StyleDependency>, runtime: GarrilorRuntimeCurrent, source: RuntimeChangeSource) -> Unit): Unit

  @DoNotStrip
  @Keep
  private fun addRuntimeChangeListener_cxx(listener: Func_void_std__vector_StyleDependency__GarrilorRuntimeCurrent_RuntimeChangeSource) {
    // The wrapper already is a function of the listener's shape, so it is passed on without
    // adapting it.
    return this.addRuntimeChangeListener(listener)
  }

  public abstract fun setTheme(theme: String): Unit

  public abstract fun registerExtraThemes(themes: Array<String>): Unit

  public abstract fun animateTransition(appearance: AppearanceOverride, preAnimationCallback: () -> Unit): Unit

  @DoNotStrip
  @Keep
  private fun animateTransition_cxx(appearance: AppearanceOverride, preAnimationCallback: Func_void) {
    // Func_void extends () -> Unit, so the native callback goes in as preAnimationCallback
    // unchanged.
    return this.animateTransition(appearance, preAnimationCallback)
  }

  /**
   * The declared InterruptedException means Java callers must catch or declare it when calling
   * prepareTransition.
   */
  @Throws(InterruptedException::class)
  public abstract fun prepareTransition(type: ThemeTransitionPreset, targetTheme: String, origin: ThemeTransitionOrigin): Unit

  public abstract fun cancelTransition(): Unit

  override fun toString(): String {
    return "[HybridObject NativePlatform]"
  }

  /**
   * Each call builds a new CxxPart bound to this instance.
   */
  override fun createCxxPart(): HybridNativePlatformSpec.CxxPart {
    return HybridNativePlatformSpec.CxxPart(this)
  }

  public companion object {
    protected const val TAG = "HybridNativePlatformSpec"
  }
}
