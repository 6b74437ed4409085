/*
 * Robolectric shadows that play a USB printer and the system's permission dialog. OUT transfers
 * are recorded as packets, and IN transfers are served from a queue the test fills or else time
 * out. A permission request is granted or refused by a flag before its PendingIntent fires. All
 * state sits in companion objects shared by every instance and thread, so the test resets it
 * before each run.
 */
package com.jalderix.nitro.usb

import android.app.PendingIntent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.content.Intent
import android.os.SystemClock
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

/**
 * The attached printer, seen through its connection: it keeps each OUT packet and answers IN transfers
 * with what the test queues, or times out.
 */
@Implements(UsbDeviceConnection::class)
class ShadowPrinterConnection : ShadowUsbDeviceConnection() {
  @Implementation
  override fun claimInterface(usbInterface: UsbInterface, force: Boolean): Boolean {
    claimed.add(usbInterface.id)
    return true
  }

  @Implementation
  override fun releaseInterface(usbInterface: UsbInterface): Boolean = claimed.remove(usbInterface.id)

  /**
   * Goes through the offset overload with offset 0, so both forms record and answer the same way.
   */
  @Implementation
  override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
    bulkTransfer(endpoint, buffer, 0, length, timeout)

  @Implementation
  override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
    if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
      // −1 is the value bulkTransfer returns on failure.
      if (failWrites) return -1
      // The slice is copied, since the caller may reuse its buffer for the next packet.
      packets.add(endpoint.address to buffer.copyOfRange(offset, offset + length))
      return length
    }
    // An IN transfer waits 20 ms for a queued answer.
    val answer = answers.poll(20, TimeUnit.MILLISECONDS)
    if (answer == null) {
      // Nothing to send: the transfer times out.
      SystemClock.sleep(timeout.toLong())
      return -1
    }
    answer.copyInto(buffer, offset)
    return answer.size
  }

  companion object {
    val claimed: MutableSet<Int> = Collections.synchronizedSet(mutableSetOf())
    val packets: MutableList<Pair<Int, ByteArray>> = Collections.synchronizedList(mutableListOf())
    val answers = LinkedBlockingQueue<ByteArray>()
    @Volatile var failWrites = false
  }
}

/** The system's permission dialog: answers with the user's choice through the given PendingIntent. */
@Implements(UsbManager::class)
class ShadowPermissionDialog : ShadowUsbManager() {
  @Implementation
  fun requestPermission(device: UsbDevice, intent: PendingIntent) {
    // Permission is granted before the broadcast, so it is already held when the receiver checks.
    if (userGrants) grantPermission(device)
    intent.send(RuntimeEnvironment.getApplication(), 0, Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, userGrants))
  }

  companion object {
    @Volatile var userGrants = false
  }
}
