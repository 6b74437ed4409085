/*
 * Holds the printer description that native code passes into Kotlin, built through the static
 * fromCpp factory. Equality and hashing cover all five fields, and serialNumber and paperWidthMm
 * may be null.
 */
package com.jalderix.nitro.imin

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

import java.util.Objects

import kotlin.jvm.JvmStatic

/**
 * Represents the JavaScript object/struct "IminPrinterInfo".
 */
@DoNotStrip
@Keep
data class IminPrinterInfo(
  val deviceModel: String,
  val sdkLibraryVersion: String,
  val sdkVersion: String,
  val serialNumber: String?,
  val paperWidthMm: Double?
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is IminPrinterInfo) return false
    // Objects.deepEquals treats two nulls as equal, so two infos that lack the same optional
    // fields still match. For paperWidthMm it uses Double.equals, so NaN matches NaN.
    return Objects.deepEquals(deviceModel, other.deviceModel) &&
      Objects.deepEquals(sdkLibraryVersion, other.sdkLibraryVersion) &&
      Objects.deepEquals(sdkVersion, other.sdkVersion) &&
      Objects.deepEquals(serialNumber, other.serialNumber) &&
      Objects.deepEquals(paperWidthMm, other.paperWidthMm)
  }

  override fun hashCode(): Int {
    // contentDeepHashCode hashes the fields in declaration order and maps null to 0, so objects
    // that are equal above also hash alike.
    return arrayOf<Any?>(deviceModel, sdkLibraryVersion, sdkVersion, serialNumber, paperWidthMm).contentDeepHashCode()
  }

  @DoNotStrip
  @Keep
  companion object {
    @DoNotStrip
    @Keep
    @Suppress("unused")
    @JvmStatic
    private fun fromCpp(deviceModel: String, sdkLibraryVersion: String, sdkVersion: String, serialNumber: String?, paperWidthMm: Double?): IminPrinterInfo {
      return IminPrinterInfo(deviceModel, sdkLibraryVersion, sdkVersion, serialNumber, paperWidthMm)
    }
  }
}
