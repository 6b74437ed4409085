/*
 * Takes a snapshot of the activity window, lays it over the decor view as an overlay with the
 * highest elevation, and, once the night mode has changed, animates that overlay away with a fade,
 * a clip wipe, a circle or band reveal, or a blur. prepareTransition has to run first. It stores
 * the preset, the origin in decor-view pixels and a weak reference to the decor view in shared
 * fields, and posts a cleanup that removes the snapshot if no animation follows. animateTransition
 * reads that state, applies the appearance, and a frame later starts an animator chain whose final
 * step removes the overlay. cancelTransition and any new prepareTransition cancel the pending
 * cleanup and any blur step before they touch the overlay.
 */
package com.garrilor

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.RectEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import com.jalderix.nitro.garrilor.AppearanceOverride
import com.jalderix.nitro.garrilor.ThemeTransitionOrigin
import com.jalderix.nitro.garrilor.ThemeTransitionPreset
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.hypot
import kotlin.math.max

/**
 * The transition state lives in singleton fields, so only one snapshot overlay is tracked at a
 * time, whichever activity it belongs to.
 */
object NativePlatformTransition {
    private const val OVERLAY_TAG = "GARRILOR_OVERLAY"
    /**
     * Number of display frames the snapshot may wait for animateTransition before the cleanup
     * removes it.
     */
    private const val CLEANUP_FRAMES = 20

    /**
     * Looper that receives PixelCopy results. copyWindow blocks its calling thread on a latch, so
     * the result has to arrive on another thread. The thread is started on first use and is never
     * quit.
     */
    private val pixelCopyThread by lazy {
        HandlerThread("GarrilorPixelCopy").apply { start() }
    }

    /**
     * Held weakly, so a finished activity's decor view can still be collected when no cleanup ever
     * runs.
     */
    @Volatile
    private var overlayParent: WeakReference<ViewGroup>? = null

    @Volatile
    private var currentTransition: ThemeTransitionPreset = ThemeTransitionPreset.NONE
    /**
     * Touch origin in decor-view pixels; null means the overlay's centre is used.
     */
    @Volatile
    private var currentOrigin: PointF? = null
    @Volatile
    private var cleanupRunnable: Runnable? = null
    /**
     * Posts to the main looper, so the timed cleanup removes views on the UI thread.
     */
    private val cleanupHandler = Handler(Looper.getMainLooper())

    /**
     * Captures a snapshot of the current UI state, replacing any existing one,
     * and adds it as an overlay to the decor view.
     */
    @Throws(InterruptedException::class)
    fun prepareTransition(activity: Activity, type: ThemeTransitionPreset, origin: ThemeTransitionOrigin?) {

        // Cancel any pending cleanup timer first, and any running blur on the UI thread, so they
        // cannot remove or alter the overlay this call is about to add.
        cleanupRunnable?.let { cleanupHandler.removeCallbacks(it) }
        cleanupRunnable = null

        currentTransition = type

        // On the main thread the snapshot is taken inline. Other callers hand the same steps to
        // the UI thread below and wait for them to finish.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            val decorView = activity.window.decorView as? ViewGroup ?: return
            cancelBlur(decorView)
            // Converts the origin from dp relative to the content view into decor-view pixels
            // before the overlay exists.
            currentOrigin = toDecorViewPoint(activity, origin)

            // Removes any earlier snapshot, so at most one view carries the overlay tag.
            decorView.findViewWithTag<View>(OVERLAY_TAG)?.let { decorView.removeView(it) }

            // createBitmap throws if the decor view has not been laid out yet and its width or
            // height is still zero.
            val bitmap = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
            // copyWindow reads the window's rendered pixels. When it is below API 26, refuses the
            // window, fails or times out, the view tree is drawn into the bitmap instead.
            if (!copyWindow(activity, bitmap)) {
                decorView.draw(Canvas(bitmap))
            }

            val overlay = RevealOverlay(activity, bitmap)
            overlay.tag = OVERLAY_TAG
            overlay.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            overlay.elevation = Float.MAX_VALUE
            decorView.addView(overlay)

            // Records the parent, so later calls on any thread can find the overlay without
            // holding the activity.
            overlayParent = decorView.weak()

            // If animateTransition does not arrive within the delay, this runnable removes the
            // overlay and resets the shared state.
            val cleanup = Runnable { cleanupOrphanedSnapshot() }
            cleanupRunnable = cleanup
            cleanupHandler.postDelayed(cleanup, getCleanupDelayMs(activity))
            return
        }

