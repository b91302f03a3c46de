// Stand-in for the Nitro core's Promise (not served): a JS promise as its Kotlin half sees it.
package com.margelo.nitro.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

class Promise<T> {
  private var outcome: Result<T>? = null
  private val listeners = ArrayList<(Result<T>) -> Unit>()

  /** Settles once; later calls change nothing. */
  @Synchronized
  private fun settle(result: Result<T>) {
    if (outcome != null) return
    outcome = result
    listeners.forEach { it(result) }
    listeners.clear()
  }

  /** What the JS side awaits: the listener gets the outcome once the promise is settled. */
  @Synchronized
  fun then(listener: (Result<T>) -> Unit) {
    outcome?.let(listener) ?: listeners.add(listener)
  }

  companion object {
    /** Runs the block and settles with what it returns or throws. */
    fun <T> async(block: suspend () -> T): Promise<T> = Promise<T>().also { promise ->
      block.startCoroutine(Continuation(EmptyCoroutineContext) { promise.settle(it) })
    }
  }
}
