/*
 * Runs a bulk USB connection. open claims an interface that has a bulk OUT endpoint, then starts a
 * single-thread write executor and, when a bulk IN endpoint exists, a reader thread. The reader
 * fills a buffer and raises one READABLE event per drain by read; write sends the data in
 * packet-sized chunks and settles a Promise. Fields shared across threads are guarded by lock.
 * fail records the first error, emits ERROR and calls close. close joins the reader, drains the
 * writer, releases the device and then emits CLOSE with any recorded failure.
 */
package com.jalderix.nitro.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.os.SystemClock

import com.jalderix.nitro.core.ArrayBuffer
import com.jalderix.nitro.core.Promise

import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

class HybridUsbConnection : HybridUsbConnectionSpec() {
  private val lock = Object()
  private val received = ByteArrayOutputStream()
  private var device: UsbDeviceConnection? = null
  private var printer: PrinterInterface? = null
  private var writer: ExecutorService? = null
  private var reader: Thread? = null
  @Volatile private var listener: ((UsbConnectionEvent, NativeError?) -> Unit)? = null
  private var failure: NativeError? = null
  private var readableEmitted = false

  @Volatile private var closing = false
  @Volatile override var closed = false
    private set

  override fun open(deviceName: String, listener: (UsbConnectionEvent, NativeError?) -> Unit) {
    // closing is never reset, so an object that has been closed refuses to open again.
    check(device == null && !closing) { "The USB connection was already opened" }

    val manager = usbManager()
    val usb = manager.deviceList[deviceName] ?: error("USB device $deviceName is not attached")
    check(manager.hasPermission(usb)) { "The app has no permission for USB device $deviceName" }
    val target = checkNotNull(usb.findPrinterInterface()) {
      "USB device $deviceName has no bulk OUT endpoint"
    }
    val opened = checkNotNull(manager.openDevice(usb)) { "USB device $deviceName did not open" }
    // On a failed claim, the opened handle is closed before throwing so it is not left open.
    if (!opened.claimInterface(target.usbInterface, true)) {
      opened.close()
      error("The interface of USB device $deviceName is not available")
    }

    // Set before the reader thread starts so that the first READABLE event can reach it.
    this.listener = listener
    synchronized(lock) {
      device = opened
      printer = target
      writer = Executors.newSingleThreadExecutor()
      val input = target.input
      reader = input?.let { thread(name = "UsbConnection-read") { readLoop(opened, it) } }
    }
  }

  override fun read(): ArrayBuffer? = synchronized(lock) {
    // Cleared so that the next chunk the reader buffers raises a fresh READABLE event.
    readableEmitted = false
    if (received.size() == 0) return@synchronized null

    val bytes = received.toByteArray()
    received.reset()
    // Wakes a reader that is blocked because the buffer reached READ_CAPACITY.
    lock.notifyAll()
    ArrayBuffer.copy(bytes)
  }

  override fun write(data: ArrayBuffer): Promise<Unit> {
    val bytes = data.toByteArray()
    val promise = Promise<Unit>()
    val opened: UsbDeviceConnection?
    val target: UsbEndpoint?
    val executor: ExecutorService?
    synchronized(lock) {
      opened = device
      target = printer?.output
      executor = writer
      if (closing || opened == null || target == null || executor == null) {
        return Promise.rejected(IllegalStateException("The USB connection is closed"))
      }
      // Queued while holding lock, so close cannot shut the executor down between the check and
      // this call. The single thread runs writes in the order they were called.
      executor.execute {
        try {
          writeAll(opened, target, bytes, promise)
        } catch (cause: Exception) {
          promise.reject(cause)
          fail(NativeError("EIO", cause.message ?: "The USB write failed"))
        }
      }
    }
    return promise
  }

