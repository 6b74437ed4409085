/*
 * Connects a promise-based printer API to the iMin printer service on Android. Each async call
 * checks that the device qualifies, takes a mutex, binds the service if needed, and then queries
 * the printer or sends bytes to it. Status updates come from two sources: a printer callback
 * registered once per service binding, and a power broadcast receiver that stays registered while
 * at least one listener exists. Both sources pass through a power check, so dock-powered models
 * read as not connected while unplugged. One lock guards the listener map and both registration
 * flags, and a shared deferred tracks a bind still in progress.
 */
package com.jalderix.nitro.imin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import com.imin.printer.INeoPrinterCallback
import com.imin.printer.InitPrinterCallback
import com.imin.printer.PrinterHelper
import com.jalderix.nitro.NitroModules
import com.jalderix.nitro.core.ArrayBuffer
import com.jalderix.nitro.core.Promise
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

class HybridIminPrinter : HybridIminPrinterSpec() {
    private val context =
        NitroModules.applicationContext?.applicationContext
            ?: throw IllegalStateException("React Native application context is not available")
    /**
     * Serializes info, status and raw-send calls, so binding the service and running printer
     * commands never interleave; awaitPrinterService is only reached while this is held.
     */
    private val printerLock = Mutex()
    /**
     * Guards statusListeners, powerReceiverRegistered and statusCallbackRegistered, which are
     * touched from callers, broadcasts and service callbacks; serviceConnection is not guarded by
     * it.
     */
    private val statusListenerLock = Any()
    private val statusListeners = mutableMapOf<String, (IminPrinterStatusUpdate) -> Unit>()
    private var powerReceiverRegistered = false
    private var statusCallbackRegistered = false
    /**
     * Non-null while a bind has been started and not yet cleared; a later call awaits this instead
     * of binding a second time.
     */
    private var serviceConnection: CompletableDeferred<Unit>? = null

    /**
     * Registered at most once per binding; the print result code is forwarded as a status, and the
     * other events are ignored.
     */
    private val printerStatusCallback = object : INeoPrinterCallback() {
        override fun onPrintResult(code: Int, message: String?) {
            notifyStatusListeners(statusWithPowerState(code))
        }

        override fun onRaiseException(code: Int, message: String?) = Unit
        override fun onReturnString(value: String?) = Unit
        override fun onRunResult(isSuccess: Boolean) = Unit
    }

