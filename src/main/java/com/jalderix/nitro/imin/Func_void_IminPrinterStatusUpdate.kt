package com.jalderix.nitro.imin

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * Represents the JS function `(update: IminPrinterStatusUpdate) => void`.
 */
fun interface Func_void_IminPrinterStatusUpdate: (IminPrinterStatusUpdate) -> Unit {
  /**
   * Kept under this name so native code can still call invoke after shrinking.
   */
  @DoNotStrip
  @Keep
  override operator fun invoke(update: IminPrinterStatusUpdate)
}