  override fun close() {
    synchronized(lock) {
      // Repeated calls return here; notifyAll wakes the reader from its capacity wait or poll
      // wait.
      if (closing) return
      closing = true
      lock.notifyAll()
      writer?.shutdown()
    }

    // The joins run on their own thread so close never blocks its caller. CLOSE is emitted only
    // after the device is released.
    thread(name = "UsbConnection-close") {
      reader?.join()
      writer?.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS)
      device?.let { opened ->
        printer?.let { opened.releaseInterface(it.usbInterface) }
        opened.close()
      }
      closed = true
      listener?.invoke(UsbConnectionEvent.CLOSE, failure)
      listener = null
    }
  }

  private fun readLoop(opened: UsbDeviceConnection, input: UsbEndpoint) {
    val chunk = ByteArray(input.maxPacketSize)
    while (true) {
      synchronized(lock) {
        // Provides backpressure. Each pass adds at most one packet, so the buffer can exceed 64
        // KiB by less than one packet.
        while (!closing && received.size() >= READ_CAPACITY) lock.wait()
      }
      if (closing) return

      val started = SystemClock.elapsedRealtime()
      val read = opened.bulkTransfer(input, chunk, chunk.size, READ_TIMEOUT_MS)
      // A negative result counts as a timeout once half the timeout has passed. With 200 ms, a -1
      // after 150 ms loops again, while a -1 after 30 ms fails the connection.
      if (read < 0 && !timedOut(started, READ_TIMEOUT_MS)) {
        fail(NativeError("EIO", "The USB read failed"))
        return
      }

      if (read == 0) {
        synchronized(lock) {
          if (!closing) lock.wait(READ_POLL_DELAY_MS)
        }
      }

      if (read > 0) {
        val emitReadable = synchronized(lock) {
          received.write(chunk, 0, read)
          // Only the first chunk after a drain raises READABLE; three chunks arriving before read
          // produce one event.
          val wasEmpty = !readableEmitted
          readableEmitted = true
          wasEmpty
        }
        if (emitReadable) listener?.invoke(UsbConnectionEvent.READABLE, null)
      }
    }
  }

  private fun writeAll(
    opened: UsbDeviceConnection,
    output: UsbEndpoint,
    bytes: ByteArray,
    promise: Promise<Unit>,
  ) {
    var offset = 0
    while (offset < bytes.size) {
      if (closing) {
        promise.reject(IllegalStateException("The USB connection is closed"))
        return
      }

      // Example: 100 bytes with a 64-byte packet are sent as 64 bytes, then 36.
      val length = minOf(output.maxPacketSize, bytes.size - offset)
      val started = SystemClock.elapsedRealtime()
      val written = opened.bulkTransfer(output, bytes, offset, length, WRITE_TIMEOUT_MS)
      // Timeouts retry from the same offset; partial writes advance by the count that was written.
      if (written < 0 && !timedOut(started, WRITE_TIMEOUT_MS)) {
        val failure = NativeError("EIO", "The USB write failed")
        promise.reject(IllegalStateException(failure.message))
        fail(failure)
        return
      }
      if (written > 0) offset += written
    }
    promise.resolve(Unit)
  }

  private fun fail(error: NativeError) {
    synchronized(lock) {
      // Only the first error is kept, and errors raised while closing are ignored.
      if (closing || failure != null) return

      failure = error
    }
    // ERROR comes first; the CLOSE event that close emits later carries the same error.
    listener?.invoke(UsbConnectionEvent.ERROR, error)
    close()
  }

  private companion object {
    private const val READ_CAPACITY = 64 * 1024
    private const val READ_TIMEOUT_MS = 200
    private const val READ_POLL_DELAY_MS = 20L
    private const val WRITE_TIMEOUT_MS = 500
  }
}

/**
 * Tries interfaces whose alternateSetting is 0, with printer-class interfaces first: sorting is
 * stable and puts true before false. Returns the first interface that has a bulk OUT endpoint; the
 * IN endpoint may be null.
 */
internal fun UsbDevice.findPrinterInterface(): PrinterInterface? {
  // Interfaces of the printer class are tried first
  val interfaces = (0 until interfaceCount).map { getInterface(it) }
    .filter { it.alternateSetting == 0 }
    .sortedByDescending { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }

  for (usbInterface in interfaces) {
    val endpoints = (0 until usbInterface.endpointCount).map { usbInterface.getEndpoint(it) }
    val bulkEndpoints = endpoints.filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
    val output = bulkEndpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: continue

    return PrinterInterface(
      usbInterface = usbInterface,
      output = output,
      input = bulkEndpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_IN },
    )
  }

  return null
}

/**
 * True once the elapsed time reaches half the timeout, using integer division: 200 gives 100 ms
 * and 500 gives 250 ms.
 */
internal fun timedOut(start: Long, timeout: Int): Boolean {
  return SystemClock.elapsedRealtime() - start >= timeout / 2
}
