/*
 * Loads the ReactNativeUsb native library at most once per process and logs the outcome.
 */
package com.jalderix.nitro.usb

import android.util.Log

class ReactNativeUsbOnLoad {
  companion object {
    private const val TAG = "ReactNativeUsbOnLoad"
    /**
     * Set only after a successful load, so a failed load rethrows its Error and a later call tries
     * again.
     */
    private var didLoad = false
    @JvmStatic
    fun initializeNative() {
      if (didLoad) {
        // Already loaded
        return
      }
      try {
        Log.i(TAG, "Loading ReactNativeUsb C++ library...")
        System.loadLibrary("ReactNativeUsb")
        Log.i(TAG, "Successfully loaded ReactNativeUsb C++ library!")
        didLoad = true

      } catch (e: Error) {
        Log.e(TAG, "Failed to load ReactNativeUsb C++ library! Is it properly installed and linked? " +
              "Is the name correct? (see `CMakeLists.txt`, at `add_library(...)`)", e)
        throw e
      }
    }
  }
}
