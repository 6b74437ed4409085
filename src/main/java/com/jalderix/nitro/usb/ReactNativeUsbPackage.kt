/*
 * Registers no React modules and returns an empty module map; its one effect is that initialising
 * the class loads the native library through the companion's init block.
 */
package com.jalderix.nitro.usb

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfoProvider

class ReactNativeUsbPackage : BaseReactPackage() {
  companion object {
    init {
      ReactNativeUsbOnLoad.initializeNative()
    }
  }

  override fun getModule(
    name: String,
    reactContext: ReactApplicationContext
  ): NativeModule? {
    return null
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    return ReactModuleInfoProvider { HashMap() }
  }
}
