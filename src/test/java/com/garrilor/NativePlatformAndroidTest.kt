/*
 * Drives NativePlatformAndroid through its module under Robolectric: device snapshots, theme
 * selection, configuration and inset changes, CSS variable changes, and the snapshot-based theme
 * transitions. Every test starts the runtime through start, which adds a listener that records
 * each change into changes, so assertions read what listeners saw. Timing-dependent tests advance
 * the main looper with idle one millisecond at a time. The overlapping-transition test pauses the
 * choreographer and runs calls on their own thread through fromJs. BlurRecordingRenderNode stands
 * in for RenderNode's render-effect setter, so blur tests can tell whether a blur is currently
 * set.
 */
package com.garrilor

import android.app.Activity
import android.content.Context
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.facebook.react.bridge.BridgeReactContext
import com.jalderix.nitro.garrilor.AppearanceOverride
import com.jalderix.nitro.garrilor.ColorScheme
import com.jalderix.nitro.garrilor.Dimensions
import com.jalderix.nitro.garrilor.GarrilorRuntimeCurrent
import com.jalderix.nitro.garrilor.Orientation
import com.jalderix.nitro.garrilor.RuntimeChangeSource
import com.jalderix.nitro.garrilor.StyleDependency
import com.jalderix.nitro.garrilor.ThemeTransitionOrigin
import com.jalderix.nitro.garrilor.ThemeTransitionPreset
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowRenderNodeQ

/** Records the blur that the transitions set on the decor view's render node; nothing else sets one. */
@Implements(RenderNode::class)
class BlurRecordingRenderNode : ShadowRenderNodeQ() {
  @Implementation
  fun setRenderEffect(effect: RenderEffect?): Boolean {
    // A null effect clears the flag, so the flag reflects the last call only.
    blurred = effect != null
    return true
  }

  companion object {
    /**
     * This is a companion field, so every render node instance shares it.
     */
    var blurred = false
  }
}

@RunWith(RobolectricTestRunner::class)
class NativePlatformAndroidTest {
  private val app = RuntimeEnvironment.getApplication()
  private val context = BridgeReactContext(app)
  /**
   * Each entry holds the changed dependencies, the runtime passed to listeners, and the change
   * source.
   */
  private val changes = mutableListOf<Triple<List<StyleDependency>, GarrilorRuntimeCurrent, RuntimeChangeSource>>()

  /** Starts the theme runtime as the app does: the package's module, with or without a resumed activity. */
  private fun start(activity: Activity? = null): Pair<GarrilorModule, NativePlatformAndroid> {
    // Resuming first gives the platform a current activity when it is built. The screen size and
    // transition tests depend on this.
    activity?.let { context.onHostResume(it) }
    val module = GarrilorPackage().getModule("Garrilor", context) as GarrilorModule
    module.platform.addRuntimeChangeListener { dependencies, runtime, source -> changes.add(Triple(dependencies.toList(), runtime, source)) }
    return module to module.platform
  }

  private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

  private fun configurationChanges(qualifiers: String) {
    RuntimeEnvironment.setQualifiers(qualifiers)
    // Calling the application's onConfigurationChanged delivers the new configuration to its
    // registered ComponentCallbacks, which is how NativePlatformListener hears it.
    app.onConfigurationChanged(app.resources.configuration)
  }

