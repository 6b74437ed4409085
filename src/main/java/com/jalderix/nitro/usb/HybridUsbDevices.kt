/*
 * Implements USB discovery on top of the system UsbManager. Permission answers arrive as one-shot
 * broadcasts and become Promises. Attach, detach and permission events all run the registered
 * callbacks. Listener state sits in the companion object, so every instance shares one callback
 * map and at most one attach/detach receiver, guarded by locking on that map.
 */
package com.jalderix.nitro.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.NitroModules
import com.jalderix.nitro.core.Promise
import java.util.concurrent.atomic.AtomicInteger

@DoNotStrip
@Keep
class HybridUsbDevices : HybridUsbDevicesSpec() {
  override fun list(): Array<UsbDeviceInfo> {
    val manager = usbManager()
    return manager.deviceList.values.map { device ->
      val hasPermission = manager.hasPermission(device)

      UsbDeviceInfo(
        name = device.deviceName,
        vendorId = device.vendorId.toDouble(),
        productId = device.productId.toDouble(),
        manufacturerName = device.manufacturerName,
        productName = device.productName,
        serialNumber = if (hasPermission) runCatching { device.serialNumber }.getOrNull() else null,
        interfaceClasses = DoubleArray(device.interfaceCount) { index ->
          device.getInterface(index).interfaceClass.toDouble()
        },
        hasPermission = hasPermission,
      )
    }.toTypedArray()
  }

  override fun requestPermission(deviceName: String): Promise<Boolean> {
    val context = applicationContext()
    val manager = usbManager(context)
    val device = manager.deviceList[deviceName]
      ?: return Promise.rejected(IllegalStateException("USB device $deviceName is not attached"))

    if (manager.hasPermission(device)) {
      return Promise.resolved(true)
    }

    val promise = Promise<Boolean>()
    // Each request gets its own action from a counter, e.g. the third request listens for
    // <package>.USB_PERMISSION.3, so a receiver hears only its own answer.
    val action = "${context.packageName}.USB_PERMISSION.${requestIds.incrementAndGet()}"
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(receiverContext: Context, intent: Intent) {
        // Unregistering here makes the receiver one-shot; a missing grant extra counts as denied.
        receiverContext.unregisterReceiver(this)
        promise.resolve(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        notifyListeners()
      }
    }

    // Registered before the request is sent so the answer cannot arrive unheard.
    registerReceiver(context, receiver, IntentFilter(action))

    // From Android 12 a PendingIntent must declare mutability; it stays mutable so the system can
    // add the grant extra.
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      PendingIntent.FLAG_MUTABLE
    } else {
      0
    }
    val intent = Intent(action).setPackage(context.packageName)

    return try {
      manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags))
      promise
    } catch (error: RuntimeException) {
      context.unregisterReceiver(receiver)
      Promise.rejected(error)
    }
  }

  override fun addListener(listener: () -> Unit): Double {
    val id = listenerIds.incrementAndGet()
    synchronized(listeners) {
      // The first listener registers the shared attach/detach receiver; later listeners reuse it.
      if (deviceReceiver == null) {
        val receiver = object : BroadcastReceiver() {
          override fun onReceive(receiverContext: Context, intent: Intent) {
            notifyListeners()
          }
        }
        registerReceiver(
          applicationContext(),
          receiver,
          IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
          },
        )
        deviceReceiver = receiver
      }
      listeners[id] = listener
    }
    return id.toDouble()
  }

  override fun removeListener(id: Double) {
    synchronized(listeners) {
      // The Double id is truncated back to its Int key; an unknown id removes nothing.
      listeners.remove(id.toInt())
      // The receiver stays while any listener remains and is unregistered along with the last one.
      if (listeners.isNotEmpty()) return
      deviceReceiver?.let { applicationContext().unregisterReceiver(it) }
      deviceReceiver = null
    }
  }

  companion object {
    private val requestIds = AtomicInteger()
    private val listenerIds = AtomicInteger()
    private val listeners = mutableMapOf<Int, () -> Unit>()
    private var deviceReceiver: BroadcastReceiver? = null

    private fun notifyListeners() {
      // The map is copied under the lock and the callbacks run outside it, so a callback can add
      // or remove listeners without the map changing mid-iteration.
      val callbacks = synchronized(listeners) { listeners.values.toList() }
      callbacks.forEach { it() }
    }

    private fun registerReceiver(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
      // Android 13 requires an export flag on runtime receivers; NOT_EXPORTED blocks broadcasts
      // from other apps.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        @Suppress("DEPRECATION")
        context.registerReceiver(receiver, filter)
      }
    }
  }
}

fun applicationContext(): Context = checkNotNull(NitroModules.applicationContext?.applicationContext) {
  "The React Native context is not ready"
}

fun usbManager(context: Context = applicationContext()): UsbManager {
  return context.getSystemService(UsbManager::class.java)
    ?: throw IllegalStateException("This device does not support USB host mode")
}
