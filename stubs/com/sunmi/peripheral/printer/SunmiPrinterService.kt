// Stand-in for SUNMI's printer library (not served by any registry): the print service built into SUNMI
// terminals. The host sets what the printer reports (model, serial, version, status, paper code) and reads
// every byte sent to it, in order. Commands are answered on the service's own thread.
package com.sunmi.peripheral.printer

import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors

class SunmiPrinterService {
  @Volatile var printerModal: String? = null
  @Volatile var printerSerialNo: String? = null
  @Volatile var serviceVersion: String? = null
  @Volatile var status = 1
  @Volatile var printerPaper = 0

  internal val thread = Executors.newSingleThreadExecutor()
  private val received = ByteArrayOutputStream()

  fun updatePrinterState(): Int = status

  /**
   * Resets the printer: it receives ESC @.
   */
  fun printerInit(callback: InnerResultCallback) = sendRAWData(byteArrayOf(0x1B, 0x40), callback)

  fun sendRAWData(data: ByteArray, callback: InnerResultCallback) {
    thread.execute {
      synchronized(received) { received.write(data) }
      callback.onRunResult(true)
    }
  }

  /**
   * The bytes the printer received so far, in order.
   */
  fun printed(): ByteArray = synchronized(received) { received.toByteArray() }
}
