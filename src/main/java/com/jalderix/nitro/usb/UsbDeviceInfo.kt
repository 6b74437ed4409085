/*
 * Holds one USB device's name, vendor and product IDs, descriptor strings, interface classes and
 * permission flag, with equality and hashing that read the interfaceClasses array by content
 * rather than by reference.
 */
package com.jalderix.nitro.usb

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

data class UsbDeviceInfo(
    val name: String,
    val vendorId: Double,
    val productId: Double,
    val manufacturerName: String?,
    val productName: String?,
    val serialNumber: String?,
    val interfaceClasses: DoubleArray,
    val hasPermission: Boolean
) {
    // Arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UsbDeviceInfo) return false
        // For boxed scalars deepEquals falls back to equals, which for Double compares bit
        // patterns, so NaN equals NaN but 0.0 differs from -0.0; the DoubleArray is compared
        // element by element under the same rule.
        return Objects.deepEquals(name, other.name) &&
            Objects.deepEquals(vendorId, other.vendorId) &&
            Objects.deepEquals(productId, other.productId) &&
            Objects.deepEquals(manufacturerName, other.manufacturerName) &&
            Objects.deepEquals(productName, other.productName) &&
            Objects.deepEquals(serialNumber, other.serialNumber) &&
            Objects.deepEquals(interfaceClasses, other.interfaceClasses) &&
            Objects.deepEquals(hasPermission, other.hasPermission)
    }

    override fun hashCode(): Int {
        // contentDeepHashCode hashes interfaceClasses by its elements, so two separate [3.0, 8.0]
        // arrays give the same hash and equal instances stay consistent with equals.
        return arrayOf<Any?>(
            name,
            vendorId,
            productId,
            manufacturerName,
            productName,
            serialNumber,
            interfaceClasses,
            hasPermission
        ).contentDeepHashCode()
    }

    companion object {
        /**
         * Keep and DoNotStrip stop code shrinking from removing or renaming this private factory,
         * and JvmStatic makes it a real static method.
         */
        @Keep
        @DoNotStrip
        @JvmStatic
        private fun fromCpp(
            name: String,
            vendorId: Double,
            productId: Double,
            manufacturerName: String?,
            productName: String?,
            serialNumber: String?,
            interfaceClasses: DoubleArray,
            hasPermission: Boolean
        ): UsbDeviceInfo {
            return UsbDeviceInfo(
                name,
                vendorId,
                productId,
                manufacturerName,
                productName,
                serialNumber,
                interfaceClasses,
                hasPermission
            )
        }
    }
}
