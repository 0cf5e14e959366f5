/*
 * Draws a row of five stars, outlined in one color and filled from the left up to a half-step
 * rating. Setting rating or color, or a size change, calls updateStarPath, which builds one path
 * holding all five star outlines and sets the right edge of starBounds from the rating. onDraw
 * strokes that path, clips to it and fills starBounds, so only the star area left of that edge is
 * filled. With no rating, or stars under 5dp, the path stays null, nothing is drawn and onMeasure
 * asks for zero size.
 */
package com.cleversolutions.ads.nativead

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

class CASStarRatingView : View {

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Null until a rating is set and the view is large enough for stars; onDraw then draws
     * nothing.
     */
    private var starPath: Path? = null
    /**
     * Only right and bottom are ever set, so the filled rectangle always starts at the view's
     * top-left corner.
     */
    private var starBounds = RectF()

    var color: Int = 0
        set(value) {
            // The outline and the fill always use the same color.
            field = value
            strokePaint.color = value
            fillPaint.color = value
            updateStarPath()
        }

    var rating: Double? = null
        set(value) {
            // Rounds up to the next half, e.g. 3.3 gives ceil(6.6) / 2 = 3.5, while 3.0 and 3.5
            // stay as they are.
            field = value?.let {
                (ceil(it * 2) / 2)
            }
            // The path is rebuilt now too, as a rating change that leaves the size unchanged
            // gets no onSizeChanged.
            requestLayout()
            updateStarPath()
            invalidate()
        }

    var space: Int
        get() = starSpacing
        set(value) {
            starSpacing = value
        }

    /**
     * Two density-independent pixels rounded to whole pixels, e.g. density 2.75 gives 5.5 + 0.5 =
     * 6.
     */
    private var starSpacing = (2 * context.resources.displayMetrics.density + 0.5f).toInt()

    constructor(context: Context) : super(context) {
        initPaints()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initPaints()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initPaints()
    }

    private fun initPaints() {
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = 1f

        fillPaint.style = Paint.Style.FILL

        // Going through the color setter also sets both paints; its path rebuild does nothing yet
        // because rating is still null here.
        color = Color.parseColor("#4285F4")

        if (isInEditMode) {
            // In the layout editor this preview rating shows as 3.5 stars after rounding.
            rating = 3.3
        }
    }

    private fun updateStarPath() {
        starPath = null
        val rating = rating
        if (rating != null) {
            val ratingFloat = rating.toFloat()
            // A size of 0 means the stars would be too small, which leaves starPath null.
            val starSize = calculateStarSize(width, height)
            if (starSize > 0) {
                val point = PointF()
                val starPath = Path()
                // Half of the height left over beyond one star, which centers the row vertically
                // within the padding.
                val topOffset =
                    (height - paddingTop - paddingBottom - starSize) * 0.5f
                var startPositionX = paddingLeft
                for (position in 0 until STARS_COUNT) {
                    // Each star is laid out in a square of side starSize.
                    val bounds = RectF(
                        startPositionX.toFloat(),
                        paddingTop + topOffset,
                        (startPositionX + starSize).toFloat(),
                        (paddingTop + starSize) + topOffset
                    )
                    point.set(bounds.centerX(), bounds.centerY())

                    // Outer points start at the top of the circle (3π/2)
                    val starCircumscribedPoints =
                        calculateStarPoints(point, bounds.width() * 0.5f, 4.712389f)
                    // Midpoint of the chord between the first two outer tips.
                    val leftCapPoint = PointF(
                        starCircumscribedPoints[0].x
                                + (starCircumscribedPoints[1].x
                                - starCircumscribedPoints[0].x) * 0.5f,
                        starCircumscribedPoints[0].y
                                + (starCircumscribedPoints[1].y
                                - starCircumscribedPoints[0].y) * 0.5f
                    )

                    // Inner points are offset by π/5 from the outer ones
                    val starInscribedPoints = calculateStarPoints(
                        point,
                        calculateDistance(point, leftCapPoint) - calculateDistance(
                            starCircumscribedPoints[0],
                            leftCapPoint
                        ) / tan(0.9424778f),
                        5.340708f
                    )
                    // Each star is traced from its top tip, alternating outer and inner points
                    // round the circle, then closed; the loop reuses STARS_COUNT as the five
                    // points of one star.
                    val polystar = Path()
                    polystar.moveTo(starCircumscribedPoints[0].x, starCircumscribedPoints[0].y)
                    for (index in 0 until STARS_COUNT) {
                        polystar.lineTo(
                            starCircumscribedPoints[index].x,
                            starCircumscribedPoints[index].y
                        )
                        polystar.lineTo(starInscribedPoints[index].x, starInscribedPoints[index].y)
                    }
                    polystar.close()
                    starPath.addPath(polystar)
                    // The next star starts one star width plus the spacing further right.
                    startPositionX += starSize + starSpacing
                }
                this.starPath = starPath

                // The fill width covers whole stars and the spacing between them, e.g. rating 2.5
                // with size 20 and spacing 5 gives 50 + 10 + paddingLeft.
                starBounds.right =
                    ratingFloat * starSize + (ceil(ratingFloat - 1f) * starSpacing + paddingLeft)
                // The fill spans the full height; clipping to the stars trims it.
                starBounds.bottom = height.toFloat()
            }
        }
    }

