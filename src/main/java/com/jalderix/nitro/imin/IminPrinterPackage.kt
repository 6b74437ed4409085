package com.jalderix.nitro.imin

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

import java.util.HashMap

/**
 * A React package that loads the native IminPrinter library when the class
 * is initialized; it provides no native modules itself.
 */
class IminPrinterPackage: BaseReactPackage() {
  companion object {
    /**
     * Runs once, on class initialization. A load failure surfaces from here.
     */
    init {
      IminPrinterOnLoad.initializeNative()
    }
  }

  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    // No module is provided for any name.
    return null
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    // Empty, matching getModule returning null for every name.
    return ReactModuleInfoProvider { HashMap<String, ReactModuleInfo>() }
  }
}
