/*
 * Carries an error code and message as a value type that the static fromCpp factory builds from
 * two strings.
 */
package com.jalderix.nitro.usb

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

data class NativeError(
  @get:Keep
  @get:DoNotStrip
  val code: String,
  @get:Keep
  @get:DoNotStrip
  val message: String,
) {
  /**
   * Equality and hashing both use code and message, so two errors with the same pair are equal and
   * hash alike.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is NativeError) return false
    return Objects.deepEquals(code, other.code) && Objects.deepEquals(message, other.message)
  }

  override fun hashCode(): Int {
    return arrayOf<Any?>(code, message).contentDeepHashCode()
  }

  @DoNotStrip
  @Keep
  companion object {
    // Constructs instances from C++
    @JvmStatic
    @DoNotStrip
    @Keep
    private fun fromCpp(code: String, message: String): NativeError {
      return NativeError(code, message)
    }
  }
}
