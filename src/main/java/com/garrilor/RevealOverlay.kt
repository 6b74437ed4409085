package com.garrilor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.view.View

/**
 * The snapshot of the old scene that a theme transition lays over the new one. A growing circle or a
 * widening vertical band is cut out of it, so the new scene shows through.
 */
class RevealOverlay(context: Context, private val bitmap: Bitmap) : View(context) {
	private var revealCenterX = 0f
	private var revealCenterY = 0f
	private var revealRadius = 0f
	private var bandCenterX = 0f
	private var bandHalfWidth = 0f
	private val circle = Path()

	fun setRevealCenterX(x: Float) {
		this.revealCenterX = x
	}

	fun setRevealCenterY(y: Float) {
		this.revealCenterY = y
	}

	fun setRevealRadius(radius: Float) {
		this.revealRadius = radius
		invalidate()
	}

	fun setBandCenterX(x: Float) {
		this.bandCenterX = x
	}

	fun setBandHalfWidth(halfWidth: Float) {
		this.bandHalfWidth = halfWidth
		invalidate()
	}

	override fun onDraw(canvas: Canvas) {
		canvas.save()
		if (this.revealRadius > 0f) {
			this.circle.reset()
			this.circle.addCircle(this.revealCenterX, this.revealCenterY, this.revealRadius, Path.Direction.CW)
			canvas.clipOutPath(this.circle)
		}
		if (this.bandHalfWidth > 0f) {
			canvas.clipOutRect(this.bandCenterX - this.bandHalfWidth, 0f, this.bandCenterX + this.bandHalfWidth, height.toFloat())
		}
		canvas.drawBitmap(this.bitmap, 0f, 0f, null)
		canvas.restore()
	}
}
