/*
 * Exposes the device's built-in SUNMI printer as promise-based operations: discovery, connection
 * handles, raw byte writes, status reads and status-change listeners. Every printer call goes
 * through awaitService, which starts one shared bind through InnerPrinterManager and lets
 * concurrent callers wait on the same CompletableDeferred until printerCallback delivers the
 * service. All mutable binding and registration state is guarded by stateLock. withOperation,
 * disconnect and removeStatusListener each end in releaseServiceIfIdle, which unbinds once nothing
 * still needs the service. Writes are serialized by writeMutex, and awaitCommand turns each SDK
 * result callback into a suspending call.
 */
package com.jalderix.nitro.sunmiprinter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.RemoteException
import android.util.Log
import com.jalderix.nitro.NitroModules
import com.jalderix.nitro.core.ArrayBuffer
import com.jalderix.nitro.core.Promise
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HybridSunmiPrinter : HybridSunmiPrinterSpec() {
  /**
   * Resolved at construction, so creating the object throws if NitroModules has no application
   * context yet; the application-level context is used for both binding and receiver registration.
   */
  private val context: Context =
    NitroModules.applicationContext?.applicationContext
      ?: throw IllegalStateException("React Native application context is not available")
  internal val manager = InnerPrinterManager.getInstance()
  internal val stateLock = Any()
  /**
   * Held across the whole init-plus-raw-data sequence, so two writes cannot interleave their
   * commands on the printer.
   */
  private val writeMutex = Mutex()

  /**
   * Volatile lets awaitService read it without the lock on its fast path; writes still happen
   * under stateLock.
   */
  @Volatile
  private var service: SunmiPrinterService? = null

  /**
   * The single in-flight bind shared by all waiters; null when no bind is pending or once
   * onConnected has handed the service over.
   */
  private var binding: CompletableDeferred<SunmiPrinterService>? = null
  /**
   * True from the moment a bind is requested until it fails or is released; it stays true after
   * onConnected, which stops a second bindService call.
   */
  private var isBound = false
  private var activeOperations = 0
  private var statusReceiverRegistered = false
  /**
   * Ids handed out by connect; a non-empty set keeps the service bound, and assertConnected checks
   * membership here.
   */
  internal val connectionIds = mutableSetOf<String>()
  private val statusListeners = mutableMapOf<String, () -> Unit>()

  override fun discover(timeoutMs: Double): Promise<Array<SunmiPrinterInfo>> =
    Promise.async {
      // Any failure, including a timeout or an unavailable service, resolves to an empty array
      // instead of rejecting.
      try {
        withOperation {
          val printer = awaitService(timeoutMs)
          if (!manager.hasPrinter(printer)) emptyArray() else arrayOf(readInfo(printer))
        }
      } catch (_: Throwable) {
        emptyArray()
      }
    }

  override fun connect(timeoutMs: Double): Promise<SunmiPrinterConnectionInfo> =
    Promise.async {
      withOperation {
        val printer = awaitService(timeoutMs)
        if (!manager.hasPrinter(printer))
          throw IllegalStateException("This Android device has no SUNMI integrated printer")

        val info = readInfo(printer)
        // Each connect makes a fresh id, so two connects give two handles and the service stays
        // bound until both are disconnected.
        val connectionId = UUID.randomUUID().toString()
        synchronized(stateLock) {
          connectionIds.add(connectionId)
        }

        SunmiPrinterConnectionInfo(
          connectionId = connectionId,
          model = info.model,
          serialNumber = info.serialNumber,
          serviceVersion = info.serviceVersion,
          status = info.status,
          paperWidthMm = info.paperWidthMm,
        )
      }
    }

  override fun write(connectionId: String, data: ArrayBuffer): Promise<Unit> {
    // The bytes are copied into a ByteArray on the calling thread, before the async block runs.
    val buffer = data.getBuffer(true)
    val bytes = ByteArray(buffer.remaining())
    buffer.get(bytes)
    return Promise.async {
      // The mutex is taken outside withOperation, so a write still waiting for its turn is not
      // counted as an active operation.
      writeMutex.withLock {
        withOperation {
          assertConnected(connectionId)
          val printer = awaitService(DEFAULT_SERVICE_TIMEOUT_MS)
          // Init is sent before every payload and each step is awaited; a failed init rejects the
          // write without sending the data.
          awaitCommand { printer.printerInit(it) }
          awaitCommand { printer.sendRAWData(bytes, it) }
        }
      }
    }
  }

  override fun getStatus(connectionId: String): Promise<Double> =
    Promise.async {
      withOperation {
        assertConnected(connectionId)
        val printer = awaitService(DEFAULT_SERVICE_TIMEOUT_MS)
        readStatus(printer)
      }
    }

  override fun disconnect(connectionId: String): Promise<Unit> =
    Promise.async {
      synchronized(stateLock) {
        // Removing an unknown id is a no-op; the release check runs either way.
        connectionIds.remove(connectionId)
      }
      releaseServiceIfIdle()
    }

  override fun addStatusListener(listener: () -> Unit): String {
    val listenerId = UUID.randomUUID().toString()
    synchronized(stateLock) {
      // The receiver is registered only for the first listener; adding a listener does not bind
      // the service by itself.
      if (!statusReceiverRegistered) {
        registerStatusReceiver()
        statusReceiverRegistered = true
      }
      statusListeners[listenerId] = listener
    }
    return listenerId
  }

  override fun removeStatusListener(listenerId: String) {
    synchronized(stateLock) {
      statusListeners.remove(listenerId)
      if (statusListeners.isEmpty() && statusReceiverRegistered) {
        // Unregistering a receiver that is not registered raises IllegalArgumentException, which
        // is ignored here.
        try {
          context.unregisterReceiver(statusReceiver)
        } catch (_: IllegalArgumentException) {
        }
        statusReceiverRegistered = false
      }
    }
    // The removed listener may have been the last thing keeping a connected service bound.
    releaseServiceIfIdle()
  }

  private val statusReceiver =
    object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        // Listeners get no payload, so they must call getStatus to learn the new state.
        if (intent.action in PRINTER_STATUS_ACTIONS) notifyStatusListeners()
      }
    }

  private fun registerStatusReceiver() {
    val filter =
      IntentFilter().apply { PRINTER_STATUS_ACTIONS.forEach(::addAction) }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // The status broadcasts come from the SUNMI print service, another app.
      context.registerReceiver(statusReceiver, filter, Context.RECEIVER_EXPORTED)
    } else {
      @Suppress("DEPRECATION")
      context.registerReceiver(statusReceiver, filter)
    }
  }

  private fun notifyStatusListeners() {
    // Listeners are copied under the lock and called outside it, so a listener may add or remove
    // listeners; an exception from one is logged and the rest still run.
    val listeners = synchronized(stateLock) { statusListeners.values.toList() }
    listeners.forEach {
      try {
        it()
      } catch (error: Throwable) {
        Log.w("SunmiPrinter", "Could not notify printer status listener", error)
      }
    }
  }

  private val printerCallback =
    object : InnerPrinterCallback() {
      override fun onConnected(connectedService: SunmiPrinterService) {
        val pending =
          synchronized(stateLock) {
            // A late callback after release (isBound false) is dropped: the service is not stored
            // and no waiter completes.
            if (!isBound) return
            service = connectedService
            // Takes the pending deferred and clears binding in one step, so later callers use the
            // service fast path.
            binding.also { binding = null }
          }
        pending?.complete(connectedService)
        notifyStatusListeners()
      }

      override fun onDisconnected() {
        // Only service is cleared; isBound stays true, so the next awaitService creates a new
        // deferred without binding again and waits for another onConnected or its timeout.
        synchronized(stateLock) { service = null }
        notifyStatusListeners()
      }
    }

  internal suspend fun awaitService(timeoutMs: Double): SunmiPrinterService {
    service?.let { return it }

    val pending: CompletableDeferred<SunmiPrinterService>
    val shouldBind: Boolean
    synchronized(stateLock) {
      // Checked again under the lock because onConnected may have run since the unlocked read.
      service?.let { return it }
      val existing = binding
      // Only a caller finding neither a pending bind nor a bound state calls bindService; with
      // three concurrent callers, the first sets isBound and creates the deferred, the other two
      // await it.
      shouldBind = existing == null && !isBound
      if (shouldBind) isBound = true
      pending =
        existing
          ?: CompletableDeferred<SunmiPrinterService>().also {
            binding = it
          }
    }

    try {
      // A false result or a thrown error fails the shared deferred, rejecting every waiter at
      // once.
      if (shouldBind && !manager.bindService(context, printerCallback)) {
        failBinding(pending, IllegalStateException("SUNMI print service is unavailable"))
      }
    } catch (error: Throwable) {
      failBinding(pending, error)
    }

    // The timeout applies per caller; a waiter that times out leaves the deferred intact for the
    // others.
    return withTimeout(timeout(timeoutMs)) { pending.await() }
  }

  private fun failBinding(pending: CompletableDeferred<SunmiPrinterService>, error: Throwable) {
    var completeNow = false
    synchronized(stateLock) {
      // Identity check: if this deferred was already delivered or released, nothing is reset and
      // it is not failed.
      if (binding === pending) {
        binding = null
        isBound = false
        service = null
        completeNow = true
      }
    }
    if (completeNow) pending.completeExceptionally(error)
  }

  internal fun readInfo(printer: SunmiPrinterService): SunmiPrinterInfo {
    // Metadata errors become empty strings, but readStatus is not guarded, so its failure fails
    // readInfo.
    val model = readMetadata { printer.printerModal }
    val serialNumber = readMetadata { printer.printerSerialNo }
    val serviceVersion = readMetadata { printer.serviceVersion }
    val status = readStatus(printer)
    val paperWidthMm = readPaperWidthMm(printer)
    return SunmiPrinterInfo(model, serialNumber, serviceVersion, status, paperWidthMm)
  }

  internal fun readStatus(printer: SunmiPrinterService): Double {
    // The service's state code is passed through unchanged, only converted to Double for the spec.
    return printer.updatePrinterState().toDouble()
  }

  private fun readPaperWidthMm(printer: SunmiPrinterService): Double? {
    return try {
      // Code 0 gives 80 and 1 gives 58; any other code or any exception gives null.
      when (printer.printerPaper) {
        PAPER_WIDTH_58_CODE -> 58.0
        PAPER_WIDTH_80_CODE -> 80.0
        else -> null
      }
    } catch (_: Throwable) {
      null
    }
  }

  private inline fun readMetadata(getter: () -> String?): String {
    return try {
      // Null and RemoteException both become an empty string; other exceptions propagate.
      getter().orEmpty()
    } catch (_: RemoteException) {
      ""
    }
  }

  internal fun assertConnected(connectionId: String) {
    synchronized(stateLock) {
      if (!connectionIds.contains(connectionId)) {
        throw IllegalStateException("SUNMI printer connection is closed")
      }
    }
  }

  /**
   * Several callback methods can settle the result; the first to complete the deferred wins and
   * later completions are ignored, while onReturnString never settles it.
   */
  internal suspend fun awaitCommand(command: (InnerResultCallback) -> Unit) {
    val result = CompletableDeferred<Unit>()
    val callback =
      object : InnerResultCallback() {
        override fun onRunResult(isSuccess: Boolean) {
          if (isSuccess) {
            result.complete(Unit)
          } else {
            result.completeExceptionally(IllegalStateException("SUNMI print command failed"))
          }
        }

        override fun onReturnString(value: String?) = Unit

        override fun onRaiseException(code: Int, message: String?) {
          result.completeExceptionally(
            IllegalStateException("SUNMI print error $code: ${message.orEmpty()}")
          )
        }

        override fun onPrintResult(code: Int, message: String?) {
          // Only code 0 counts as a successful physical print.
          if (code == 0) {
            result.complete(Unit)
          } else {
            result.completeExceptionally(
              IllegalStateException("SUNMI physical print error $code: ${message.orEmpty()}")
            )
          }
        }
      }
    try {
      command(callback)
    } catch (error: RemoteException) {
      result.completeExceptionally(error)
    }
    // Bounded by PRINT_COMMAND_TIMEOUT_MS whatever timeout the caller passed to discover or
    // connect.
    withTimeout(PRINT_COMMAND_TIMEOUT_MS) { result.await() }
  }

  // Counts running operations so the service stays bound until all of them finish.
  private suspend fun <T> withOperation(block: suspend () -> T): T {
    // Counted before the block runs so a concurrent releaseServiceIfIdle cannot unbind
    // mid-operation.
    synchronized(stateLock) { activeOperations += 1 }
    return try {
      block()
    } finally {
      synchronized(stateLock) { activeOperations -= 1 }
      // Runs after success and failure alike, so a failed operation can still release the service.
      releaseServiceIfIdle()
    }
  }

  // Unbinds the print service once no operation, connection or listener needs it.
  private fun releaseServiceIfIdle() {
    var pending: CompletableDeferred<SunmiPrinterService>? = null
    synchronized(stateLock) {
      // Listeners keep the binding only while a service is connected: with a listener, no
      // connections and a bind that timed out, service is null and the bind is released; !isBound
      // means there is nothing to release.
      if (
        activeOperations != 0 ||
        connectionIds.isNotEmpty() ||
        (statusListeners.isNotEmpty() && service != null) ||
        !isBound
      ) {
        return
      }
      isBound = false
      service = null
      pending = binding
      binding = null
    }
    // Callers still waiting on the released bind are rejected instead of left to time out.
    pending?.completeExceptionally(IllegalStateException("SUNMI print service was released"))
    try {
      // Unbinding happens outside the lock and any error from it is ignored.
      manager.unBindService(context, printerCallback)
    } catch (_: Throwable) {
    }
  }

  private fun timeout(timeoutMs: Double): Long {
    // Fractions are truncated and the result clamped: 0, negatives and NaN give 1, 1500.7 gives
    // 1500, 250000 gives 60000.
    return timeoutMs.toLong().coerceIn(1L, MAX_SERVICE_TIMEOUT_MS)
  }

  private companion object {
    /**
     * Used by write and getStatus, which take no timeout from the caller.
     */
    const val DEFAULT_SERVICE_TIMEOUT_MS = 10_000.0
    const val MAX_SERVICE_TIMEOUT_MS = 60_000L
    const val PRINT_COMMAND_TIMEOUT_MS = 60_000L
    const val PAPER_WIDTH_80_CODE = 0
    const val PAPER_WIDTH_58_CODE = 1
    /**
     * Matched by exact string, both in the IntentFilter and in onReceive.
     */
    val PRINTER_STATUS_ACTIONS = setOf(
      "woyou.aidlservice.jiuv5.INIT_ACTION",
      "woyou.aidlservice.jiuv5.NORMAL_ACTION",
      "woyou.aidlservice.jiuv5.ERROR_ACTION",
      "woyou.aidlservice.jiuv5.OUT_OF_PAPER_ACTION",
      "woyou.aidlservice.jiuv5.OVER_HEATING_ACITON",
      "woyou.aidlservice.jiuv5.NORMAL_HEATING_ACITON",
      "woyou.aidlservice.jiuv5.COVER_OPEN_ACTION",
      "woyou.aidlservice.jiuv5.COVER_ERROR_ACTION",
      "woyou.aidlservice.jiuv5.KNIFE_ERROR_ACTION_1",
      "woyou.aidlservice.jiuv5.KNIFE_ERROR_ACTION_2",
      "woyou.aidlservice.jiuv5.FIRMWARE_UPDATING_ACITON",
      "woyou.aidlservice.jiuv5.FIRMWARE_FAILURE_ACITON",
      "woyou.aidlservice.jiuv5.PRINTER_NON_EXISTENT_ACITON",
      "woyou.aidlservice.jiuv5.BLACKLABEL_NON_EXISTENT_ACITON",
    )
  }
}
