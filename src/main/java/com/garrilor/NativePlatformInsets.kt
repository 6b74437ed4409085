/*
 * Tracks system window insets in raw pixels and reports them in dp. Initial insets are read once
 * from the content view's root insets; afterwards startInsetsListener installs an apply-insets
 * listener whose updates are debounced by 250 ms on the main looper before setInsets recomputes.
 * setInsets calls onConfigChange only when the computed values differ from those stored, and both
 * start and stop cancel any pending update.
 */
package com.garrilor

import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.jalderix.nitro.garrilor.Insets

class NativePlatformInsets(
	private val reactContext: ReactApplicationContext,
	private val onConfigChange: () -> Unit
) {
	/**
	 * Held in pixels; all zero until the first successful read.
	 */
	private var _insets: Insets = Insets(0.0, 0.0, 0.0, 0.0)
	/**
	 * Updated only while the keyboard is hidden, so an open keyboard keeps the last known value.
	 */
	private var _isNavigationBarVisible: Boolean = true
	/**
	 * Set only after a successful read; if activity, view or insets are missing it stays false so
	 * later calls retry.
	 */
	private var _didGetInsets = false

	private val _debounceHandler = Handler(Looper.getMainLooper())
	private var _debounceRunnable: Runnable? = null

	init {
		this.getInitialInsets()
	}

	/**
	 * Converts pixels to dp: a top of 84 px at density 2.625 becomes 32.
	 */
	val insets: Insets
		get() {
			val density = this.reactContext.resources.displayMetrics.density

			return Insets(
				this._insets.top / density,
				this._insets.bottom / density,
				this._insets.left / density,
				this._insets.right / density
			)
		}

	fun getInitialInsets() {
		if (this._didGetInsets) return
		val activity = reactContext.currentActivity ?: return
		val contentView = activity.findViewById<View>(android.R.id.content) ?: return
		val rootInsets = ViewCompat.getRootWindowInsets(contentView) ?: return
		val window = activity.window

		this.setInsets(rootInsets, window)
		this._didGetInsets = true
	}

	private fun setInsets(insets: WindowInsetsCompat, window: Window) {
		// From API 30 visibility comes from the insets; earlier it is visible unless
		// FLAG_FULLSCREEN is set.
		val isStatusBarVisible = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			insets.isVisible(WindowInsetsCompat.Type.statusBars())
		} else {
			val flags = window.attributes.flags
			flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != WindowManager.LayoutParams.FLAG_FULLSCREEN
		}

		if (!insets.isVisible(WindowInsetsCompat.Type.ime())) {
			this._isNavigationBarVisible = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				insets.isVisible(WindowInsetsCompat.Type.navigationBars())
			} else {
				@Suppress("DEPRECATION")
				window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION == 0
			}
		}

		// Uses the top of the visible display frame instead of a status bar inset, and 0 when the
		// bar is hidden.
		val topInset = when (isStatusBarVisible) {
			true -> {
				val frame = Rect()
				window.decorView.getWindowVisibleDisplayFrame(frame)
				frame.top
			}
			false -> 0
		}

		// Reported even when the bars are hidden, so the bottom is zeroed explicitly from the
		// stored navigation bar visibility.
		val systemInsets = insets.getInsetsIgnoringVisibility(
			WindowInsetsCompat.Type.navigationBars() or
				WindowInsetsCompat.Type.displayCutout()
		)

		val newInsets = Insets(
			topInset.toDouble(),
			if (this._isNavigationBarVisible) systemInsets.bottom.toDouble() else 0.0,
			systemInsets.left.toDouble(),
			systemInsets.right.toDouble()
		)

		// Equal insets return early so listeners are not notified without a change.
		if (newInsets == this._insets) {
			return
		}

		this._insets = newInsets

		this.onConfigChange()
	}

	fun startInsetsListener() {
		this._debounceRunnable?.let { _debounceHandler.removeCallbacks(it) }
		this._debounceRunnable = null

		val activity = reactContext.currentActivity ?: return
		val contentView = activity.findViewById<View>(android.R.id.content) ?: return

		// Each dispatch cancels the pending update and schedules a new one, so only the last
		// within 250 ms is applied; the insets are returned unconsumed.
		ViewCompat.setOnApplyWindowInsetsListener(contentView) { _, insets ->
			_debounceRunnable?.let { _debounceHandler.removeCallbacks(it) }

			val runnable = Runnable {
				this.setInsets(insets, activity.window)
			}

			_debounceRunnable = runnable
			_debounceHandler.postDelayed(runnable, 250)
			insets
		}
	}

	fun stopInsetsListener() {
		this._debounceRunnable?.let { _debounceHandler.removeCallbacks(it) }
		this._debounceRunnable = null

		val activity = reactContext.currentActivity ?: return
		val contentView = activity.findViewById<View>(android.R.id.content) ?: return
		// Clearing the listener stops further updates; the debounced update was already cancelled
		// above even if no activity is attached.
		ViewCompat.setOnApplyWindowInsetsListener(contentView, null)
	}
}
