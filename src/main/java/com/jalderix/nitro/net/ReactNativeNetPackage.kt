/*
 * React Native package whose only job is loading the ReactNativeNet native library when the class
 * initializes; it registers no classic modules, returning null for every name and an empty info
 * map.
 */
package com.jalderix.nitro.net

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfoProvider

import java.util.HashMap

class ReactNativeNetPackage : BaseReactPackage() {
  companion object {
    /**
     * Runs once, during class initialization and before any instance exists; a load Error is
     * rethrown, so it aborts initialization.
     */
    init {
      ReactNativeNetOnLoad.initializeNative()
    }
  }

  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return null
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    return ReactModuleInfoProvider { HashMap() }
  }
}
