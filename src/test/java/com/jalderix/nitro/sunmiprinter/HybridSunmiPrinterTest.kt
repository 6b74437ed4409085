/*
 * Exercises HybridSunmiPrinter against the InnerPrinterManager singleton and a SunmiPrinterService
 * whose fields the test sets: printer presence, bind acceptance, model, serial, version, status
 * and paper code. Before each test, device() points the manager at this test's service and builds
 * a new printer. The tests cover discovery, connecting, serialized writes, disconnecting, connect
 * failures, the paper-width mapping, and status broadcasts reaching listeners.
 */
package com.jalderix.nitro.sunmiprinter

import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.jalderix.nitro.NitroModules
import com.jalderix.nitro.core.ArrayBuffer
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService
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

@RunWith(RobolectricTestRunner::class)
class HybridSunmiPrinterTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * The manager is a singleton, so device() resets every manager field the tests change.
   */
  private val manager = InnerPrinterManager.getInstance()
  private val service = SunmiPrinterService().apply {
    printerModal = "T2s"
    printerSerialNo = "SN-7"
    serviceVersion = "4.2.1"
    status = 1
    printerPaper = 1
  }
  private lateinit var printer: HybridSunmiPrinter

  @Before
  fun device() {
    NitroModules.applicationContext = BridgeReactContext(app)
    manager.printerPresent = true
    manager.acceptsBind = true
    manager.service = service
    printer = HybridSunmiPrinter()
  }

  /**
   * ESC @ is the ESC/POS initialize command, which every write is expected to send before its
   * bytes.
   */
  private val escInit = byteArrayOf(0x1B, 0x40)

  @Test
  fun discoverFindsThePrinterOrNothing() {
    // Paper code 1 maps to 58 mm, and status 1 is reported as 1.0.
    assertArrayEquals(arrayOf(SunmiPrinterInfo("T2s", "SN-7", "4.2.1", 1.0, 58.0)), printer.discover(1000.0).await())
    manager.printerPresent = false
    // Both a missing printer and a refused bind yield an empty list rather than an error.
    assertEquals(0, printer.discover(1000.0).await().size)
    manager.acceptsBind = false
    assertEquals(0, printer.discover(1000.0).await().size)
  }

  @Test
  fun connectWritesAndDisconnects() {
    val connection = printer.connect(1000.0).await()
    assertEquals("T2s", connection.model)
    assertTrue(manager.bound)

    val first = printer.write(connection.connectionId, ArrayBuffer.copy(byteArrayOf(1, 2, 3)))
    // Both writes are started before either is awaited, so either may reach the service first.
    val second = printer.write(connection.connectionId, ArrayBuffer.copy(byteArrayOf(4)))
    first.await()
    second.await()
    // Each write is an init and its bytes, never interleaved with the other.
    val printed = service.printed().toList()
    assertTrue(printed.toString(), printed == (escInit + byteArrayOf(1, 2, 3) + escInit + byteArrayOf(4)).toList() ||
      printed == (escInit + byteArrayOf(4) + escInit + byteArrayOf(1, 2, 3)).toList())

    service.status = 4
    assertEquals(4.0, printer.getStatus(connection.connectionId).await(), 0.0)

    // An unknown connection id is ignored, and the service stays bound.
    printer.disconnect("unknown").await()
    assertTrue(manager.bound)
    printer.disconnect(connection.connectionId).await()
    assertFalse(manager.bound)
    // A write after disconnect rejects with this message.
    val closed = assertThrows(IllegalStateException::class.java) { printer.write(connection.connectionId, ArrayBuffer.copy(byteArrayOf(5))).await() }
    assertEquals("SUNMI printer connection is closed", closed.message)
  }

  @Test
  fun connectFailsWithoutAPrinterOrABind() {
    manager.printerPresent = false
    val absent = assertThrows(IllegalStateException::class.java) { printer.connect(1000.0).await() }
    assertEquals("This Android device has no SUNMI integrated printer", absent.message)

    manager.printerPresent = true
    manager.acceptsBind = false
    val started = System.nanoTime()
    val refused = assertThrows(IllegalStateException::class.java) { printer.connect(5000.0).await() }
    assertEquals("SUNMI print service is unavailable", refused.message)
    // A refused bind fails within two seconds even though the timeout is 5000 ms.
    assertTrue(System.nanoTime() - started < 2_000_000_000L)
  }

  @Test
  fun paperWidthOfKnownCodesOnly() {
    service.printerPaper = 0
    // Paper code 0 maps to 80 mm, while code 5 has no known width.
    assertEquals(80.0, printer.connect(1000.0).await().paperWidthMm!!, 0.0)
    service.printerPaper = 5
    assertNull(printer.connect(1000.0).await().paperWidthMm)
  }

  @Test
  fun statusBroadcastsReachListeners() {
    var heard = 0
    val id = printer.addStatusListener { heard++ }
    app.sendBroadcast(Intent("woyou.aidlservice.jiuv5.OUT_OF_PAPER_ACTION"))
    app.sendBroadcast(Intent("some.other.ACTION"))
    shadowOf(Looper.getMainLooper()).idle()
    // Only the printer action reaches the listener, and only once the main looper has delivered
    // the broadcasts.
    assertEquals(1, heard)

    printer.removeStatusListener(id)
    app.sendBroadcast(Intent("woyou.aidlservice.jiuv5.NORMAL_ACTION"))
    shadowOf(Looper.getMainLooper()).idle()
    // After removal, a status broadcast no longer reaches the listener.
    assertEquals(1, heard)
  }
}
