/*
 * Checks that a font registered after a view was created reaches that view on the next main-looper
 * pass, not synchronously. It also checks that a later registration under the same family leaves
 * the applied font in place.
 */
package com.calroria

import android.graphics.Typeface
import android.os.Looper
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NanoIconFontsTest {
  @Test
  fun registeredFontReachesViewsCreatedBefore() {
    val app = RuntimeEnvironment.getApplication()
    // The family starts unresolved, so the view begins with its fallback typeface.
    assertNull(NanoIconFonts.resolve("NanoIcons", app.assets))
    val view = NanoIconView(app, "NanoIcons")
    val fallback = view.typeface

    val icons = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
    NanoIconFonts.register("NanoIcons", icons)
    // The view still has the fallback right after register, because the update waits for the main
    // looper to run.
    assertSame(fallback, view.typeface)
    shadowOf(Looper.getMainLooper()).idle()
    assertSame(icons, view.typeface)

    // Once applied, the font stays.
    NanoIconFonts.register("NanoIcons", Typeface.SERIF)
    shadowOf(Looper.getMainLooper()).idle()
    assertSame(icons, view.typeface)
  }
}
