// Stand-in for SUNMI's printer library (not served by any registry): binds to the print service built
// into SUNMI terminals. The host sets whether the device has a printer and accepts the bind, and can
// read whether the service is bound.
package com.sunmi.peripheral.printer

import android.content.Context

class InnerPrinterManager private constructor() {
  @Volatile var printerPresent = true
  @Volatile var acceptsBind = true
  @Volatile var service = SunmiPrinterService()
  @Volatile var bound = false
    private set

  fun hasPrinter(printer: SunmiPrinterService): Boolean = printerPresent

  /**
   * False when the device refuses the bind; otherwise connects on the service's thread.
   */
  fun bindService(context: Context, callback: InnerPrinterCallback): Boolean {
    if (!acceptsBind) return false
    bound = true
    val connected = service
    connected.thread.execute { callback.onConnected(connected) }
    return true
  }

  fun unBindService(context: Context, callback: InnerPrinterCallback) {
    bound = false
  }

  companion object {
    private val instance = InnerPrinterManager()

    @JvmStatic
    fun getInstance(): InnerPrinterManager = instance
  }
}
