/*
 * Immutable value describing a discovered printer, the element type of discover's result; native
 * code builds it through fromCpp. It has no connectionId, so two entries with the same five fields
 * are equal.
 */
package com.jalderix.nitro.sunmiprinter

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

import java.util.Objects

/**
 * Represents the JS object/struct "SunmiPrinterInfo".
 */
@Keep
@Suppress("RedundantVisibilityModifier")
data class SunmiPrinterInfo(
  val model: String,
  val serialNumber: String,
  val serviceVersion: String,
  val status: Double,
  val paperWidthMm: Double?
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other !is SunmiPrinterInfo) {
      return false
    }
    // Per-field deepEquals reduces to equals here: status NaN on both sides counts as equal, while
    // 0.0 against -0.0 does not.
    return Objects.deepEquals(model, other.model) && Objects.deepEquals(serialNumber, other.serialNumber) &&
      Objects.deepEquals(serviceVersion, other.serviceVersion) && Objects.deepEquals(status, other.status) &&
      Objects.deepEquals(paperWidthMm, other.paperWidthMm)
  }

  override fun hashCode(): Int {
    return arrayOf<Any?>(model, serialNumber, serviceVersion, status, paperWidthMm).contentDeepHashCode()
  }

  /**
   * JvmStatic makes fromCpp a static method of SunmiPrinterInfo itself, so it can be called
   * without an instance even though it is private.
   */
  companion object {
    /**
     * Constructor called from C++ via C++/JNI.
     */
    @DoNotStrip
    @Keep
    @JvmStatic
    private fun fromCpp(
      model: String,
      serialNumber: String,
      serviceVersion: String,
      status: Double,
      paperWidthMm: Double?
    ): SunmiPrinterInfo {
      return SunmiPrinterInfo(model, serialNumber, serviceVersion, status, paperWidthMm)
    }
  }
}
