// Stand-in for the Nitro bridge runtime's HybridObject, the base of every Hybrid class. The real one ties
// the object to its C++ part through HybridData; this one calls no native code (a HybridData cannot be
// constructed on the JVM), so createCxxPart is left for the bridge and never called here.
package com.jalderix.nitro.core

import com.facebook.jni.HybridData

abstract class HybridObject {
  open val memorySize: Long
    get() = 0

  protected abstract fun createCxxPart(): CxxPart

  abstract class CxxPart(javaPart: HybridObject) {
    protected abstract fun initHybrid(): HybridData
  }
}
