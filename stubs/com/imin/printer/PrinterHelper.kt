// Stand-in for iMin's printer SDK (not served by any registry) and for the print service built into iMin
// terminals, which it binds to. The host sets what the device holds (presence, status, paper type, serial,
// SDK version, whether it accepts the bind) and reads every byte sent to it, in order. The service
// answers on a thread of its own, as a bound service does.
package com.imin.printer

import android.content.Context
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class PrinterHelper private constructor() {
  val printerStatus: Int
    get() = status

  val printerPaperType: Int
    get() = paperType

  /**
   * False when the device refuses the bind; otherwise connects on the service thread.
   */
  fun initPrinterService(context: Context, callback: InitPrinterCallback): Boolean {
    if (!acceptsBind) return false
    connection = callback
    service.execute {
      bound = true
      callback.onConnected()
    }
    return true
  }

  fun regesiterPrinterStatusCallback(callback: INeoPrinterCallback) {
    statusCallbacks.add(callback)
  }

  fun getPrinterSerialNumber(callback: INeoPrinterCallback) {
    service.execute { callback.onReturnString(serialNumber) }
  }

  /**
   * Prints the bytes, answers with the print result (1 is success), then reports the printer's status
   * to every registered status callback.
   */
  fun sendRAWData(data: ByteArray, callback: INeoPrinterCallback) {
    service.execute {
      val result = printResult
      if (result == 1) synchronized(received) { received.write(data) }
      callback.onPrintResult(result, if (result == 1) "" else "print failed")
      statusCallbacks.forEach { it.onPrintResult(status, "") }
    }
  }

  companion object {
    private val instance = PrinterHelper()
    private val service = Executors.newSingleThreadExecutor()
    private val statusCallbacks = CopyOnWriteArrayList<INeoPrinterCallback>()
    private val received = ByteArrayOutputStream()
    @Volatile private var bound = false
    @Volatile private var connection: InitPrinterCallback? = null

    // What the device holds, set by the host.
    @Volatile var present = true
    @Volatile var acceptsBind = true
    @Volatile var status = 0
    @Volatile var paperType = 80
    @Volatile var serialNumber: String? = null
    @Volatile var sdkVersionName = "2.0.0"
    @Volatile var printResult = 1

    @JvmStatic
    fun getInstance(): PrinterHelper = instance

    /**
     * The printer interface, while bound to a device that has a printer.
     */
    @JvmStatic
    fun getNeoPrinterService(): Any? = if (bound && present) instance else null

    @JvmStatic
    fun getSDKVersionName(): String = sdkVersionName

    /**
     * The bytes printed so far, in order.
     */
    fun printed(): ByteArray = synchronized(received) { received.toByteArray() }

    /**
     * The service drops the bind, as when it dies; the SDK forgets its status callbacks.
     */
    fun disconnect() {
      bound = false
      statusCallbacks.clear()
      connection?.let { service.execute { it.onDisconnected() } }
      connection = null
    }
  }
}
