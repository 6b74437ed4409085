package com.calroria

import android.content.Context
import android.widget.TextView

/**
 * Shows an icon glyph in its icon font family, once that family resolves; until then the fallback
 * typeface stays.
 */
class NanoIconView(context: Context, private val family: String) : TextView(context) {
    private var hasFont = false

    init {
        NanoIconFonts.track(this)
        resolveFontIfMissing()
    }

    fun resolveFontIfMissing() {
        if (hasFont) return
        NanoIconFonts.resolve(family, context.assets)?.let {
            typeface = it
            hasFont = true
        }
    }
}