  // A millisecond at a time, so that a paused choreographer's frames come on time.
  private fun idle(ms: Long) = repeat(ms.toInt()) { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1)) }

  @Test
  @Config(qualifiers = "w700dp-h400dp-land-xhdpi")
  fun snapshotDescribesTheDevice() {
    // Sets the force-RTL flag in the preferences that React's i18n utility reads, so the snapshot
    // reports rtl.
    app.getSharedPreferences("com.facebook.react.modules.i18nmanager.I18nUtil", Context.MODE_PRIVATE)
      .edit().putBoolean("RCTI18nUtil_forceRTL", true).commit()
    RuntimeEnvironment.setFontScale(1.5f)
    val (_, platform) = start()

    val runtime = platform.getLatest()
    assertEquals(ColorScheme.LIGHT, runtime.colorScheme)
    assertEquals("light", runtime.currentThemeName)
    assertTrue(runtime.hasAdaptiveThemes)
    assertEquals(Dimensions(700.0, 400.0), runtime.screen)
    assertEquals(Orientation.LANDSCAPE, runtime.orientation)
    // xhdpi gives a pixel ratio of 2. The rem of 24 equals 16 times the font scale of 1.5.
    assertEquals(2.0, runtime.pixelRatio, 0.0)
    assertEquals(1.5, runtime.fontScale, 0.0)
    assertEquals(24.0, runtime.rem, 0.0)
    assertTrue(runtime.rtl)
    // 0.4 dp at ratio 2 is 0.8 px, rounded to 1 px: 0.5 dp.
    assertEquals(0.5, runtime.hairlineWidth, 0.0)
    // Before any change, the cached runtime equals a fresh snapshot.
    assertEquals(runtime, platform.getCurrent())
  }

  @Test
  @Config(qualifiers = "night-mdpi")
  fun snapshotFollowsNightModeAndFallsBackToOnePixelHairline() {
    val (_, platform) = start()

    val runtime = platform.getCurrent()
    assertEquals(ColorScheme.DARK, runtime.colorScheme)
    assertEquals("dark", runtime.currentThemeName)
    assertFalse(runtime.rtl)
    // 0.4 px rounds to none, so the hairline is one pixel.
    assertEquals(1.0, runtime.hairlineWidth, 0.0)
  }

  @Test
  fun screenIsTheActivityWindowWhenThereIsOne() {
    val activity = activity()
    val (_, platform) = start(activity)

    val bounds = activity.windowManager.currentWindowMetrics.bounds
    val density = app.resources.displayMetrics.density
    // The expected screen is the activity window's bounds in pixels divided by the density, giving
    // dp.
    assertEquals(Dimensions((bounds.width() / density).toDouble(), (bounds.height() / density).toDouble()), platform.getLatest().screen)
  }

  @Test
  fun themesAreSetAndRegistered() {
    val (_, platform) = start()
    // Duplicates and built-in names are dropped. Extra names keep their first-seen order after
    // light, dark and system.
    platform.registerExtraThemes(arrayOf("ocean", "light", "forest", "ocean"))
    assertArrayEquals(arrayOf("light", "dark", "system", "ocean", "forest"), platform.themeConfig.themeNames)

    platform.setTheme("ocean")
    assertFalse(platform.themeConfig.prefersAdaptiveThemes)
    assertEquals("ocean", platform.getCurrent().currentThemeName)
    // Leaving the adaptive default for a named theme changes both the theme and the adaptive flag,
    // so both dependencies arrive in a single notification.
    assertEquals(listOf(StyleDependency.THEME, StyleDependency.ADAPTIVETHEMES), changes.single().first)
    assertEquals(RuntimeChangeSource.USER, changes.single().third)

    // An unknown name throws an Error that quotes the name and leaves the current theme unchanged.
    val error = assertThrows(Error::class.java) { platform.setTheme("desert") }
    assertTrue(error.message!!.contains("'desert'"))
    assertEquals("ocean", platform.themeConfig.currentThemeName)

    // "system" turns adaptive themes back on and follows night mode.
    RuntimeEnvironment.setQualifiers("+night")
    platform.setTheme("system")
    assertTrue(platform.themeConfig.prefersAdaptiveThemes)
    assertEquals("dark", platform.themeConfig.currentThemeName)
    assertEquals(RuntimeChangeSource.USER, changes.last().third)
  }

  @Test
  fun configurationChangesReachListenersUntilTheModuleIsInvalidated() {
    val (module, platform) = start()

    configurationChanges("+night")
    val (dependencies, runtime, source) = changes.single()
    // Adaptive themes are on by default, so night mode changes both the colour scheme and the
    // theme.
    assertEquals(listOf(StyleDependency.COLORSCHEME, StyleDependency.THEME), dependencies)
    assertEquals("dark", runtime.currentThemeName)
    assertEquals(RuntimeChangeSource.NATIVE, source)
    assertEquals(runtime, platform.getCurrent())

    // Without adaptive themes the theme stays.
    platform.setTheme("light")
    changes.clear()
    configurationChanges("+land-notnight")
    // The colour scheme returns to light while dimensions and orientation change. THEME is absent
    // because setTheme("light") turned adaptive themes off.
    assertEquals(listOf(StyleDependency.COLORSCHEME, StyleDependency.DIMENSIONS, StyleDependency.ORIENTATION), changes.single().first)
    assertEquals("light", changes.single().second.currentThemeName)

    // Nothing changed, nothing is told.
    changes.clear()
    configurationChanges("+land")
    // Applying the same qualifiers again leaves the snapshot equal to the cached one, so listeners
    // are not called.
    assertTrue(changes.isEmpty())

    module.invalidate()
    configurationChanges("+night")
    // After invalidate, no listener hears the night-mode change.
    assertTrue(changes.isEmpty())
  }

  @Test
  fun cssVariablesOfTheActiveThemeOnly() {
    val (_, platform) = start()

    platform.onCSSVariablesChanged("dark")
    // Variables of a theme that is not active cause no notification, while those of the active
    // light theme arrive as VARIABLES from USER.
    assertTrue(changes.isEmpty())
    platform.onCSSVariablesChanged("light")
    assertEquals(listOf(StyleDependency.VARIABLES), changes.single().first)
    assertEquals(RuntimeChangeSource.USER, changes.single().third)
  }

  @Test
  fun insetsAreDebouncedAndOnlyRealChangesAreReported() {
    val activity = activity()
    assertTrue(activity.window.decorFitsSystemWindows())
    val (_, platform) = start(activity)
    // Edge-to-edge on start and resume; listening starts on resume.
    assertFalse(activity.window.decorFitsSystemWindows())
    context.onHostResume(activity)

    val content = activity.requireViewById<View>(android.R.id.content)
    val bars = androidx.core.graphics.Insets.of(0, 0, 0, 48)
    val insets = WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.navigationBars(), bars)
      .setInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars(), bars)
      .setVisible(WindowInsetsCompat.Type.navigationBars(), true)
      .build()
    ViewCompat.dispatchApplyWindowInsets(content, insets)
    idle(200)
    ViewCompat.dispatchApplyWindowInsets(content, insets)
    idle(200)
    // Two dispatches 200 ms apart are followed by nothing for 200 ms, and then a single change
    // appears by 300 ms. The second dispatch restarted the wait, which lies between 200 and 300
    // ms.
    assertTrue(changes.isEmpty())
    idle(100)
    assertEquals(listOf(StyleDependency.INSETS), changes.single().first)
    // The bottom inset of 48 is reported as given.
    assertEquals(48.0, platform.getCurrent().insets.bottom, 0.0)

    // The same insets again change nothing.
    ViewCompat.dispatchApplyWindowInsets(content, insets)
    idle(300)
    assertEquals(1, changes.size)

    // Paused, the listener is gone.
    context.onHostPause()
    // Empty insets would differ from the stored ones, so the count staying at one shows that
    // pausing detached the listener.
    ViewCompat.dispatchApplyWindowInsets(content, WindowInsetsCompat.Builder().build())
    idle(300)
    assertEquals(1, changes.size)
  }

  /**
   * The transition overlay is found on the decor view by its tag.
   */
  private fun overlay(activity: Activity) = (activity.window.decorView as ViewGroup).findViewWithTag<View>("GARRILOR_OVERLAY")

  @Test
  fun everyPresetAnimatesTheSnapshotAway() {
    val activity = activity()
    val (_, platform) = start(activity)

    ThemeTransitionPreset.values().forEach { preset ->
      val target = if (platform.themeConfig.currentThemeName == "dark") "light" else "dark"
      platform.prepareTransition(preset, target, ThemeTransitionOrigin(10.0, 20.0))
      assertTrue(preset.name, overlay(activity) is RevealOverlay)

      var called = false
      platform.animateTransition(AppearanceOverride.DARK) {
        called = true
        platform.setTheme(target)
      }
      // The default night mode follows the override as soon as animateTransition returns, before
      // any frame runs.
      assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
      idle(1500)
      // Within 1.5 s, every preset has run its callback and removed the overlay.
      assertTrue(preset.name, called)
      assertNull(preset.name, overlay(activity))
    }
  }

  @Test
  fun transitionsThatAreNotNeededOrNotFollowed() {
    val activity = activity()
    val (_, platform) = start(activity)

    // "system" resolves to the light theme that is already shown.
    platform.prepareTransition(ThemeTransitionPreset.FADE, "system", ThemeTransitionOrigin(0.0, 0.0))
    // No overlay is added when the target resolves to the theme already shown.
    assertNull(overlay(activity))

    platform.prepareTransition(ThemeTransitionPreset.FADE, "dark", ThemeTransitionOrigin(0.0, 0.0))
    assertNotNull(overlay(activity))
    platform.cancelTransition()
    assertNull(overlay(activity))

    // Without animateTransition the snapshot goes after 20 frames (333 ms at 60 Hz).
    platform.prepareTransition(ThemeTransitionPreset.FADE, "dark", ThemeTransitionOrigin(0.0, 0.0))
    idle(300)
    // The overlay is still present at 300 ms and gone by 350 ms, which brackets the 333 ms.
    assertNotNull(overlay(activity))
    idle(50)
    assertNull(overlay(activity))
  }

  /** Calls [call] on a thread of its own, as JS does, while the main looper runs what it posts. */
  private fun fromJs(call: () -> Unit): Throwable? {
    var error: Throwable? = null
    // The error is caught on the thread and returned, because an exception thrown there would not
    // fail the test.
    val thread = Thread { try { call() } catch (e: Throwable) { error = e } }.apply { start() }
    // What it posts waits for the next frame, as on a device.
    while (thread.isAlive) {
      // Alternating one millisecond of the main looper with a short join lets work the thread
      // posts to the main thread run while the thread waits for it.
      idle(1)
      thread.join(5)
    }
    // A final idle drains anything the thread posted just before it ended.
    shadowOf(android.os.Looper.getMainLooper()).idle()
    return error
  }

  @Test
  @Config(shadows = [BlurRecordingRenderNode::class])
  fun cancelledAndOverlappingTransitionsStopAndLeaveNothingBehind() {
    // Frames follow the clock, so animations take their real time.
    ShadowChoreographer.setPaused(true)
    val activity = activity()
    val (_, platform) = start(activity)
    // Builds the callback for animateTransition that applies the named theme.
    val themed = { name: String -> { platform.setTheme(name) } }

    // A snapshot taken while the previous fade still runs is animated away in its turn.
    fromJs { platform.prepareTransition(ThemeTransitionPreset.FADE, "dark", ThemeTransitionOrigin(0.0, 0.0)) }
    fromJs { platform.animateTransition(AppearanceOverride.DARK, themed("dark")) }
    // The second prepare comes 400 ms into the first fade, and its animate comes 200 ms after
    // that. One second later the light theme is current and no overlay remains.
    idle(400)
    fromJs { platform.prepareTransition(ThemeTransitionPreset.FADE, "light", ThemeTransitionOrigin(0.0, 0.0)) }
    idle(200)
    fromJs { platform.animateTransition(AppearanceOverride.LIGHT, themed("light")) }
    idle(1000)
    assertEquals("light", platform.getCurrent().currentThemeName)
    assertNull(overlay(activity))

    // A cancelled blur stops where it is: no snapshot, no blur, and no later step blurs again.
    fromJs { platform.prepareTransition(ThemeTransitionPreset.BLURLEFTTORIGHT, "dark", ThemeTransitionOrigin(0.0, 0.0)) }
    fromJs { platform.animateTransition(AppearanceOverride.DARK, themed("dark")) }
    idle(100)
    // 100 ms into BLURLEFTTORIGHT, the decor view is blurred.
    assertTrue(BlurRecordingRenderNode.blurred)
    fromJs { platform.cancelTransition() }
    // Checked every 50 ms for a second, so that a step scheduled before the cancel cannot reapply
    // the overlay or the blur.
    repeat(20) {
      assertNull(overlay(activity))
      assertFalse(BlurRecordingRenderNode.blurred)
      idle(50)
    }
    // The same in the wait between BLUR's blur-in, which ends by removing the snapshot, and its unblur.
    fromJs { platform.prepareTransition(ThemeTransitionPreset.BLUR, "light", ThemeTransitionOrigin(0.0, 0.0)) }
    fromJs { platform.animateTransition(AppearanceOverride.LIGHT, themed("light")) }
    // Stepping one millisecond at a time stops as soon as the snapshot goes, so the cancel lands
    // before the unblur.
    while (overlay(activity) != null) idle(1)
    fromJs { platform.cancelTransition() }
    repeat(10) {
      assertFalse(BlurRecordingRenderNode.blurred)
      idle(50)
    }

    // A new snapshot prepared from JS during a blur is taken, and the blur stops.
    fromJs { platform.prepareTransition(ThemeTransitionPreset.BLUR, "dark", ThemeTransitionOrigin(0.0, 0.0)) }
    fromJs { platform.animateTransition(AppearanceOverride.DARK, themed("dark")) }
    idle(60)
    // fromJs returns null, which means preparing over a running blur throws nothing.
    assertNull(fromJs { platform.prepareTransition(ThemeTransitionPreset.FADE, "light", ThemeTransitionOrigin(0.0, 0.0)) })
    assertNotNull(overlay(activity))
    assertFalse(BlurRecordingRenderNode.blurred)
    fromJs { platform.animateTransition(AppearanceOverride.LIGHT, themed("light")) }
    idle(1000)
    assertNull(overlay(activity))
    assertFalse(BlurRecordingRenderNode.blurred)

    // A newer snapshot, or a cancel, in the frame between animateTransition and its blur: the old blur never starts.
    fromJs { platform.prepareTransition(ThemeTransitionPreset.BLUR, "dark", ThemeTransitionOrigin(0.0, 0.0)) }
    fromJs { platform.animateTransition(AppearanceOverride.DARK, themed("dark")) }
    // This prepare comes before the earlier blur's first frame, so the overlay found at 100 ms is
    // this newer snapshot.
    fromJs { platform.prepareTransition(ThemeTransitionPreset.BLUR, "dark", ThemeTransitionOrigin(0.0, 0.0)) }
    idle(100)
    assertNotNull(overlay(activity))
    assertFalse(BlurRecordingRenderNode.blurred)
    fromJs { platform.animateTransition(AppearanceOverride.DARK, themed("dark")) }
    // This cancel comes immediately after animateTransition, before any frame.
    fromJs { platform.cancelTransition() }
    repeat(10) {
      assertFalse(BlurRecordingRenderNode.blurred)
      idle(50)
    }
  }
}
