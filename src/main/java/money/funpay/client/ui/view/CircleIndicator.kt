/*
 * Draws a centred row of dots, one per page of the ViewPager given to setViewPager, and colours
 * the dot of the pager's current page. onMeasure sizes the view from the page count, and a
 * page-change listener redraws it each time a page is selected. With no pager or no adapter the
 * count is 0, so only the padding is measured and nothing is drawn.
 */
package money.funpay.client.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

import money.funpay.client.R

/**
 * One dot per page of a ViewPager. The current page's dot is drawn in colorPrimary, the others in
 * light grey.
 */
class CircleIndicator : View {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Sizes are dp turned into pixels: at density 2 the radius is 8 px and the gap is 16 px.
     */
    private val radius = 4 * resources.displayMetrics.density
    private val gap = 8 * resources.displayMetrics.density

    private var viewPager: ViewPager? = null

    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            invalidate()
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setViewPager(pager: ViewPager) {
        // Unhooks the listener from any earlier pager so that pager's page changes stop redrawing
        // this view. requestLayout is needed because the dot count, and with it the width, may
        // change.
        viewPager?.removeOnPageChangeListener(pageChangeListener)
        viewPager = pager
        pager.addOnPageChangeListener(pageChangeListener)
        requestLayout()
        invalidate()
    }

    private fun getCount(): Int {
        return viewPager?.adapter?.count ?: 0
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val count = getCount()
        // Example at density 2: 3 pages give 3·16 + 2·16 = 80 px plus horizontal padding. One page
        // gives 16 px, since max(count − 1, 0) leaves no gap.
        val width = (count * 2 * radius + Math.max(count - 1, 0) * gap).toInt() + paddingLeft + paddingRight
        val height = (2 * radius).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = getCount()
        val current = viewPager?.currentItem ?: 0
        // The row of dots is centred in the view
        val rowWidth = count * 2 * radius + Math.max(count - 1, 0) * gap
        // x is the centre of the first dot. With a view width of 100 and a row width of 80, x = 10
        // + 8 = 18, and each later centre lies 2·radius + gap further on. Padding is not taken
        // into account when centring.
        var x = (width - rowWidth) / 2 + radius
        val y = height / 2f
        for (i in 0 until count) {
            if (i == current)
                paint.color = ContextCompat.getColor(context, R.color.colorPrimary)
            else
                paint.color = Color.LTGRAY
            canvas.drawCircle(x, y, radius, paint)
            x += 2 * radius + gap
        }
    }
}
