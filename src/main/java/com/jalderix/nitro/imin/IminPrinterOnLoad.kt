/*
 * Loads the native IminPrinter library, and didLoad records a successful load so that later calls
 * return at once.
 */
package com.jalderix.nitro.imin

import android.util.Log

import kotlin.jvm.JvmStatic

class IminPrinterOnLoad {
  companion object {
    private const val TAG = "IminPrinterOnLoad"
    private var didLoad = false
    @JvmStatic
    fun initializeNative() {
      if (didLoad) {
        // Already loaded
        return
      }
      try {
        Log.i(TAG, "Loading IminPrinter C++ library...")
        System.loadLibrary("IminPrinter")
        Log.i(TAG, "Successfully loaded IminPrinter C++ library!")
        didLoad = true
      } catch (e: Error) {
        Log.e(TAG, "Failed to load IminPrinter C++ library! Is it properly installed and linked? " +
                    "Is the name correct? (see `CMakeLists.txt`, at `add_library(...)`)", e)
        // A failed load leaves didLoad false and rethrows the error, so the next call tries to
        // load the library again.
        throw e
      }
    }
  }
}
