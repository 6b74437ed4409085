/*
 * Exposes Android device state (color scheme, screen size, insets, orientation, density, font
 * scale and text direction) to the runtime as one GarrilorRuntimeCurrent snapshot, and handles
 * theme selection and theme transitions. Construction builds a NativePlatformInsets helper that
 * calls back on inset changes, and a NativePlatformListener that is handed getters for the cached
 * and fresh snapshots, setters for the cache and theme name, and a reader for the adaptive flag,
 * so both share this class's state. Host resume and pause start and stop inset listening, and
 * onDestroy must be called to detach everything.
 */
package com.garrilor

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.DisplayMetrics
import android.util.LayoutDirection
import android.view.WindowManager
import androidx.core.text.TextUtilsCompat
import androidx.core.view.WindowCompat
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.jalderix.nitro.garrilor.AppearanceOverride
import com.jalderix.nitro.garrilor.ColorScheme
import com.jalderix.nitro.garrilor.Dimensions
import com.jalderix.nitro.garrilor.HybridNativePlatformSpec
import com.jalderix.nitro.garrilor.Insets
import com.jalderix.nitro.garrilor.Orientation
import com.jalderix.nitro.garrilor.RuntimeChangeSource
import com.jalderix.nitro.garrilor.StyleDependency
import com.jalderix.nitro.garrilor.ThemeConfig
import com.jalderix.nitro.garrilor.ThemeTransitionOrigin
import com.jalderix.nitro.garrilor.ThemeTransitionPreset
import com.jalderix.nitro.garrilor.GarrilorRuntimeCurrent
import java.util.Locale

