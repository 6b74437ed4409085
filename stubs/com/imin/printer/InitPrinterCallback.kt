// Stand-in for iMin's printer SDK (not served by any registry): told when the bind to the print service
// built into iMin terminals connects or drops.
package com.imin.printer

interface InitPrinterCallback {
  fun onConnected()
  fun onDisconnected()
}
