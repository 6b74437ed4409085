/*
 * Holds four edge distances as doubles, with value equality that compares each boxed Double.
 */
package com.jalderix.nitro.garrilor

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects
import kotlin.jvm.JvmStatic

data class Insets(
  val top: Double,
  val bottom: Double,
  val left: Double,
  val right: Double
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Insets) return false
    // Double.equals semantics apply per field: NaN matches NaN, 0.0 and -0.0 differ.
    return Objects.deepEquals(this.top, other.top) && Objects.deepEquals(this.bottom, other.bottom)
        && Objects.deepEquals(this.left, other.left) && Objects.deepEquals(this.right, other.right)
  }

  override fun hashCode(): Int {
    return arrayOf<Any?>(top, bottom, left, right).contentDeepHashCode()
  }

  companion object {
    @Suppress("KotlinJniMissingFunction")
    @JvmStatic
    @DoNotStrip
    @Keep
    private fun fromCpp(top: Double, bottom: Double, left: Double, right: Double): Insets {
      return Insets(top, bottom, left, right)
    }
  }
}
