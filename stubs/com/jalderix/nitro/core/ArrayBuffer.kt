// Stand-in for the Nitro bridge runtime's ArrayBuffer, the bytes of a JS ArrayBuffer; this one holds them
// on the JVM heap.
package com.jalderix.nitro.core

import java.nio.ByteBuffer

class ArrayBuffer private constructor(private val bytes: ByteArray) {
  /**
   * The bytes, from position 0; the heap buffer is never copied, whatever copyIfNeeded says.
   */
  fun getBuffer(copyIfNeeded: Boolean): ByteBuffer = ByteBuffer.wrap(bytes)

  fun toByteArray(): ByteArray = bytes.copyOf()

  companion object {
    fun copy(bytes: ByteArray): ArrayBuffer = ArrayBuffer(bytes.copyOf())
  }
}
