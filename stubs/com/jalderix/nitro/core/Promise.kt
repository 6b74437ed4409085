// Stand-in for the Nitro bridge runtime's Promise, which hands a native result to JS. It settles once;
// await() is the host's way to wait for the outcome in place of JS.
package com.jalderix.nitro.core

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class Promise<T> {
  private val outcome = CompletableDeferred<T>()

  fun resolve(value: T) {
    outcome.complete(value)
  }

  fun reject(error: Throwable) {
    outcome.completeExceptionally(error)
  }

  /**
   * Blocks until the promise settles: returns the value or throws the rejection.
   */
  fun await(): T = runBlocking { outcome.await() }

  companion object {
    fun <T> async(block: suspend () -> T): Promise<T> {
      val promise = Promise<T>()
      CoroutineScope(Dispatchers.Default).launch {
        try {
          promise.resolve(block())
        } catch (error: Throwable) {
          promise.reject(error)
        }
      }
      return promise
    }

    fun <T> resolved(value: T): Promise<T> = Promise<T>().apply { resolve(value) }

    fun <T> rejected(error: Throwable): Promise<T> = Promise<T>().apply { reject(error) }
  }
}
