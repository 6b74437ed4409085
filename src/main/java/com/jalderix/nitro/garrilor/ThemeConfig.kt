/*
 * Carries an adaptive-theme flag, the current theme name and the array of theme names, with equals
 * and hashCode written by hand so that themeNames takes part by content.
 */
package com.jalderix.nitro.garrilor

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects
import kotlin.jvm.JvmStatic

data class ThemeConfig(
  val prefersAdaptiveThemes: Boolean,
  val currentThemeName: String,
  val themeNames: Array<String>
) {
  // Arrays are compared by content, not by reference
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ThemeConfig) return false
    // For two String arrays, Objects.deepEquals checks length and each element in order, so
    // ["a","b"] and ["b","a"] are unequal.
    return Objects.deepEquals(this.prefersAdaptiveThemes, other.prefersAdaptiveThemes)
        && Objects.deepEquals(this.currentThemeName, other.currentThemeName)
        && Objects.deepEquals(this.themeNames, other.themeNames)
  }

  override fun hashCode(): Int {
    // contentDeepHashCode descends into themeNames, so configs that are equal by content also hash
    // alike.
    return arrayOf<Any?>(prefersAdaptiveThemes, currentThemeName, themeNames).contentDeepHashCode()
  }

  companion object {
    @Suppress("KotlinJniMissingFunction")
    @JvmStatic
    @DoNotStrip
    @Keep
    private fun fromCpp(prefersAdaptiveThemes: Boolean, currentThemeName: String, themeNames: Array<String>): ThemeConfig {
      // The array is stored as passed, not copied, so later writes to it show through this object.
      return ThemeConfig(prefersAdaptiveThemes, currentThemeName, themeNames)
    }
  }
}