    /**
     * Requires API 32 (S_V2) or newer and a manufacturer string containing "imin" in any case;
     * every public method except removeStatusListener enforces this.
     */
    override fun isAvailable(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 &&
            Build.MANUFACTURER.contains("imin", ignoreCase = true)

    override fun getPrinterInfo(): Promise<IminPrinterInfo> = Promise.async {
        requireAvailable()
        printerLock.withLock {
            printerInfo()
        }
    }

    /**
     * The status is returned as a Double for the bridge, for example -1.0 when not connected.
     */
    override fun getStatus(): Promise<Double> = Promise.async {
        requireAvailable()
        printerLock.withLock {
            printerStatus().toDouble()
        }
    }

    override fun sendRaw(data: ArrayBuffer): Promise<Unit> {
        // The bytes from the current position to the limit are copied before the async block, so
        // the work inside it uses its own array.
        val buffer = data.getBuffer(true)
        val payload = ByteArray(buffer.remaining())
        buffer.get(payload)
        return Promise.async {
            requireAvailable()
            printerLock.withLock {
                // Only ready (0) and paper low (8) print; any other code, such as -1 for an
                // unplugged dock model, rejects with that number.
                when (val status = printerStatus()) {
                    STATUS_READY, STATUS_PAPER_LOW -> sendRawToService(payload)
                    else -> error("Printer is not ready (status $status)")
                }
            }
        }
    }

    /**
     * The first listener registers the power receiver. The returned random id is the only handle
     * for removal.
     */
    override fun addStatusListener(listener: (IminPrinterStatusUpdate) -> Unit): String {
        requireAvailable()
        val id = UUID.randomUUID().toString()
        synchronized(statusListenerLock) {
            if (!powerReceiverRegistered) {
                registerPowerReceiver()
                powerReceiverRegistered = true
            }
            statusListeners[id] = listener
        }
        return id
    }

    /**
     * An unknown id does nothing. The receiver is dropped when the last listener goes, and an
     * IllegalArgumentException from an already unregistered receiver is ignored.
     */
    override fun removeStatusListener(listenerId: String) {
        synchronized(statusListenerLock) {
            statusListeners.remove(listenerId)
            if (statusListeners.isEmpty() && powerReceiverRegistered) {
                try {
                    context.unregisterReceiver(powerReceiver)
                } catch (_: IllegalArgumentException) {
                }
                powerReceiverRegistered = false
            }
        }
    }

    private val powerReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiver: Context?, intent: Intent?) {
            when (intent?.action) {
                // On plug-in the status is queried again; on unplug, dock models report -1
                // directly without asking the printer.
                Intent.ACTION_POWER_CONNECTED -> notifyCurrentStatus()
                Intent.ACTION_POWER_DISCONNECTED -> {
                    if (usesDockPowerState()) {
                        notifyStatusListeners(STATUS_NOT_CONNECTED)
                    } else {
                        notifyCurrentStatus()
                    }
                }
            }
        }
    }

    private fun registerPowerReceiver() {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(powerReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            context.registerReceiver(powerReceiver, filter)
        }
    }

    /**
     * Fast path: if the service interface already exists, it only makes sure the status callback
     * is registered. Otherwise it starts or reuses a bind, whose deferred is resolved by
     * onConnected or onDisconnected, and waits up to 3 s.
     */
    private suspend fun awaitPrinterService(context: Context) {
        if (PrinterHelper.getNeoPrinterService() != null) {
            registerPrinterStatusCallback()
            return
        }

        val connection = serviceConnection ?: CompletableDeferred<Unit>().also { deferred ->
            serviceConnection = deferred
            val started = try {
                PrinterHelper.getInstance().initPrinterService(
                    context,
                    object : InitPrinterCallback {
                        override fun onConnected() {
                            // The deferred is completed first so the waiting call resumes. Errors
                            // after that are swallowed because this runs on a service callback
                            // with no caller to report to.
                            deferred.complete(Unit)
                            try {
                                registerPrinterStatusCallback()
                                notifyCurrentStatus()
                            } catch (_: Throwable) {
                            }
                        }

                        // Clearing the flag lets the next bind register the callback again.
                        // completeExceptionally has no effect if the deferred already completed,
                        // so a disconnect after a successful connect does not fail that earlier
                        // wait.
                        override fun onDisconnected() {
                            synchronized(statusListenerLock) {
                                statusCallbackRegistered = false
                            }
                            notifyStatusListeners(STATUS_NOT_CONNECTED)
                            deferred.completeExceptionally(
                                IllegalStateException(
                                    "The iMin printer service disconnected during initialization",
                                ),
                            )
                        }
                    },
                )
            } catch (throwable: Throwable) {
                // Clearing the shared deferred lets the next call try a fresh bind.
                serviceConnection = null
                deferred.completeExceptionally(throwable)
                throw throwable
            }
            // A rejected bind fails the deferred right away, so the await below throws without
            // waiting for the timeout.
            if (!started) {
                serviceConnection = null
                deferred.completeExceptionally(
                    IllegalStateException("The iMin printer service rejected the binding request"),
                )
            }
        }

        try {
            withTimeout(SERVICE_CONNECTION_TIMEOUT_MS) {
                connection.await()
            }
            // Connecting without a printer interface counts as a failure; the catch below then
            // clears the completed deferred.
            if (PrinterHelper.getNeoPrinterService() == null) {
                error("The iMin printer service connected without providing a printer interface")
            }
            registerPrinterStatusCallback()
            if (serviceConnection === connection) {
                serviceConnection = null
            }
        } catch (throwable: Throwable) {
            // A timeout on a bind that has not completed keeps the deferred, so the next call
            // keeps waiting on the same bind instead of starting another.
            if (connection.isCompleted && serviceConnection === connection) {
                serviceConnection = null
            }
            throw throwable
        }
    }

    private suspend fun printerInfo(): IminPrinterInfo =
        run {
            // Serial number and paper width fall back to null instead of failing the call.
            awaitPrinterService(context)
            IminPrinterInfo(
                Build.MODEL.trim(),
                PrinterHelper.getSDKVersionName(),
                "2.x (printer service)",
                printerSerialNumber(),
                printerPaperWidthMm(),
            )
        }

    private fun printerPaperWidthMm(): Double? =
        runCatching {
            // Paper types 58 and 80 map to millimetres; any other value or an exception gives
            // null.
            when (PrinterHelper.getInstance().printerPaperType) {
                PAPER_WIDTH_58_MM -> 58.0
                PAPER_WIDTH_80_MM -> 80.0
                else -> null
            }
        }.getOrNull()

    private suspend fun printerStatus(): Int {
        awaitPrinterService(context)
        return statusWithPowerState(PrinterHelper.getInstance().printerStatus)
    }

    private fun registerPrinterStatusCallback() {
        synchronized(statusListenerLock) {
            // The flag is set under the lock before the call, so concurrent callers skip a second
            // registration; it is reset if the call throws, so a later attempt can retry.
            if (statusCallbackRegistered) return
            statusCallbackRegistered = true
        }
        try {
            PrinterHelper.getInstance().regesiterPrinterStatusCallback(printerStatusCallback)
        } catch (throwable: Throwable) {
            synchronized(statusListenerLock) {
                statusCallbackRegistered = false
            }
            throw throwable
        }
    }

    private fun notifyCurrentStatus() {
        // A failed query becomes -1 instead of throwing, because this runs from broadcasts and
        // service callbacks.
        val status = runCatching {
            PrinterHelper.getInstance().printerStatus
        }.getOrDefault(STATUS_NOT_CONNECTED)
        notifyStatusListeners(statusWithPowerState(status))
    }

    // Dock-powered models report the printer as not connected while unplugged.
    private fun statusWithPowerState(status: Int): Int {
        if (usesDockPowerState()) {
            // Registering a null receiver returns the sticky battery intent. EXTRA_PLUGGED is 0 on
            // battery, so an I24T model that reports ready (0) while on battery is reported as -1.
            val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val plugged = batteryIntent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
            if (plugged == 0) return STATUS_NOT_CONNECTED
        }
        return status
    }

    private fun usesDockPowerState(): Boolean =
        Build.MODEL.startsWith(I24_MODEL_PREFIX, ignoreCase = true)

    private fun notifyStatusListeners(status: Int) {
        val update = IminPrinterStatusUpdate(status.toDouble())
        // Listeners run on a snapshot outside the lock, so a listener can add or remove listeners
        // safely. An exception in one listener is dropped so the others still run.
        val listeners = synchronized(statusListenerLock) { statusListeners.values.toList() }
        listeners.forEach { listener ->
            runCatching { listener(update) }
        }
    }

    private suspend fun printerSerialNumber(): String? {
        // The first of onReturnString, onRaiseException or onRunResult(false) settles the result,
        // and a blank string becomes null. Any error, or no answer within 3 s, yields null.
        val deferred = CompletableDeferred<String?>()
        PrinterHelper.getInstance().getPrinterSerialNumber(object : INeoPrinterCallback() {
            override fun onPrintResult(code: Int, message: String?) = Unit

            override fun onRaiseException(code: Int, message: String?) {
                deferred.completeExceptionally(
                    IllegalStateException("iMin printer query error $code: ${message.orEmpty()}"),
                )
            }

            override fun onReturnString(value: String?) {
                deferred.complete(value?.takeIf(String::isNotBlank))
            }

            override fun onRunResult(isSuccess: Boolean) {
                if (!isSuccess) {
                    deferred.completeExceptionally(
                        IllegalStateException("The iMin printer serial-number query failed"),
                    )
                }
            }
        })
        return runCatching {
            withTimeout(PRINTER_QUERY_TIMEOUT_MS) {
                deferred.await()
            }
        }.getOrElse { null }
    }

    private suspend fun sendRawToService(payload: ByteArray) {
        // Success is either print result code 1 or run result true, whichever comes first; any
        // error rejects. If neither arrives within 60 s, withTimeout throws and the promise
        // rejects.
        val deferred = CompletableDeferred<Unit>()
        PrinterHelper.getInstance().sendRAWData(payload, object : INeoPrinterCallback() {
            override fun onReturnString(value: String?) = Unit

            override fun onRaiseException(code: Int, message: String?) {
                deferred.completeExceptionally(
                    IllegalStateException("iMin print error $code: ${message.orEmpty()}"),
                )
            }

            override fun onPrintResult(code: Int, message: String?) {
                if (code == PRINT_RESULT_SUCCESS) {
                    deferred.complete(Unit)
                } else {
                    deferred.completeExceptionally(
                        IllegalStateException("iMin physical print error $code: ${message.orEmpty()}"),
                    )
                }
            }

            override fun onRunResult(isSuccess: Boolean) {
                if (isSuccess) {
                    deferred.complete(Unit)
                } else {
                    deferred.completeExceptionally(
                        IllegalStateException("The iMin print command failed"),
                    )
                }
            }
        })
        withTimeout(RAW_COMMAND_TIMEOUT_MS) {
            deferred.await()
        }
    }

    private companion object {
        const val SERVICE_CONNECTION_TIMEOUT_MS = 3_000L
        const val PRINTER_QUERY_TIMEOUT_MS = 3_000L
        const val RAW_COMMAND_TIMEOUT_MS = 60_000L
        const val PAPER_WIDTH_58_MM = 58
        const val PAPER_WIDTH_80_MM = 80
        const val PRINT_RESULT_SUCCESS = 1
        const val STATUS_NOT_CONNECTED = -1
        const val STATUS_READY = 0
        const val STATUS_PAPER_LOW = 8
        const val I24_MODEL_PREFIX = "I24T"
    }

    private fun requireAvailable() {
        // check throws IllegalStateException with this message, and the promise rejects with it.
        check(isAvailable()) { "This Android device does not provide an integrated iMin printer" }
    }
}
