/*
 * Exercises HybridUsbDevices and HybridUsbConnection under Robolectric. attach registers fake
 * devices with the shadowed UsbManager, ShadowPrinterConnection plays the printer at the other end
 * of each transfer, and ShadowPermissionDialog answers permission requests. Connection events from
 * open's callback land in a blocking queue that next drains with a timeout. Promise results are
 * settled with await, and permission broadcasts only arrive once the main looper is idled.
 */
package com.jalderix.nitro.usb

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.jalderix.nitro.NitroModules
import com.jalderix.nitro.core.ArrayBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPrinterConnection::class, ShadowPermissionDialog::class])
class HybridUsbTest {
  private val app = RuntimeEnvironment.getApplication()
  private val usb = shadowOf(app.getSystemService(UsbManager::class.java))
  /**
   * Blocking, so the test can wait for events whichever thread delivers them; each entry pairs the
   * event with its error, null when there is none.
   */
  private val events = LinkedBlockingQueue<Pair<UsbConnectionEvent, NativeError?>>()

  @Before
  fun host() {
    // The hybrid objects take their context from NitroModules, so it has to be set before any of
    // them is constructed.
    NitroModules.applicationContext = BridgeReactContext(app)
    // Companion-object state outlives each test, so without this reset the claims, packets and
    // answers of one test would leak into the next.
    ShadowPrinterConnection.claimed.clear()
    ShadowPrinterConnection.packets.clear()
    ShadowPrinterConnection.answers.clear()
    ShadowPrinterConnection.failWrites = false
    ShadowPermissionDialog.userGrants = false
  }