class NativePlatformAndroid(private val reactContext: ReactApplicationContext) : HybridNativePlatformSpec(),
	LifecycleEventListener {

	private var _insets: NativePlatformInsets
	private var _listener: NativePlatformListener? = null
	/**
	 * Lowercase name of the active theme; init replaces this default with the current system
	 * scheme.
	 */
	private var currentThemeName = ColorScheme.LIGHT.toString().lowercase()
	/**
	 * True while the theme follows the system scheme; setTheme clears it for any registered name
	 * other than SYSTEM_THEME.
	 */
	private var prefersAdaptiveThemes = true
	/**
	 * Registered theme names, starting with the lowercase LIGHT and DARK names plus SYSTEM_THEME;
	 * setTheme rejects anything else until registerExtraThemes adds it.
	 */
	private var themeNames = mutableListOf(ColorScheme.LIGHT.toString().lowercase(), ColorScheme.DARK.toString().lowercase(), SYSTEM_THEME)
	/**
	 * Snapshot returned by getCurrent; filled at the end of init and replaceable by the listener
	 * through the setter passed below.
	 */
	private var _cachedRuntime: GarrilorRuntimeCurrent? = null

	init {
		enableEdgeToEdge()

		this.currentThemeName = this.colorScheme.name.lowercase()
		// Must be assigned before getCurrent runs below, because getLatest reads insets from it;
		// any change it reports now is ignored since _listener is still null.
		this._insets = NativePlatformInsets(this.reactContext) { this.onConfigChange() }
		this._listener = NativePlatformListener(
			this.reactContext,
			this::getLatest,
			this::getCurrent,
			{ this._cachedRuntime = it },
			{ this.currentThemeName = it },
			{ this.prefersAdaptiveThemes }
		)
		this._cachedRuntime = getCurrent()
		this.reactContext.addLifecycleEventListener(this)
	}

	/**
	 * Not a lifecycle override, so the owner has to call it to unregister this object, the
	 * listener and the inset listener.
	 */
	fun onDestroy() {
		this.reactContext.removeLifecycleEventListener(this)

		this._listener?.onDestroy()
		this._insets.stopInsetsListener()
	}

	/**
	 * getInitialInsets does nothing once it has succeeded, so only a resume before the first
	 * successful read fetches insets here.
	 */
	override fun onHostResume() {
		this.enableEdgeToEdge()
		this._insets.getInitialInsets()
		this._insets.startInsetsListener()
	}

	override fun onHostPause() {
		this._insets.stopInsetsListener()
	}

	override val memorySize: Long
		get() = 0

	/**
	 * Recomputes only when nothing is cached, so values stay stale until the cache is replaced.
	 */
	override fun getCurrent(): GarrilorRuntimeCurrent {
		_cachedRuntime?.let { return it }
		return getLatest().also { _cachedRuntime = it }
	}

	/**
	 * Reads every property fresh; the tenth argument scales 16 by font scale, so a font scale of
	 * 1.3 gives 20.8.
	 */
	fun getLatest(): GarrilorRuntimeCurrent {
		val hairlineWidth = getHairlineWidth(this.pixelRatio)

		return GarrilorRuntimeCurrent(
			this.colorScheme,
			this.prefersAdaptiveThemes,
			this.currentThemeName,
			this.screenDimensions,
			this.insets,
			this.orientation,
			this.pixelRatio,
			this.fontScale,
			this.prefersRtlDirection,
			16 * this.fontScale,
			hairlineWidth
		)
	}

	override val themeConfig: ThemeConfig
		get() = ThemeConfig(
			this.prefersAdaptiveThemes,
			this.currentThemeName,
			this.themeNames.toTypedArray()
		)

	/**
	 * Throws for unregistered names, and notifies with USER source even when the theme is
	 * unchanged.
	 */
	override fun setTheme(theme: String) {
		if (!this.themeNames.contains(theme)) throw Error("Garrilor: You're trying to setTheme to '$theme', but it was not registered.")

		// Choosing the system theme switches back to adaptive mode and takes the current system
		// scheme's name.
		if (theme == SYSTEM_THEME) {
			this.prefersAdaptiveThemes = true
			this.currentThemeName = this.colorScheme.name.lowercase()
		} else {
			this.prefersAdaptiveThemes = false
			this.currentThemeName = theme
		}

		this.onConfigChange(RuntimeChangeSource.USER)
	}

	/**
	 * Skips names already registered, so repeated calls add no duplicates.
	 */
	override fun registerExtraThemes(themes: Array<String>) {
		themes.forEach {
			if (!this.themeNames.contains(it)) {
				this.themeNames.add(it)
			}
		}
	}

	override fun addRuntimeChangeListener(listener: (Array<StyleDependency>, GarrilorRuntimeCurrent, RuntimeChangeSource) -> Unit) {
		this._listener?.addRuntimeChangeListener(listener)
	}

	override fun prepareTransition(type: ThemeTransitionPreset, targetTheme: String, origin: ThemeTransitionOrigin) {
		val activity = this.reactContext.currentActivity ?: return

		// SYSTEM_THEME resolves to the current system scheme, so no transition is prepared when
		// that already matches the active theme.
		val resolvedThemeName = if (targetTheme == SYSTEM_THEME) this.colorScheme.name.lowercase() else targetTheme
		if (currentThemeName == resolvedThemeName) return

		NativePlatformTransition.prepareTransition(activity, type, origin)
	}

	/**
	 * Returns silently when no activity is attached, without invoking preAnimationCallback.
	 */
	override fun animateTransition(appearance: AppearanceOverride, preAnimationCallback: () -> Unit) {
		val activity = this.reactContext.currentActivity ?: return
		NativePlatformTransition.animateTransition(activity, appearance, preAnimationCallback)
	}

	override fun cancelTransition() {
		val activity = this.reactContext.currentActivity ?: return
		NativePlatformTransition.cancelTransition(activity)
	}

	/**
	 * Notifies only for the active theme and only once a snapshot exists, passing the cached
	 * snapshot with a VARIABLES dependency.
	 */
	override fun onCSSVariablesChanged(forTheme: String) {
		val current = _cachedRuntime ?: return
		if (forTheme != currentThemeName) return

		this._listener?.notifyListeners(arrayOf(StyleDependency.VARIABLES), current, RuntimeChangeSource.USER)
	}

	private val insets: Insets
		get() = this._insets.insets

	/**
	 * Undefined night mode is treated as light.
	 */
	private val colorScheme: ColorScheme
		get() = when (this.reactContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
			Configuration.UI_MODE_NIGHT_YES -> ColorScheme.DARK
			Configuration.UI_MODE_NIGHT_NO -> ColorScheme.LIGHT
			else -> ColorScheme.LIGHT
		}

	private val fontScale: Double
		get() = this.reactContext.resources.configuration.fontScale.toDouble()

	private val pixelRatio: Double
		get() = this.reactContext.resources.displayMetrics.density.toDouble()

	/**
	 * Rounds 0.4 of the pixel ratio to whole pixels and converts back to dp: ratio 2.625 gives
	 * 1.05, rounded to 1, so 0.381; ratio 1 gives 0.4, rounded to 0, so the fallback is 1 / 1 = 1.
	 * kotlin.math.round rounds halves to even, so ratio 1.25 gives 0.5, rounded to 0, so 0.8.
	 */
	private fun getHairlineWidth(pixelRatio: Double): Double {
		val scaledDensity = 0.4 * pixelRatio
		val pixels = kotlin.math.round(scaledDensity)
		val density = pixels / pixelRatio
		return if (density == 0.0) {
			1 / pixelRatio
		} else {
			density
		}
	}

	private val orientation: Orientation
		get() = when (this.reactContext.resources.configuration.orientation) {
			Configuration.ORIENTATION_LANDSCAPE -> Orientation.LANDSCAPE
			Configuration.ORIENTATION_PORTRAIT -> Orientation.PORTRAIT
			else -> Orientation.PORTRAIT
		}

	/**
	 * Returns dp sizes: 1080 px wide at density 2.625 is about 411.4. Below API 30 it uses the
	 * default display's real metrics; from API 30 it uses the activity's current window bounds, or
	 * resource display metrics when there is no activity.
	 */
	private val screenDimensions: Dimensions
		get() {
			// API < 30
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
				@Suppress("DEPRECATION")
				val display = (reactContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
				val displayMetrics = DisplayMetrics()
				@Suppress("DEPRECATION")
				display.getRealMetrics(displayMetrics)

				val screenWidth = displayMetrics.widthPixels / displayMetrics.density
				val screenHeight = displayMetrics.heightPixels / displayMetrics.density

				return Dimensions(screenWidth.toDouble(), screenHeight.toDouble())
			}

			val metrics = reactContext.resources.displayMetrics

			val bounds =
				reactContext.currentActivity?.windowManager?.currentWindowMetrics?.bounds ?: return Dimensions(
					(metrics.widthPixels / metrics.density).toDouble(),
					(metrics.heightPixels / metrics.density).toDouble()
				)

			return Dimensions(
				(bounds.width() / metrics.density).toDouble(),
				(bounds.height() / metrics.density).toDouble()
			)
		}

	private val prefersRtlDirection: Boolean
		get() {
			// Reads the forced-RTL flag React Native stores in this shared preferences file;
			// either that flag or an RTL default locale makes the result true.
			val I18nUtil = reactContext.getSharedPreferences(
				"com.facebook.react.modules.i18nmanager.I18nUtil",
				Context.MODE_PRIVATE
			)

			val forceRTL = I18nUtil.getBoolean("RCTI18nUtil_forceRTL", false)
			val isRTL = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == LayoutDirection.RTL

			return forceRTL || isRTL
		}

	/**
	 * The insets helper uses the NATIVE default; setTheme passes USER.
	 */
	private fun onConfigChange(source: RuntimeChangeSource = RuntimeChangeSource.NATIVE) {
		this._listener?.onConfigChange(source)
	}

	/**
	 * Runs on the UI thread and does nothing when no activity is attached.
	 */
	private fun enableEdgeToEdge() {
		reactContext.currentActivity?.let { activity ->
			activity.runOnUiThread {
				WindowCompat.setDecorFitsSystemWindows(activity.window, false)
			}
		}
	}

	/**
	 * Cleanup lives in onDestroy instead.
	 */
	override fun onHostDestroy() {}

	companion object {
		const val SYSTEM_THEME = "system"
	}
}
