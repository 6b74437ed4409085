/*
 * Carries a single numeric status reading from native code to status listeners, and native code
 * builds it through fromCpp.
 */
package com.jalderix.nitro.imin

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

import java.util.Objects

import kotlin.jvm.JvmStatic

/**
 * Represents the JavaScript object/struct "IminPrinterStatusUpdate".
 */
@DoNotStrip
@Keep
data class IminPrinterStatusUpdate(
  val status: Double
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is IminPrinterStatusUpdate) return false
    // deepEquals on boxed Doubles uses Double.equals, so NaN equals NaN while 0.0 and -0.0 are
    // unequal.
    return Objects.deepEquals(status, other.status)
  }

  override fun hashCode(): Int {
    return arrayOf<Any?>(status).contentDeepHashCode()
  }

  @DoNotStrip
  @Keep
  companion object {
    @DoNotStrip
    @Keep
    @Suppress("unused")
    @JvmStatic
    private fun fromCpp(status: Double): IminPrinterStatusUpdate {
      return IminPrinterStatusUpdate(status)
    }
  }
}
