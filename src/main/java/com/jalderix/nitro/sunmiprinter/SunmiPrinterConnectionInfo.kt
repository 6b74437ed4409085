/*
 * Immutable value describing a connected printer, built by native code through fromCpp. Equality
 * and hashing cover all six fields, connectionId included.
 */
package com.jalderix.nitro.sunmiprinter

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

import java.util.Objects

/**
 * Represents the JS object/struct "SunmiPrinterConnectionInfo".
 */
@Keep
@Suppress("RedundantVisibilityModifier")
data class SunmiPrinterConnectionInfo(
  val connectionId: String,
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
    if (other !is SunmiPrinterConnectionInfo) {
      return false
    }
    // Objects.deepEquals falls back to equals for these non-array values, so Doubles compare
    // boxed: NaN equals NaN, 0.0 differs from -0.0, and two null paperWidthMm match while null
    // against 80.0 does not.
    return Objects.deepEquals(connectionId, other.connectionId) && Objects.deepEquals(model, other.model) &&
      Objects.deepEquals(serialNumber, other.serialNumber) &&
      Objects.deepEquals(serviceVersion, other.serviceVersion) && Objects.deepEquals(status, other.status) &&
      Objects.deepEquals(paperWidthMm, other.paperWidthMm)
  }

  override fun hashCode(): Int {
    // Hashes the same six fields as equals, a null paperWidthMm contributing 0, so equal objects
    // hash equal.
    return arrayOf<Any?>(connectionId, model, serialNumber, serviceVersion, status, paperWidthMm).contentDeepHashCode()
  }

  companion object {
    /**
     * Constructor called from C++ via C++/JNI.
     */
    @DoNotStrip
    @Keep
    @JvmStatic
    private fun fromCpp(
      connectionId: String,
      model: String,
      serialNumber: String,
      serviceVersion: String,
      status: Double,
      paperWidthMm: Double?
    ): SunmiPrinterConnectionInfo {
      return SunmiPrinterConnectionInfo(connectionId, model, serialNumber, serviceVersion, status, paperWidthMm)
    }
  }
}
