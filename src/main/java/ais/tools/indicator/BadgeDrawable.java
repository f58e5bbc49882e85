/*
 * Draws the label icon and, when the count is positive, a filled badge circle with the count in
 * the upper right quarter. Size queries come from the wrapped drawable. setCount stores the count
 * and invalidates to force a redraw.
 */
package ais.tools.indicator;

import app.tools.GlobalApp;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import de.AMSMobileDemo.R;

public class BadgeDrawable extends Drawable {

    Drawable wrapped;
    Paint paint;

    int count = 0;
    int badgeColor = Color.RED;
    int textColor = Color.WHITE;

    /**
     * wrapped must not be null, since every size query delegates to it.
     */
    public BadgeDrawable(Drawable wrapped) {
        this.wrapped = wrapped;
        paint = new Paint();
    }

    public void setCount(int count) {
        this.count = count;
        invalidateSelf();
    }

    @Override
    public int getMinimumHeight() {
        return wrapped.getMinimumHeight();

    }

    @Override
    public int getMinimumWidth() {
        return wrapped.getMinimumWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return wrapped.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return wrapped.getIntrinsicWidth();

    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        // Decodes the bitmap from resources on every draw and paints it at the canvas origin.
        canvas.drawBitmap(BitmapFactory.decodeResource(GlobalApp.appContext.getResources(), R.drawable.ic_action_labels), 0, 0, paint);

        if (count > 0) {
            paint.setColor(badgeColor);

            // For 64x64 bounds: r is 16, the centre is (48, 16), the text size is 30, and the text
            // is drawn at x 40 with baseline 24.
            int r = (int) bounds.width() / 4;
            int cx = r * 3;
            int cy = (int) bounds.height()/4;

            canvas.drawCircle(cx, cy, r, paint);

            TextPaint textPaint=new TextPaint();

            textPaint.setColor(textColor);
            textPaint.setTextSize((2*r)-2);
            textPaint.setAntiAlias(true);

            canvas.drawText(Integer.toString(count), cx - (r / 2), cy + (cy / 2), textPaint);


        }
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
