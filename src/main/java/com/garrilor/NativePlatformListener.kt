/*
 * Keeps a list of runtime-change listeners and, on each configuration change of the app, compares
 * a fresh runtime snapshot with the cached one, collects the style dependencies that differ,
 * stores the fresh snapshot and notifies listeners only if something differed. The cached runtime,
 * the theme name and the adaptive preference are all read and written through the lambdas the
 * owner passes in, so the only state this class holds is the listener list and its registered
 * callbacks. Registration with the React context happens at construction, and onDestroy must be
 * called to undo it.
 */
package com.garrilor

import android.content.ComponentCallbacks
import android.content.res.Configuration
import com.facebook.react.bridge.ReactApplicationContext
import com.jalderix.nitro.garrilor.GarrilorRuntimeCurrent
import com.jalderix.nitro.garrilor.RuntimeChangeSource
import com.jalderix.nitro.garrilor.StyleDependency

/**
 * Tells runtime-change listeners which parts of the runtime changed. Configuration changes of the app
 * arrive as NATIVE changes.
 */
class NativePlatformListener(
	private val reactContext: ReactApplicationContext,
	private val getLatest: () -> GarrilorRuntimeCurrent,
	private val getCurrent: () -> GarrilorRuntimeCurrent,
	private val setCachedRuntime: (GarrilorRuntimeCurrent) -> Unit,
	private val setCurrentThemeName: (String) -> Unit,
	private val prefersAdaptiveThemes: () -> Boolean
) {
	private val listeners = mutableListOf<(Array<StyleDependency>, GarrilorRuntimeCurrent, RuntimeChangeSource) -> Unit>()

	private val configurationCallbacks = object : ComponentCallbacks {
		override fun onConfigurationChanged(newConfig: Configuration) {
			onConfigChange(RuntimeChangeSource.NATIVE)
		}

		override fun onLowMemory() {}
	}

	init {
		this.reactContext.registerComponentCallbacks(this.configurationCallbacks)
	}

	fun addRuntimeChangeListener(listener: (Array<StyleDependency>, GarrilorRuntimeCurrent, RuntimeChangeSource) -> Unit) {
		this.listeners.add(listener)
	}

	fun notifyListeners(dependencies: Array<StyleDependency>, runtime: GarrilorRuntimeCurrent, source: RuntimeChangeSource) {
		// The loop iterates over a copy, so a listener that adds a listener while being notified
		// does not change the list being walked.
		this.listeners.toList().forEach { it(dependencies, runtime, source) }
	}

	fun onConfigChange(source: RuntimeChangeSource) {
		// Reading the cached runtime first means the comparison is made against what listeners
		// last saw.
		val previous = this.getCurrent()
		var latest = this.getLatest()

		// An adaptive theme follows the new colour scheme.
		if (this.prefersAdaptiveThemes() && latest.colorScheme != previous.colorScheme) {
			this.setCurrentThemeName(latest.colorScheme.name.lowercase())
			// The snapshot is read again because changing the theme name changes currentThemeName.
			// For example, switching to night mode with adaptive themes on yields COLORSCHEME and
			// THEME in one notification.
			latest = this.getLatest()
		}

		val changed = mutableListOf<StyleDependency>()
		if (latest.colorScheme != previous.colorScheme) changed.add(StyleDependency.COLORSCHEME)
		if (latest.currentThemeName != previous.currentThemeName) changed.add(StyleDependency.THEME)
		if (latest.screen != previous.screen) changed.add(StyleDependency.DIMENSIONS)
		if (latest.orientation != previous.orientation) changed.add(StyleDependency.ORIENTATION)
		if (latest.insets != previous.insets) changed.add(StyleDependency.INSETS)
		if (latest.fontScale != previous.fontScale) changed.add(StyleDependency.FONTSCALE)
		if (latest.rtl != previous.rtl) changed.add(StyleDependency.RTL)
		if (latest.hasAdaptiveThemes != previous.hasAdaptiveThemes) changed.add(StyleDependency.ADAPTIVETHEMES)

		// The cache is replaced even when nothing differs, so the next comparison starts from this
		// snapshot.
		this.setCachedRuntime(latest)

		if (changed.isNotEmpty()) this.notifyListeners(changed.toTypedArray(), latest, source)
	}

	fun onDestroy() {
		this.reactContext.unregisterComponentCallbacks(this.configurationCallbacks)
		// After clearing, a later notifyListeners call reaches no one, even if it is called
		// directly.
		this.listeners.clear()
	}
}
