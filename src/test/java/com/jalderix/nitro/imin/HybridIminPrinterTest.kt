/*
 * Exercises HybridIminPrinter against a PrinterHelper whose static fields the test sets: presence,
 * bind acceptance, status, paper type, serial number, SDK version and print result. Before each
 * test, device() disconnects and resets those fields and reports the build as an iMin device. The
 * tests cover device detection, printer info, status on dock-powered models, raw printing and its
 * errors, status listeners with their shared power receiver, and bind failures.
 */
package com.jalderix.nitro.imin

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.imin.printer.PrinterHelper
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
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class HybridIminPrinterTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var printer: HybridIminPrinter

  @Before
  fun device() {
    NitroModules.applicationContext = BridgeReactContext(app)
    ShadowBuild.setManufacturer("iMin")
    // The model is padded with spaces, and printerInfo expects "D4-503", so the model is reported
    // trimmed.
    ShadowBuild.setModel(" D4-503 ")
    // Disconnecting first keeps a connection from an earlier test from carrying over.
    PrinterHelper.disconnect()
    PrinterHelper.present = true
    PrinterHelper.acceptsBind = true
    PrinterHelper.status = 0
    PrinterHelper.paperType = 80
    PrinterHelper.serialNumber = "IM-42"
    PrinterHelper.sdkVersionName = "2.3.1"
    PrinterHelper.printResult = 1
    printer = HybridIminPrinter()
  }

  /**
   * Sends a sticky battery broadcast with the given plug type, where 0 means running on battery.
   */
  private fun plugged(plugged: Int) =
    app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged))

  /**
   * Counts registered receivers that listen for power connection.
   */
  private fun receivers() = shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(Intent.ACTION_POWER_CONNECTED) }

  @Test
  fun availableOnIminDevicesOnly() {
    assertTrue(printer.isAvailable())
    ShadowBuild.setManufacturer("SUNMI")
    assertFalse(printer.isAvailable())
    // With a manufacturer other than iMin, calls reject with this message.
    val error = assertThrows(IllegalStateException::class.java) { printer.getStatus().await() }
    assertTrue(error.message!!.contains("does not provide an integrated iMin printer"))
  }

  @Test
  fun printerInfo() {
    // The model is trimmed, the service version is fixed text, the serial is kept as given, and
    // paper type 80 becomes 80 mm.
    assertEquals(IminPrinterInfo("D4-503", "2.3.1", "2.x (printer service)", "IM-42", 80.0), printer.getPrinterInfo().await())

    PrinterHelper.paperType = 58
    PrinterHelper.serialNumber = " "
    // A blank serial becomes null, and paper type 58 becomes 58 mm.
    assertEquals(IminPrinterInfo("D4-503", "2.3.1", "2.x (printer service)", null, 58.0), printer.getPrinterInfo().await())

    PrinterHelper.paperType = 76
    // Paper type 76 has no width, so paperWidthMm is null.
    assertNull(printer.getPrinterInfo().await().paperWidthMm)
  }

  @Test
  fun statusOfDockPoweredModelsFollowsThePower() {
    PrinterHelper.status = 8
    assertEquals(8.0, printer.getStatus().await(), 0.0)

    ShadowBuild.setModel("I24T01")
    plugged(0)
    // For model I24T01, being unplugged reports -1 in place of the printer's 8. AC power then
    // restores 8.
    assertEquals(-1.0, printer.getStatus().await(), 0.0)
    plugged(BatteryManager.BATTERY_PLUGGED_AC)
    assertEquals(8.0, printer.getStatus().await(), 0.0)
  }

  @Test
  fun sendRawPrintsOnlyWhenReady() {
    val before = PrinterHelper.printed().size
    // Statuses 0 and 8 both allow printing, and the bytes of both calls are recorded in order.
    printer.sendRaw(ArrayBuffer.copy(byteArrayOf(1, 2))).await()
    PrinterHelper.status = 8
    printer.sendRaw(ArrayBuffer.copy(byteArrayOf(3))).await()
    assertArrayEquals(byteArrayOf(1, 2, 3), PrinterHelper.printed().copyOfRange(before, PrinterHelper.printed().size))

    PrinterHelper.status = 3
    val notReady = assertThrows(IllegalStateException::class.java) { printer.sendRaw(ArrayBuffer.copy(byteArrayOf(4))).await() }
    // Status 3 rejects with the status in the message.
    assertEquals("Printer is not ready (status 3)", notReady.message)

    PrinterHelper.status = 0
    PrinterHelper.printResult = 2
    val failed = assertThrows(IllegalStateException::class.java) { printer.sendRaw(ArrayBuffer.copy(byteArrayOf(5))).await() }
    assertTrue(failed.message!!.startsWith("iMin physical print error 2"))
    // Only the first two calls' three bytes are recorded; neither the not-ready call nor the
    // failed call added any.
    assertEquals(before + 3, PrinterHelper.printed().size)
  }

  @Test
  fun statusListenersHearPrintsAndPower() {
    val updates = LinkedBlockingQueue<Double>()
    // Two listeners are added, but only one power receiver is registered.
    val id = printer.addStatusListener { updates.add(it.status) }
    val other = printer.addStatusListener { }
    assertEquals(1, receivers())

    // The status on connecting, then the status after a print.
    printer.getStatus().await()
    // The queue is polled with a timeout because updates may arrive on another thread. The first
    // update is the status read when connecting.
    assertEquals(0.0, updates.poll(5, TimeUnit.SECONDS)!!, 0.0)
    PrinterHelper.status = 8
    printer.sendRaw(ArrayBuffer.copy(byteArrayOf(1))).await()
    assertEquals(8.0, updates.poll(5, TimeUnit.SECONDS)!!, 0.0)

    app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
    // The power broadcast is delivered only when the main looper runs.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(8.0, updates.poll(5, TimeUnit.SECONDS)!!, 0.0)

    ShadowBuild.setModel("I24T01")
    app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
    shadowOf(Looper.getMainLooper()).idle()
    // On the dock-powered model, a power disconnect reports -1.
    assertEquals(-1.0, updates.poll(5, TimeUnit.SECONDS)!!, 0.0)

    printer.removeStatusListener(id)
    // The receiver stays while any listener remains and is unregistered with the last one.
    assertEquals(1, receivers())
    printer.removeStatusListener(other)
    assertEquals(0, receivers())
  }

  @Test
  fun serviceThatRefusesOrHasNoPrinterRejects() {
    PrinterHelper.acceptsBind = false
    val started = System.nanoTime()
    val refused = assertThrows(IllegalStateException::class.java) { printer.getStatus().await() }
    assertEquals("The iMin printer service rejected the binding request", refused.message)
    // A refused bind fails in under two seconds rather than waiting for a timeout.
    assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(2))

    PrinterHelper.acceptsBind = true
    PrinterHelper.present = false
    val absent = assertThrows(IllegalStateException::class.java) { printer.getStatus().await() }
    assertEquals("The iMin printer service connected without providing a printer interface", absent.message)
  }
}
