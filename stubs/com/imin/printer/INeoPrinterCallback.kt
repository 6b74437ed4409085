// Stand-in for iMin's printer SDK (not served by any registry): the callback through which the print
// service built into iMin terminals answers a request.
package com.imin.printer

abstract class INeoPrinterCallback {
  abstract fun onRunResult(isSuccess: Boolean)
  abstract fun onReturnString(value: String?)
  abstract fun onRaiseException(code: Int, message: String?)
  abstract fun onPrintResult(code: Int, message: String?)
}
