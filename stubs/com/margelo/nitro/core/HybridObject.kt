// Stand-in for the Nitro core (not served, and its JSI half is native): a hybrid object's Kotlin half.
package com.margelo.nitro.core

import com.facebook.jni.HybridData

abstract class HybridObject {
  /** The native half; initHybrid is native, so it is never called on the JVM. */
  protected abstract class CxxPart(protected val javaPart: HybridObject) {
    abstract fun initHybrid(): HybridData
  }

  protected abstract fun createCxxPart(): CxxPart
}

/** Where hybrid objects are registered by name, and where the JS side creates them. */
object HybridObjectRegistry {
  private val constructors = HashMap<String, () -> HybridObject>()

  @Synchronized
  fun registerHybridObjectConstructor(name: String, constructor: () -> HybridObject) {
    constructors[name] = constructor
  }

  @Synchronized
  fun createHybridObject(name: String): HybridObject =
    constructors[name]?.invoke() ?: throw IllegalArgumentException("No HybridObject is registered as \"$name\"")
}
