/*
 * Holds a width and height as doubles, built in Kotlin or by native code through the private
 * fromCpp factory.
 */
package com.jalderix.nitro.garrilor

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects
import kotlin.jvm.JvmStatic

data class Dimensions(
  val width: Double,
  val height: Double
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Dimensions) return false
    // Objects.deepEquals boxes each Double and uses Double.equals, so NaN matches NaN while 0.0
    // and -0.0 differ.
    return Objects.deepEquals(this.width, other.width) && Objects.deepEquals(this.height, other.height)
  }

  override fun hashCode(): Int {
    // Hashes the boxed values in width, height order, consistent with equals.
    return arrayOf<Any?>(width, height).contentDeepHashCode()
  }

  companion object {
    @Suppress("KotlinJniMissingFunction")
    @JvmStatic
    @DoNotStrip
    @Keep
    private fun fromCpp(width: Double, height: Double): Dimensions {
      return Dimensions(width, height)
    }
  }
}