    /**
     * Fits five equal stars and four gaps into the padded width and caps the result by the padded
     * height, e.g. width 120, no padding, spacing 5 and height 30 give min((120 - 20) / 5, 30) =
     * 20. Stars smaller than 5dp yield 0.
     */
    private fun calculateStarSize(width: Int, height: Int): Int {
        val starWidth =
            (width - paddingLeft - paddingRight - starSpacing * (STARS_COUNT - 1)) / STARS_COUNT
        val starHeight = height - paddingTop - paddingBottom
        val starSize = min(starWidth, starHeight)
        return if (starSize < (5 * context.resources.displayMetrics.density + 0.5f).toInt()) 0 else starSize
    }

    /**
     * Returns five points spaced evenly round a circle from startAngle; y grows downward in view
     * coordinates, so sin(3π/2) = -1 puts that point above the center.
     */
    private fun calculateStarPoints(center: PointF, radius: Float, startAngle: Float): List<PointF> {
        val points =
            ArrayList<PointF>(STARS_COUNT)
        var angle = startAngle
        for (index in 0 until STARS_COUNT) {
            points.add(
                PointF(
                    center.x + radius * cos(angle.toDouble()).toFloat(),
                    center.y + radius * sin(angle.toDouble())
                        .toFloat()
                )
            )
            // Step of 2π/5 between the points
            angle += 1.2566371f
        }
        return points
    }

    private fun calculateDistance(point1: PointF, point2: PointF): Float {
        return sqrt((point1.x - point2.x).toDouble().pow(2.0) + (point1.y - point2.y).toDouble().pow(
            2.0
        )).toFloat()
    }

    /**
     * Treats the spec sizes as the space available. When a rating exists and stars fit, it asks
     * for five stars plus four gaps and padding, e.g. size 20 and spacing 4 give 116 by 20 without
     * padding; resolveSizeAndState still keeps an exact spec and caps at an at-most one. Otherwise
     * it asks for zero.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val starSize = calculateStarSize(width, height)
        if (starSize == 0 || rating == null) {
            setMeasuredDimension(
                resolveSizeAndState(0, widthMeasureSpec, 0),
                resolveSizeAndState(0, heightMeasureSpec, 0)
            )
            return
        }
        val bestWidth = paddingLeft + paddingRight + starSize * STARS_COUNT + starSpacing * (STARS_COUNT - 1)
        val bestHeight = paddingTop + paddingBottom + starSize
        setMeasuredDimension(
            resolveSizeAndState(bestWidth, widthMeasureSpec, 0),
            resolveSizeAndState(bestHeight, heightMeasureSpec, 0)
        )
    }

    /**
     * Star size and positions depend on the view size, so the path is rebuilt for the new
     * dimensions.
     */
    override fun onSizeChanged(w: Int, h: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(w, h, oldWidth, oldHeight)
        updateStarPath()
    }

    /**
     * The outline is stroked before clipping so it is not trimmed, then the fill is clipped to the
     * star shapes so only their parts left of starBounds.right are colored.
     */
    override fun onDraw(canvas: Canvas) {
        starPath?.let {
            canvas.drawPath(it, strokePaint)
            canvas.clipPath(it)
            canvas.drawRect(starBounds, fillPaint)
        }
    }

    companion object {
        private const val STARS_COUNT = 5
    }
}
