package com.jalderix.nitro.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.os.SystemClock

/**
 * Returns the first alternate-setting-0 interface that has a bulk OUT endpoint, or null when none
 * has one.
 */
internal fun UsbDevice.findPrinterInterface(): PrinterInterface? {
  // Interfaces of the printer class are tried first
  val interfaces = (0 until interfaceCount).map { getInterface(it) }
    .filter { it.alternateSetting == 0 }
    .sortedByDescending { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }

  // sortedByDescending is stable, so the other interfaces keep their device order.
  for (usbInterface in interfaces) {
    val endpoints = (0 until usbInterface.endpointCount).map { usbInterface.getEndpoint(it) }
    val bulkEndpoints = endpoints.filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
    val output = bulkEndpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: continue

    return PrinterInterface(
      usbInterface = usbInterface,
      output = output,
      input = bulkEndpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_IN },
    )
  }

  return null
}

/**
 * True once half of timeout has passed; for a timeout of 500 that is 250 ms.
 */
internal fun timedOut(start: Long, timeout: Int): Boolean {
  return SystemClock.elapsedRealtime() - start >= timeout / 2
}

private const val EMPTY_READ_DELAY_MS = 20L
private const val HIGH_WATER_MARK = 65536
private const val READ_TIMEOUT_MS = 200
private const val WRITE_TIMEOUT_MS = 500
