// Stand-in for SUNMI's printer library (not served by any registry): the callback through which the
// print service built into SUNMI terminals answers a command.
package com.sunmi.peripheral.printer

abstract class InnerResultCallback {
  abstract fun onRunResult(isSuccess: Boolean)
  abstract fun onReturnString(value: String?)
  abstract fun onRaiseException(code: Int, message: String?)
  abstract fun onPrintResult(code: Int, message: String?)
}
