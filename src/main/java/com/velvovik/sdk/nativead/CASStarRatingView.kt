/*
 * Draws five equal stars in a row and fills them up to a rating rounded up to the nearest half.
 * The rating and color setters and onSizeChanged all rebuild one shared star path through
 * updatePath. onDraw strokes that path for the outlines, then clips to it and fills the bounds
 * rectangle, whose right edge marks how far the fill reaches. A missing rating or too little room
 * gives no path and a zero measured size, so nothing is drawn.
 */
package com.velvovik.sdk.nativead

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.View
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

class CASStarRatingView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : View(context, attrs, defStyleAttr), NativeAdStarRating {

    override var rating: Double? = null
        set(value) {
            field = if (value != null) {
                // Rounds up to halves, so 3.2 becomes ceil(6.4) / 2 = 3.5, while 4.0 stays 4.0.
                ceil(value * 2.0) / 2.0
            } else {
                null
            }
            // The path is rebuilt now too, as a rating change that leaves the size unchanged
            // gets no onSizeChanged.
            requestLayout()
            updatePath()
            invalidate()
        }

    var space: Int = 0

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var starPath: Path? = null
    /**
     * Fill rectangle; only right and bottom are ever set, so the fill starts at the view's left
     * and top edges.
     */
    private val bounds = RectF()

    var color: Int = 0
        set(value) {
            field = value
            strokePaint.color = value
            fillPaint.color = value
            updatePath()
        }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : this(context, attrs, defStyleAttr)

    init {
        val metrics = context.resources.displayMetrics
        space = (2 * metrics.density + 0.5f).toInt()
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = 1f
        fillPaint.style = Paint.Style.FILL
        color = Color.parseColor("#4285F4")

        // A view inflated from XML or shown in the layout editor starts with a sample rating of
        // 4.5; a view built in code starts with none and measures to zero.
        if (attrs != null || isInEditMode) {
            rating = 4.5
        }
    }

    private fun updatePath() {
        starPath = null
        val rating = rating ?: return
        val count = rating.toFloat()
        val size = calculateStarSize(width, height)
        if (size > 0) {
            val path = Path()
            val top = (height - paddingTop - paddingBottom - size) * 0.5f
            var left = paddingLeft
            repeat(5) {
                val star = RectF(
                    left.toFloat(),
                    top + paddingTop,
                    (left + size).toFloat(),
                    top + paddingTop + size
                )
                val center = PointF(star.centerX(), star.centerY())
                val outerRadius = star.width() * 0.5f
                val angle = (PI * 1.5).toFloat()

                val starCircumscribedPoints = calculateStarPoints(center, outerRadius, angle)
                val firstOuter = starCircumscribedPoints[0]
                val secondOuter = starCircumscribedPoints[1]

                val leftCapPoint = PointF(
                    firstOuter.x + (secondOuter.x - firstOuter.x) * 0.5f,
                    firstOuter.y + (secondOuter.y - firstOuter.y) * 0.5f
                )

                // Half the length of the first edge divided by tan(54 degrees), about 1.376;
                // subtracting it from the distance between the center and that edge's midpoint
                // gives the inner radius.
                val innerOffset = sqrt((firstOuter.x - leftCapPoint.x).toDouble().pow(2) +
                        (firstOuter.y - leftCapPoint.y).toDouble().pow(2)).toFloat() /
                        tan((PI / 2 * 0.6).toFloat())

                val innerRadius = sqrt((center.x - leftCapPoint.x).toDouble().pow(2) +
                        (center.y - leftCapPoint.y).toDouble().pow(2)).toFloat() - innerOffset

                // Starts 0.2π, or 36 degrees, past the outer points, so each inner point lies
                // between two outer ones.
                val starInscribedPoints = calculateStarPoints(center, innerRadius, (PI * 1.7).toFloat())

                val starShape = Path().apply {
                    moveTo(firstOuter.x, firstOuter.y)

                    repeat(5) {
                        val outer = starCircumscribedPoints[it]
                        val inner = starInscribedPoints[it]
                        lineTo(outer.x, outer.y)
                        lineTo(inner.x, inner.y)
                    }
                    close()
                }
                path.addPath(starShape)

                left += size + space
            }
            starPath = path

            // The fill spans whole stars plus the gaps before the last filled one. With size 20,
            // space 3, no padding and rating 3.5: right = 70 + 3 * ceil(2.5) = 79, the middle of
            // the fourth star, which runs from 69 to 89.
            bounds.right = paddingLeft + size * count +
                    space * ceil((count - 1).toDouble()).toFloat()
            bounds.bottom = height.toFloat()
        }
    }

    private fun calculateStarSize(width: Int, height: Int): Int {
        // Fits five stars and four gaps into the padded width, capped by the padded height. For
        // example, width 120, space 3 and no padding give (120 - 12) / 5 = 21, and a height of 30
        // leaves it at 21. Any size under 5dp becomes 0.
        var size = min(
            (width - paddingLeft - paddingRight - space * 4) / 5,
            height - paddingTop - paddingBottom
        )
        if (size < (5 * context.resources.displayMetrics.density + 0.5f).toInt()) size = 0
        return size
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val maxWidth = View.MeasureSpec.getSize(widthSpec)
        val size = calculateStarSize(maxWidth, View.MeasureSpec.getSize(heightSpec))
        val requestWidth = size * 5 + paddingLeft + paddingRight + space * 4

        // Collapses to zero when no star fits, there is no rating, or the row is wider than the
        // spec allows.
        if (size == 0 || rating == null || requestWidth > maxWidth) {
            setMeasuredDimension(0, 0)
            return
        }
        val requestHeight = paddingTop + size + paddingBottom

        setMeasuredDimension(
            resolveSizeAndState(requestWidth, widthSpec, 0),
            resolveSizeAndState(requestHeight, heightSpec, 0)
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updatePath()
    }

    /**
     * Every star's outline is stroked, while the clip limits the fill rectangle to the star
     * shapes, so only the rated part is filled.
     */
    override fun onDraw(canvas: Canvas) {
        val path = starPath ?: return
        canvas.drawPath(path, strokePaint)
        canvas.clipPath(path)
        canvas.drawRect(bounds, fillPaint)
    }

    companion object {

        /**
         * Returns five points on a circle, 72 degrees apart, starting at initAngle; because y
         * points down, 1.5π puts the first point straight above the center.
         */
        private fun calculateStarPoints(center: PointF, radius: Float, initAngle: Float): ArrayList<PointF> {
            val result = ArrayList<PointF>(5)
            var angle = initAngle

            val stepAngle = (2 * PI / 5).toFloat()

            repeat(5) {
                val x = cos(angle) * radius + center.x
                val y = sin(angle) * radius + center.y

                result.add(PointF(x, y))
                angle += stepAngle
            }
            return result
        }
    }
}
