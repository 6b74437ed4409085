/*
 * Holds one snapshot of runtime theme, screen, inset and text-scaling values, which native code
 * builds through the private static fromCpp factory. Beyond the constructor, the class only adds
 * value equality and hashing over all eleven fields.
 */
package com.jalderix.nitro.garrilor

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects
import kotlin.jvm.JvmStatic

/**
 * Represents `GarrilorRuntimeCurrent`, created from C++ through [fromCpp].
 */
@DoNotStrip
data class GarrilorRuntimeCurrent
@DoNotStrip
@Keep
constructor(
  val colorScheme: ColorScheme,
  val hasAdaptiveThemes: Boolean,
  val currentThemeName: String,
  val screen: Dimensions,
  val insets: Insets,
  val orientation: Orientation,
  val pixelRatio: Double,
  val fontScale: Double,
  val rtl: Boolean,
  val rem: Double,
  val hairlineWidth: Double
) {
  // Each field goes through Objects.deepEquals, which compares arrays by content and otherwise
  // uses equals. The boxed Double fields therefore treat NaN as equal to NaN, and 0.0 as different
  // from -0.0.
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is GarrilorRuntimeCurrent) return false
    return Objects.deepEquals(colorScheme, other.colorScheme) &&
      Objects.deepEquals(hasAdaptiveThemes, other.hasAdaptiveThemes) &&
      Objects.deepEquals(currentThemeName, other.currentThemeName) &&
      Objects.deepEquals(screen, other.screen) &&
      Objects.deepEquals(insets, other.insets) &&
      Objects.deepEquals(orientation, other.orientation) &&
      Objects.deepEquals(pixelRatio, other.pixelRatio) &&
      Objects.deepEquals(fontScale, other.fontScale) &&
      Objects.deepEquals(rtl, other.rtl) &&
      Objects.deepEquals(rem, other.rem) &&
      Objects.deepEquals(hairlineWidth, other.hairlineWidth)
  }

  // Hashes the same eleven fields through contentDeepHashCode, so snapshots that are equal under
  // equals also get equal hashes.
  override fun hashCode(): Int {
    return arrayOf<Any?>(
      colorScheme,
      hasAdaptiveThemes,
      currentThemeName,
      screen,
      insets,
      orientation,
      pixelRatio,
      fontScale,
      rtl,
      rem,
      hairlineWidth
    ).contentDeepHashCode()
  }

  companion object {
    /**
     * Private, so no Kotlin code outside the class calls it; the annotations keep it and its name
     * through code shrinking so native code can still find it.
     */
    @DoNotStrip
    @Keep
    @JvmStatic
    private fun fromCpp(
      colorScheme: ColorScheme,
      hasAdaptiveThemes: Boolean,
      currentThemeName: String,
      screen: Dimensions,
      insets: Insets,
      orientation: Orientation,
      pixelRatio: Double,
      fontScale: Double,
      rtl: Boolean,
      rem: Double,
      hairlineWidth: Double
    ): GarrilorRuntimeCurrent {
      // Arguments are passed by position, so their order must match the constructor's parameter
      // order.
      return GarrilorRuntimeCurrent(
        colorScheme,
        hasAdaptiveThemes,
        currentThemeName,
        screen,
        insets,
        orientation,
        pixelRatio,
        fontScale,
        rtl,
        rem,
        hairlineWidth
      )
    }
  }
}
