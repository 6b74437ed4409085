/*
 * Holds an x and y coordinate pair, compared through boxed Double equality and created from native
 * code by fromCpp.
 */
package com.jalderix.nitro.garrilor

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects
import kotlin.jvm.JvmStatic

data class ThemeTransitionOrigin(
  val x: Double,
  val y: Double
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ThemeTransitionOrigin) return false
    // Per Double.equals, NaN matches NaN while 0.0 and -0.0 are unequal.
    return Objects.deepEquals(this.x, other.x) && Objects.deepEquals(this.y, other.y)
  }

  override fun hashCode(): Int {
    // Hashes the boxed x and y in order, consistent with equals.
    return arrayOf<Any?>(x, y).contentDeepHashCode()
  }

  companion object {
    @Suppress("KotlinJniMissingFunction")
    @JvmStatic
    @DoNotStrip
    @Keep
    private fun fromCpp(x: Double, y: Double): ThemeTransitionOrigin {
      return ThemeTransitionOrigin(x, y)
    }
  }
}
