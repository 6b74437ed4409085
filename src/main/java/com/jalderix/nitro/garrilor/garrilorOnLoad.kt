/*
 * Loads the garrilor native library at most once after a success, logging the attempt and
 * rethrowing any load error to the caller.
 */
package com.jalderix.nitro.garrilor

import android.util.Log
import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import kotlin.jvm.JvmStatic

/**
 * A class for initializing the native garrilor C++ library through a static `initializeNative()` method.
 */
@DoNotStrip
class garrilorOnLoad {
  companion object {
    private const val TAG = "garrilorOnLoad"
    /**
     * Set only after loadLibrary returns, so a failed load leaves it false and a later call tries
     * again.
     */
    private var didLoad = false

    @DoNotStrip
    @Keep
    @JvmStatic
    fun initializeNative() {
      if (didLoad) return
      try {
        Log.i(TAG, "Loading garrilor C++ library...")
        System.loadLibrary("garrilor")
        Log.i(TAG, "Successfully loaded garrilor C++ library!")
        didLoad = true
      } catch (e: Error) {
        Log.e(TAG, "Failed to load garrilor C++ library! Is it properly installed and linked? Is the name correct? (see `CMakeLists.txt`, at `add_library(...)`)", e)
        // Rethrown after logging so the caller still sees that the library is unusable.
        throw e
      }
    }
  }
}
