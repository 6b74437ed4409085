/*
 * Pairs a USB interface with its output endpoint and optional input endpoint.
 */
package com.jalderix.nitro.usb

import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

internal class PrinterInterface(
  val usbInterface: UsbInterface,
  val output: UsbEndpoint,
  val input: UsbEndpoint?,
)