  /**
   * Bit 7 of the address gives the direction, so 0x81 is IN and 0x01 or 0x02 is OUT; every bulk
   * endpoint here has a maximum packet size of 64.
   */
  private fun bulk(address: Int) = UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)

  private fun usbInterface(id: Int, usbClass: Int, vararg endpoints: UsbEndpoint) =
    UsbInterface(id, 0, null, usbClass, 0, 0).apply { setEndpoints(endpoints) }

  /**
   * Builds a device with one configuration holding the given interfaces; permission says whether
   * the app holds the USB permission for it.
   */
  private fun attach(name: String, permission: Boolean, vararg interfaces: UsbInterface): UsbDevice {
    val configuration = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(interfaces) }
    val device = UsbDevice.Builder(name, 0x0416, 0x5011, 0, 0, 0, "Acme", "Receipt 80", "1.0", arrayOf(configuration), "SN-1", false, false, false, false, false)
      .build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String) = "SN-1"
      })
    usb.addOrUpdateUsbDevice(device, permission)
    return device
  }

  /** A printer-class interface with bulk OUT 0x01 and bulk IN 0x81, after a vendor interface with bulk OUT 0x02. */
  private fun attachPrinter(name: String = "/dev/bus/usb/001/002", permission: Boolean = true) = attach(
    name, permission,
    usbInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC, bulk(0x02)),
    usbInterface(1, UsbConstants.USB_CLASS_PRINTER, bulk(0x01), bulk(0x81)),
  )

  /**
   * Opens a fresh connection on the named device and queues every event and error the connection
   * reports.
   */
  private fun open(name: String = "/dev/bus/usb/001/002") =
    HybridUsbConnection().apply { open(name) { event, error -> events.add(event to error) } }

  /**
   * Null after five seconds without an event, which then fails the assertEquals that compares it.
   */
  private fun next() = events.poll(5, TimeUnit.SECONDS)

  @Test
  fun listShowsTheSerialOnlyWithPermission() {
    attachPrinter()
    attach("/dev/bus/usb/001/003", false, usbInterface(0, UsbConstants.USB_CLASS_HID))

    // Sorted by name, the permitted printer (…/002) comes first and the HID device (…/003) second;
    // interface classes come back in interface order.
    val devices = HybridUsbDevices().list().sortedBy { it.name }
    assertEquals(UsbDeviceInfo("/dev/bus/usb/001/002", 0x0416.toDouble(), 0x5011.toDouble(), "Acme", "Receipt 80", "SN-1",
      doubleArrayOf(UsbConstants.USB_CLASS_VENDOR_SPEC.toDouble(), UsbConstants.USB_CLASS_PRINTER.toDouble()), true), devices[0])
    assertNull(devices[1].serialNumber)
    assertFalse(devices[1].hasPermission)
  }

  @Test
  fun permissionIsAskedOnlyWhenMissing() {
    val devices = HybridUsbDevices()
    attachPrinter()
    // The device already has permission, so the promise settles without the main looper being
    // idled.
    assertTrue(devices.requestPermission("/dev/bus/usb/001/002").await())

    attachPrinter("/dev/bus/usb/001/004", permission = false)
    val denied = devices.requestPermission("/dev/bus/usb/001/004")
    // The dialog shadow answers through a PendingIntent broadcast, which is delivered only when
    // the main looper runs; here it carries EXTRA_PERMISSION_GRANTED false.
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(denied.await())

    ShadowPermissionDialog.userGrants = true
    val granted = devices.requestPermission("/dev/bus/usb/001/004")
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(granted.await())

    val error = assertThrows(IllegalStateException::class.java) { devices.requestPermission("/dev/bus/usb/009/009").await() }
    assertEquals("USB device /dev/bus/usb/009/009 is not attached", error.message)
  }

  @Test
  fun attachAndDetachReachListenersThroughOneReceiver() {
    val devices = HybridUsbDevices()
    fun receivers() = shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(UsbManager.ACTION_USB_DEVICE_ATTACHED) }
    var heard = 0
    val first = devices.addListener { heard++ }
    val second = devices.addListener { heard++ }
    assertEquals(1, receivers())

    app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
    app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
    shadowOf(Looper.getMainLooper()).idle()
    // Two broadcasts reach both listeners: 2 × 2 = 4 calls.
    assertEquals(4, heard)

    // The single receiver stays registered until the last listener is removed.
    devices.removeListener(first)
    assertEquals(1, receivers())
    devices.removeListener(second)
    assertEquals(0, receivers())
  }

  @Test
  fun openClaimsThePrinterInterface() {
    attachPrinter()
    val connection = open()
    // Only interface 1, the printer-class one, is claimed, although vendor interface 0 comes first
    // and has a bulk OUT endpoint of its own.
    assertEquals(setOf(1), ShadowPrinterConnection.claimed)
    assertFalse(connection.closed)

    val again = assertThrows(IllegalStateException::class.java) { connection.open("/dev/bus/usb/001/002") { _, _ -> } }
    assertEquals("The USB connection was already opened", again.message)
    connection.close()
  }

  @Test
  fun openFailsWithoutDevicePermissionOrBulkOut() {
    val missing = assertThrows(IllegalStateException::class.java) { open("/dev/bus/usb/009/009") }
    assertEquals("USB device /dev/bus/usb/009/009 is not attached", missing.message)

    attachPrinter("/dev/bus/usb/001/005", permission = false)
    val denied = assertThrows(IllegalStateException::class.java) { open("/dev/bus/usb/001/005") }
    assertEquals("The app has no permission for USB device /dev/bus/usb/001/005", denied.message)

    // An IN endpoint alone, or an OUT endpoint that is not bulk, is no printer.
    attach("/dev/bus/usb/001/006", true, usbInterface(0, UsbConstants.USB_CLASS_PRINTER, bulk(0x81), UsbEndpoint(0x03, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1)))
    // Interface 0 is printer class but holds only bulk IN 0x81 and an interrupt OUT 0x03, so
    // opening fails.
    val noOut = assertThrows(IllegalStateException::class.java) { open("/dev/bus/usb/001/006") }
    assertEquals("USB device /dev/bus/usb/001/006 has no bulk OUT endpoint", noOut.message)
    assertTrue(ShadowPrinterConnection.claimed.isEmpty())
  }

  @Test
  fun writeSendsPacketsOfTheEndpointSizeInOrder() {
    attachPrinter()
    val connection = open()
    // 150 bytes at 64 per packet give 64 + 64 + 22, the last packet being 150 − 128.
    val bytes = ByteArray(150) { it.toByte() }
    connection.write(ArrayBuffer.copy(bytes)).await()

    val packets = ShadowPrinterConnection.packets.toList()
    assertEquals(listOf(64, 64, 22), packets.map { it.second.size })
    // Every packet goes to 0x01, the printer interface's OUT, not the vendor's 0x02.
    assertTrue(packets.all { it.first == 0x01 })
    // Joining the packets gives back the input, so they were sent in order.
    assertArrayEquals(bytes, packets.map { it.second }.reduce(ByteArray::plus))

    connection.close()
    val closed = assertThrows(IllegalStateException::class.java) { connection.write(ArrayBuffer.copy(bytes)).await() }
    assertEquals("The USB connection is closed", closed.message)
  }

  @Test
  fun readGivesWhatArrivedSinceTheLastRead() {
    attachPrinter()
    val connection = open()
    // Nothing has arrived yet, so read gives null rather than an empty buffer.
    assertNull(connection.read())

    ShadowPrinterConnection.answers.add(byteArrayOf(1, 2))
    // The first arrival since the last read raises READABLE once.
    assertEquals(UsbConnectionEvent.READABLE to null, next())
    ShadowPrinterConnection.answers.add(byteArrayOf(3))
    // No second READABLE before a read; the reads time out in between and go on.
    assertNull(events.poll(500, TimeUnit.MILLISECONDS))
    // The two answers, [1, 2] and [3], come back as one buffer of three bytes.
    assertArrayEquals(byteArrayOf(1, 2, 3), connection.read()!!.toByteArray())
    assertNull(connection.read())

    ShadowPrinterConnection.answers.add(byteArrayOf(4))
    assertEquals(UsbConnectionEvent.READABLE to null, next())
    connection.close()
  }

  @Test
  fun closeReleasesAndAFailedTransferClosesWithItsError() {
    attachPrinter()
    val connection = open()
    connection.close()
    assertEquals(UsbConnectionEvent.CLOSE to null, next())
    assertTrue(connection.closed)
    assertTrue(ShadowPrinterConnection.claimed.isEmpty())

    attachPrinter()
    val failing = open()
    // From here every OUT transfer in the shadow returns −1.
    ShadowPrinterConnection.failWrites = true
    val error = assertThrows(IllegalStateException::class.java) { failing.write(ArrayBuffer.copy(byteArrayOf(1))).await() }
    assertEquals("The USB write failed", error.message)
    val failure = NativeError("EIO", "The USB write failed")
    // The failure is reported twice with the same NativeError, code EIO: first as ERROR, then as
    // CLOSE.
    assertEquals(UsbConnectionEvent.ERROR to failure, next())
    assertEquals(UsbConnectionEvent.CLOSE to failure, next())
  }
}
