/*
 * Draws an inline image after a gap of margin pixels, vertically centred on the text; getSize
 * widens the line metrics and reserves the width, and draw paints at the matching offset.
 */
package app.editor

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

class MarginImageSpan(drawable: Drawable, val margin: Int) : ImageSpan(drawable) {

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        canvas.save()
        // y is the baseline: with bottom 10, top -40 and a 30-pixel image, the text centre is
        // y-15, so the image top lands at y-30.
        val transY = y + paint.fontMetricsInt.bottom - (paint.fontMetricsInt.bottom - paint.fontMetricsInt.top) / 2 - drawable.bounds.height() / 2
        canvas.translate(x + margin, transY.toFloat())
        drawable.draw(canvas)
        canvas.restore()
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val bounds = drawable.bounds
        if (fm != null) {
            // Grow the line metrics so the image fits, centred on the text
            val fontMetrics = paint.fontMetricsInt
            val fontHeight = fontMetrics.bottom - fontMetrics.top
            // Never below the font height, so the line does not shrink.
            val imageHeight = Math.max(fontHeight, bounds.bottom - bounds.top)
            val ascent = fontMetrics.top + fontHeight / 2 - imageHeight / 2
            fm.ascent = ascent
            fm.descent = fontMetrics.top + fontHeight / 2 + imageHeight / 2
            fm.top = fm.ascent
            fm.bottom = fm.descent
        }
        return bounds.width() + margin
    }
}