        // Off the main thread the caller blocks for at most two seconds. The result of await is
        // ignored, so on a timeout the method returns while the UI work may still be pending.
        val latch = CountDownLatch(1)
        activity.runOnUiThread {
            try {
                val decorView = activity.window.decorView as? ViewGroup ?: return@runOnUiThread
                cancelBlur(decorView)
                currentOrigin = toDecorViewPoint(activity, origin)

                decorView.findViewWithTag<View>(OVERLAY_TAG)?.let { decorView.removeView(it) }

                val bitmap = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
                if (!copyWindow(activity, bitmap)) {
                    decorView.draw(Canvas(bitmap))
                }

                val overlay = RevealOverlay(activity, bitmap)
                overlay.tag = OVERLAY_TAG
                overlay.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                overlay.elevation = Float.MAX_VALUE
                decorView.addView(overlay)

                overlayParent = decorView.weak()

                val cleanup = Runnable { cleanupOrphanedSnapshot() }
                cleanupRunnable = cleanup
                cleanupHandler.postDelayed(cleanup, getCleanupDelayMs(activity))
            } finally {
                latch.countDown()
            }
        }
        latch.await(2, TimeUnit.SECONDS)
    }

    // Time span of CLEANUP_FRAMES frames at the display's refresh rate.
    private fun getCleanupDelayMs(activity: Activity): Long {
        val refreshRate = activity.windowManager.defaultDisplay.refreshRate
        // Example: at 60 Hz a frame is 16.67 ms, times 20 gives 333 ms; at 120 Hz the delay is 166
        // ms.
        val frameDelayMs = 1000f / refreshRate
        val cleanupDelay = frameDelayMs * CLEANUP_FRAMES
        return cleanupDelay.toLong()
    }

    /**
     * Blocks the calling thread for up to one second while pixelCopyThread delivers the result.
     * The countDown and await on the latch make the write to result visible to this thread.
     */
    private fun copyWindow(activity: Activity, bitmap: Bitmap): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val latch = CountDownLatch(1)
        var result = PixelCopy.ERROR_UNKNOWN
        try {
            PixelCopy.request(
                activity.window,
                bitmap,
                { copyResult ->
                    result = copyResult
                    latch.countDown()
                },
                Handler(pixelCopyThread.looper),
            )
        } catch (_: IllegalArgumentException) {
            return false
        }
        // False on a timeout or on any result code other than SUCCESS.
        return latch.await(1, TimeUnit.SECONDS) && result == PixelCopy.SUCCESS
    }

    /**
     * Example: with density 3, origin (100, 40) becomes (300, 120); if the content view sits at
     * (0, 84) in the window, the result is (300, 204). If there is no content view, the offset
     * stays zero.
     */
    private fun toDecorViewPoint(activity: Activity, origin: ThemeTransitionOrigin?): PointF? {
        origin ?: return null
        val density = activity.resources.displayMetrics.density
        var x = origin.x.toFloat() * density
        var y = origin.y.toFloat() * density

        val location = intArrayOf(0, 0)
        activity.findViewById<View>(android.R.id.content)?.getLocationInWindow(location)
        x += location[0]
        y += location[1]

        return PointF(x, y)
    }

    /**
     * A null origin gives the centre. Otherwise each coordinate is clamped into the overlay, so x
     * = -50 on a width of 1080 becomes 0, and y = 2500 on a height of 1920 becomes 1920.
     */
    private fun resolveOrigin(overlay: View, origin: PointF?): PointF {
        if (origin == null) return PointF(overlay.width / 2f, overlay.height / 2f)
        return PointF(
            origin.x.coerceIn(0f, overlay.width.toFloat()),
            origin.y.coerceIn(0f, overlay.height.toFloat()),
        )
    }

    /**
     * The timer is cancelled on the calling thread; the overlay itself is removed on the UI
     * thread.
     */
    fun cancelTransition(activity: Activity) {
        cleanupRunnable?.let { cleanupHandler.removeCallbacks(it) }
        cleanupRunnable = null

        activity.runOnUiThread {
            cleanupOrphanedSnapshot()
        }
    }

    /**
     * Reached from the cleanup timer and from cancelTransition. Without a recorded parent it only
     * resets the fields to the idle state.
     */
    private fun cleanupOrphanedSnapshot() {
        val parent = overlayParent?.get()
        cancelBlur(parent)

        parent?.findViewWithTag<View>(OVERLAY_TAG)?.let { parent.removeView(it) }
        overlayParent = null
        currentTransition = ThemeTransitionPreset.NONE
        currentOrigin = null
        cleanupRunnable = null
    }

    /**
     * Applies the new appearance and animates the snapshot overlay away.
     */
    fun animateTransition(
        activity: Activity,
        appearance: AppearanceOverride,
        preAnimationCallback: () -> Unit
    ) {
        // Stops the pending cleanup, so it cannot remove the overlay in the middle of the
        // animation.
        cleanupRunnable?.let { cleanupHandler.removeCallbacks(it) }
        cleanupRunnable = null

        // Read on the caller's thread before posting, so this animation keeps the preset and
        // origin that were current at the call.
        val transition = currentTransition
        val origin = currentOrigin

        activity.runOnUiThread {
            // Without a recorded parent there is nothing to animate: the appearance is applied and
            // the callback runs at once.
            val decorView = overlayParent?.get() ?: run {
                overrideAppearance(appearance)
                preAnimationCallback()
                return@runOnUiThread
            }
            val overlay = decorView.findViewWithTag<View>(OVERLAY_TAG) as? RevealOverlay
            // The new appearance is applied while the snapshot still covers the window, so the
            // restyled views appear beneath it.
            overrideAppearance(appearance)

            val updateScene = {
                val mainHandler = Handler(Looper.getMainLooper())
                if (overlay == null) {
                    overlayParent = null
                    // 16 ms is about one frame at 60 Hz; the callback runs a frame after the
                    // appearance change.
                    mainHandler.postDelayed({ preAnimationCallback() }, 16L)
                } else if (transition == ThemeTransitionPreset.NONE) {
                    // With no animation the snapshot is removed now, and the callback follows a
                    // frame later.
                    mainHandler.postDelayed({ preAnimationCallback() }, 16L)
                    decorView.removeView(overlay)
                    overlayParent = null
                } else {
                    mainHandler.postDelayed({
                        preAnimationCallback()
                        // A prepareTransition or cancelTransition in this frame has already removed the snapshot.
                        if (overlay.parent == null) return@postDelayed

                        // The size is read when the animation starts. The two rects have zero
                        // width at the left and right edges and serve as clipBounds targets.
                        val width = overlay.width
                        val height = overlay.height
                        val rectLeftEdge = Rect(0, 0, 0, height)
                        val rectRightEdge = Rect(width, 0, width, height)
                        val originPoint = resolveOrigin(overlay, origin)

                        when (transition) {
                            // This branch is not reached, because NONE is handled before the post.
                            ThemeTransitionPreset.NONE -> {}

                            ThemeTransitionPreset.FADE -> {
                                overlay.animate()
                                    .alpha(0f)
                                    .setDuration(500)
                                    .withEndAction { removeOverlay(overlay, decorView) }
                                    .start()
                            }

                            // Shrinks the clip from the full overlay to its left edge, so the new
                            // look shows from the right edge towards the left.
                            ThemeTransitionPreset.SLIDERIGHTTOLEFT -> {
                                animateReveal(overlay, decorView) { onEnd ->
                                    clipWipe(overlay, rectLeftEdge, 500L, onEnd)
                                }
                            }

                            ThemeTransitionPreset.SLIDELEFTTORIGHT -> {
                                animateReveal(overlay, decorView) { onEnd ->
                                    clipWipe(overlay, rectRightEdge, 500L, onEnd)
                                }
                            }

                            // The corner and centre presets pass fixed circle centres in overlay
                            // pixels, while the FROMORIGIN presets use the clamped originPoint.
                            ThemeTransitionPreset.CIRCLETOPRIGHT -> {
                                animateReveal(overlay, decorView) { onEnd ->
                                    circleReveal(overlay, width.toFloat(), 0f, 500L, onEnd)
                                }
                            }

                            ThemeTransitionPreset.CIRCLETOPLEFT -> {
                                animateReveal(overlay, decorView) { onEnd ->
                                    circleReveal(overlay, 0f, 0f, 500L, onEnd)
                                }
                            }

                            ThemeTransitionPreset.CIRCLEBOTTOMRIGHT -> {
                                animateReveal(overlay, decorView) { onEnd ->
                                    circleReveal(overlay, width.toFloat(), height.toFloat(), 500L, onEnd)
                                }
                            }

                            ThemeTransitionPreset.CIRCLEBOTTOMLEFT -> {
                                animateReveal(overlay, decorView) { onEnd ->
                                    circleReveal(overlay, 0f, height.toFloat(), 500L, onEnd)
                                }
                            }

                            ThemeTransitionPreset.CIRCLECENTER -> {
                                animateReveal(overlay, decorView) { onEnd ->
                                    circleReveal(overlay, width / 2f, height / 2f, 500L, onEnd)
                                }
                            }

                            ThemeTransitionPreset.BLUR -> {
                                animateBlurInOut(overlay, decorView)
                            }

                            // The blur wipes use 300 ms wipes, shorter than the 500 ms reveals,
                            // because blur steps run before and after them.
                            ThemeTransitionPreset.BLURRIGHTTOLEFT -> {
                                animateBlurWipe(overlay, decorView) { onEnd ->
                                    clipWipe(overlay, rectLeftEdge, 300L, onEnd)
                                }
                            }

                            ThemeTransitionPreset.BLURLEFTTORIGHT -> {
                                animateBlurWipe(overlay, decorView) { onEnd ->
                                    clipWipe(overlay, rectRightEdge, 300L, onEnd)
                                }
                            }

                            ThemeTransitionPreset.CIRCLEFROMORIGIN -> {
                                animateReveal(overlay, decorView) { onEnd ->
                                    circleReveal(overlay, originPoint.x, originPoint.y, 500L, onEnd)
                                }
                            }

                            ThemeTransitionPreset.SLIDEFROMORIGIN -> {
                                animateReveal(overlay, decorView) { onEnd ->
                                    bandReveal(overlay, originPoint.x, 500L, onEnd)
                                }
                            }

                            ThemeTransitionPreset.BLURFROMORIGIN -> {
                                animateBlurWipe(overlay, decorView) { onEnd ->
                                    bandReveal(overlay, originPoint.x, 300L, onEnd)
                                }
                            }
                        }
                    }, 16L)
                }
            }

            updateScene()
        }
    }

    /**
     * Only the overlay is removed here. Any RenderEffect on decorView is left in place, and
     * overlayParent stays while it holds a newer snapshot.
     */
    private fun removeOverlay(overlay: View, decorView: ViewGroup) {
        // Removes only this overlay. A newer snapshot keeps overlayParent set.
        decorView.removeView(overlay)
        if (decorView.findViewWithTag<View>(OVERLAY_TAG) == null) overlayParent = null
    }

    private fun clipWipe(
        overlay: View,
        endRect: Rect,
        duration: Long,
        onEnd: () -> Unit
    ): ValueAnimator {
        // Animates the clipBounds property through setClipBounds, interpolating each edge with
        // RectEvaluator from the full overlay to endRect. The animator is returned unstarted, and
        // the caller starts it.
        val animator = ObjectAnimator.ofObject(
            overlay,
            "clipBounds",
            RectEvaluator(),
            Rect(0, 0, overlay.width, overlay.height),
            endRect,
        )
        animator.duration = duration
        animator.addListener(onEndListener(onEnd))
        return animator
    }

    private fun circleReveal(
        overlay: RevealOverlay,
        centerX: Float,
        centerY: Float,
        duration: Long,
        onEnd: () -> Unit
    ): ValueAnimator {
        // The radius reaches the farthest corner. Example: on 1080×1920 with the centre at (1080,
        // 0), hypot(1080, 1920) gives about 2203.
        val maxRadius = hypot(
            max(centerX, overlay.width - centerX).toDouble(),
            max(centerY, overlay.height - centerY).toDouble(),
        ).toFloat()
        overlay.setRevealCenterX(centerX)
        overlay.setRevealCenterY(centerY)
        return floatAnimator(maxRadius, duration, onEnd) { value ->
            overlay.setRevealRadius(value)
        }
    }

    private fun bandReveal(
        overlay: RevealOverlay,
        centerX: Float,
        duration: Long,
        onEnd: () -> Unit
    ): ValueAnimator {
        // The half-width reaches the farther side: a centre of 300 on a width of 1080 gives 780.
        val maxHalfWidth = max(centerX, overlay.width - centerX)
        overlay.setBandCenterX(centerX)
        return floatAnimator(maxHalfWidth, duration, onEnd) { value ->
            overlay.setBandHalfWidth(value)
        }
    }

    private fun floatAnimator(
        to: Float,
        duration: Long,
        onEnd: () -> Unit,
        onUpdate: (Float) -> Unit
    ): ValueAnimator {
        // Runs from 0 to the given value with the default interpolator and passes each frame's
        // value to onUpdate.
        return ValueAnimator.ofFloat(0f, to).apply {
            this.duration = duration
            addUpdateListener { onUpdate(it.animatedValue as Float) }
            addListener(onEndListener(onEnd))
        }
    }

    private fun onEndListener(onEnd: () -> Unit): AnimatorListenerAdapter {
        return object : AnimatorListenerAdapter() {
            /**
             * Set per listener, so each animator step tracks its own cancellation.
             */
            private var cancelled = false

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }

            /**
             * Also fires when the animator is cancelled, because Animator.cancel() ends with
             * onAnimationEnd. A cancelled step stops there and does not run its onEnd continuation.
             */
            override fun onAnimationEnd(animation: Animator) {
                if (!cancelled) onEnd()
            }
        }
    }

    private fun animateReveal(
        overlay: View,
        decorView: ViewGroup,
        createReveal: (onEnd: () -> Unit) -> ValueAnimator
    ) {
        // After the reveal ends, removeOverlay takes the snapshot away.
        createReveal { removeOverlay(overlay, decorView) }.start()
    }

    /**
     * The blur step that is currently running, kept so cancelBlur can stop the chain. It is
     * touched only from code that runs on the UI thread.
     */
    private var blurAnimator: ValueAnimator? = null

    private fun animateBlurWipe(
        overlay: View,
        decorView: ViewGroup,
        createWipe: (onEnd: () -> Unit) -> ValueAnimator
    ) {
        // RenderEffect needs API 31, so older devices get the plain wipe without blur.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            animateReveal(overlay, decorView, createWipe)
            return
        }
        // Chain: blur the decor view in over 200 ms, wipe the overlay, remove it, unblur over 200
        // ms, then clear the field. Each step is stored in blurAnimator, so a cancel stops the
        // chain at whatever step is running.
        blurAnimator(decorView, 0f, 1f, 200L)
            .apply {
                addListener(onEndListener {
                    createWipe {
                        // The snapshot goes as soon as the wipe ends, while the decor view is
                        // still blurred; the later removeOverlay only updates overlayParent.
                        decorView.removeView(overlay)
                        blurAnimator(decorView, 1f, 0f, 200L)
                            .apply { addListener(onEndListener { removeOverlay(overlay, decorView); blurAnimator = null }) }
                            .also { blurAnimator = it }
                            .start()
                    }
                        .also { blurAnimator = it }
                        .start()
                })
            }
            .also { blurAnimator = it }
            .start()
    }

    private fun animateBlurInOut(overlay: View, decorView: ViewGroup) {
        // Below API 31 a 400 ms fade replaces the blur.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            overlay.animate()
                .alpha(0f)
                .setDuration(400)
                .withEndAction { removeOverlay(overlay, decorView) }
                .start()
            return
        }
        // Blur in over 168 ms, remove the snapshot under full blur, wait 35 ms, then unblur over
        // 297 ms, 500 ms in all.
        blurAnimator(decorView, 0f, 1f, 168L)
            .apply {
                addListener(onEndListener {
                    decorView.removeView(overlay)
                    // The wait is the unblur's start delay, so a cancel during it stops the unblur too.
                    blurAnimator(decorView, 1f, 0f, 297L)
                        .apply {
                            startDelay = 35L
                            addListener(onEndListener { removeOverlay(overlay, decorView); blurAnimator = null })
                        }
                        .also { blurAnimator = it }
                        .start()
                })
            }
            .also { blurAnimator = it }
            .start()
    }

    // Stops the running blur step where it is and clears the blur it left on the decor view.
    private fun cancelBlur(decorView: ViewGroup?) {
        // cancel reports a cancel before it ends, so onEndListener skips the continuation and no
        // later step starts.
        blurAnimator?.cancel()
        blurAnimator = null
        // setRenderEffect exists only from API 31, the same gate the blur steps use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            decorView?.setRenderEffect(null)
        }
    }

    private fun blurAnimator(
        decorView: ViewGroup,
        from: Float,
        to: Float,
        duration: Long
    ): ValueAnimator {
        // Maximum blur radius in pixels. The animated fraction scales it, so 0.5 gives 15.
        val maxRadius = 30f
        return ValueAnimator.ofFloat(from, to).apply {
            this.duration = duration
            addUpdateListener {
                val radius = (it.animatedValue as Float) * maxRadius
                // A radius of 0 clears the effect instead of creating a blur with a zero radius.
                decorView.setRenderEffect(
                    if (radius > 0f) {
                        RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP)
                    } else {
                        null
                    }
                )
            }
        }
    }

    private fun overrideAppearance(
        appearance: AppearanceOverride
    ) {
        // UNSPECIFIED maps to following the system setting.
        val mode = when (appearance) {
            AppearanceOverride.LIGHT -> {
                AppCompatDelegate.MODE_NIGHT_NO
            }

            AppearanceOverride.DARK -> {
                AppCompatDelegate.MODE_NIGHT_YES
            }

            AppearanceOverride.UNSPECIFIED -> {
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        }
        // setDefaultNightMode applies to the whole app, and AppCompat may recreate activities that
        // have started so they pick up the new mode.
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    /**
     * Shorthand for the weak reference stored in overlayParent.
     */
    private fun ViewGroup.weak() = WeakReference(this)
}
