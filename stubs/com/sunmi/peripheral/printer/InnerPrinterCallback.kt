// Stand-in for SUNMI's printer library (not served by any registry): told when the bind to the print
// service built into SUNMI terminals connects or drops.
package com.sunmi.peripheral.printer

abstract class InnerPrinterCallback {
  abstract fun onConnected(connectedService: SunmiPrinterService)
  abstract fun onDisconnected()
}
