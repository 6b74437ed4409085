package com.jalderix.nitro.usb

import android.content.Context
import android.hardware.usb.UsbManager
import com.jalderix.nitro.NitroModules

/**
 * Throws IllegalStateException until Nitro holds an application context.
 */
fun applicationContext(): Context = checkNotNull(NitroModules.applicationContext?.applicationContext) {
  "The React Native context is not ready"
}

/**
 * Throws when the system provides no UsbManager.
 */
fun usbManager(context: Context = applicationContext()): UsbManager {
  return context.getSystemService(UsbManager::class.java)
    ?: throw IllegalStateException("This device does not support USB host mode")
}
