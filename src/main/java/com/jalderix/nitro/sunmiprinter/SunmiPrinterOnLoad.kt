package com.jalderix.nitro.sunmiprinter

import android.util.Log
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
class SunmiPrinterOnLoad {
  companion object {
    private const val TAG = "SunmiPrinterOnLoad"
    private var didLoad = false

    /**
     * Loads the native C++ library for SunmiPrinter.
     *
     * If you see an `UnsatisfiedLinkError` here, make sure that the ProGuard or R8 minifying system
     * is not removing or stripping libraries, methods or classes from the APK.
     */
    @JvmStatic
    fun initializeNative() {
      // Once a load succeeds, later calls return here. A failed load leaves didLoad false, so the
      // next call tries loading again.
      if (didLoad) {
        return
      }
      try {
        Log.i(TAG, "Loading SunmiPrinter C++ library...")
        System.loadLibrary("SunmiPrinter")
        Log.i(TAG, "Successfully loaded SunmiPrinter C++ library!")
        didLoad = true
      } catch (e: Error) {
        Log.e(TAG, "Failed to load SunmiPrinter C++ library! Is it properly installed and linked? " +
              "Is the name correct? (see `CMakeLists.txt`, at `add_library(...)`)", e)
        // The Error is rethrown after logging so callers fail at once instead of going on without
        // the native library.
        throw e
      }
    }
  }
}
