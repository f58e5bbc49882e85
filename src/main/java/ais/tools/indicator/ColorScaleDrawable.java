/*
 * Fills its bounds with one solid colour chosen on a green-yellow-red scale. scaleValue turns a
 * raw count into a point from 0 to 511 on that scale, and setValue turns the point into the colour
 * and redraws. Size queries use the wrapped drawable when set and the Drawable defaults while it
 * is null.
 */
package ais.tools.indicator;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Provides a reflective color scale, starting with green, transiting throug yellow and finally red
 */
public class ColorScaleDrawable extends Drawable {

    Drawable wrapped;
    Paint paint = new Paint();
    int red;
    int green;
    int color;


    @Override
    public int getMinimumHeight() {
        return wrapped == null ? super.getMinimumHeight() : wrapped.getMinimumHeight();

    }

    @Override
    public int getMinimumWidth() {
        return wrapped == null ? super.getMinimumWidth() : wrapped.getMinimumWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return wrapped == null ? super.getIntrinsicHeight() : wrapped.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return wrapped == null ? super.getIntrinsicWidth() : wrapped.getIntrinsicWidth();

    }


    @Override
    public void draw(Canvas canvas) {

        Rect bounds = getBounds();
        paint.setColor(this.color);
        canvas.drawRect(bounds, paint);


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

    /**
     * Only the highest nonzero step counts: each 5000 adds 50 to a base of 350, each 100 adds 5 to
     * a base of 250, and each 10 gives 25. So 12345 gives 450, 250 gives 260 and 45 gives 100,
     * while values under 10 or negative give 0.
     */
    public static int scaleValue(int inValue) {

        /*
         * Maps the value onto the 0..511 scale by its steps of 5000, 100 and 10
         */
        int coarse = 0;
        int rest = 0;

        coarse = inValue / 5000;
        rest = inValue % 5000;

        int ret = inValue - (coarse * 5000);

        int medium = ret / 100;
        rest = ret % 100;

        ret = ret - (medium * 100);

        int fine = ret / 10;
        rest = ret % 10;


        if (coarse > 0) {
            ret = coarse * 50;
            ret += 350;
        } else if (medium > 0) {
            ret = medium * 5;
            ret += 250;
        } else if (fine > 0) {
            ret = fine * 25;
        } else {
            ret = 0;
        }


        // Four or more steps of 5000 would give 550 or more, so the result is held at 511.
        if (ret > 511) {
            ret = 511;
        }

        return ret;
    }

    /**
     * From 0 to 255, green stays at 255 and red rises, going from green to yellow. From 256 to
     * 511, red stays at 255 and green falls, so 300 gives green 211. Values outside 0..511 return
     * false and keep the old colour.
     */
    public boolean setValue(int value) {

        if (value >= 0 && value < 512) {
            if (value < 256) {
                red = value;
                green = 255;
            } else {
                green = 511 - value;
                red = 255;
            }

            this.color = Color.argb(255, red, green, 0);

            invalidateSelf();
            return true;
        }

        return false;
    }
}
