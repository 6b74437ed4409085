package com.calroria

import android.content.res.AssetManager
import android.graphics.Typeface
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.common.assets.ReactFontManager
import java.util.Collections
import java.util.WeakHashMap

/**
 * Registry of nano icon font typefaces.
 *
 * Retries resolution for views that rendered before fonts were registered.
 */
object NanoIconFonts {
    // Weak views: entries drop out once a view is no longer referenced.
    private val liveViews = Collections.newSetFromMap(
        WeakHashMap<NanoIconView, Boolean>(),
    )

    /**
     * Attempt to resolve [family] in the given [assets] via ReactFontManager and return the
     * resolved Typeface, or null when only the system fallback for that name is available.
     */
    fun resolve(family: String, assets: AssetManager): Typeface? {
        val loaded = ReactFontManager.getInstance().getTypeface(family, Typeface.NORMAL, assets)
        val systemDefault = Typeface.create(family, Typeface.NORMAL)
        // A result equal to the system fallback for this name means the family is not registered,
        // so null is returned.
        return loaded.takeIf { it != systemDefault }
    }

    fun track(view: NanoIconView) {
        liveViews.add(view)
    }

    fun register(family: String, typeface: Typeface) {
        // Set before the retry so tracked views can find the new typeface.
        ReactFontManager.getInstance().setTypeface(family, Typeface.NORMAL, typeface)

        // Retry font resolution for tracked views on the UI thread.
        UiThreadUtil.runOnUiThread {
            // Iterates a copy because the weak set can change while views resolve.
            liveViews.toList().forEach { it.resolveFontIfMissing() }
        }
    }
}
