/*
 * Draws small line icons chosen by name, all defined on a 24 by 24 unit grid and scaled to the
 * drawable's bounds. One stroked pen holds the colour, alpha and colour filter for every shape.
 * The constructor sets the bounds to a size-by-size square, which also serves as the intrinsic
 * size, so the icon draws without a separate setBounds call.
 */
package cn.solbemex.shufang;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class Glyph extends Drawable {
    private final String name;
    private final int size;
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

    Glyph(String name, int color, int size) {
        this.name = name;
        this.size = size;
        pen.setColor(color);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(1.6f);
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeJoin(Paint.Join.ROUND);
        setBounds(0, 0, size, size);
    }

    /**
     * Treats the values as x,y pairs and joins them into one open polyline; it needs an even count
     * of at least two.
     */
    private void line(Canvas canvas, float... values) {
        Path path = new Path();
        path.moveTo(values[0], values[1]);
        for (int i = 2; i < values.length; i += 2) path.lineTo(values[i], values[i + 1]);
        canvas.drawPath(path, pen);
    }

    @Override public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Scales the 24-unit grid to the bounds: a 48-pixel icon draws every coordinate at twice
        // its size.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        // A name that matches no case draws nothing.
        switch (name) {
            case "book" -> {
                line(canvas, 2.5f, 5, 6, 4.5f, 9, 4.8f, 12, 6.5f, 15, 4.8f, 18, 4.5f, 21.5f, 5,
                    21.5f, 18, 18, 17.5f, 15, 17.8f, 12, 19.5f, 9, 17.8f, 6, 17.5f, 2.5f, 18,
                    2.5f, 5);
                line(canvas, 12, 6.5f, 12, 19);
            }
            case "type" -> {
                line(canvas, 3, 18, 8.5f, 5, 14, 18);
                line(canvas, 5, 14, 12, 14);
                line(canvas, 16, 9, 22, 9);
                line(canvas, 19, 9, 19, 18);
            }
            case "plus" -> {
                line(canvas, 12, 5, 12, 19);
                line(canvas, 5, 12, 19, 12);
            }
            case "pen" -> {
                line(canvas, 5, 15, 15.5f, 4.5f, 19.5f, 8.5f, 9, 19, 4, 20, 5, 15);
                line(canvas, 13.5f, 6.5f, 17.5f, 10.5f);
            }
            case "check" -> line(canvas, 5, 12, 10, 17, 19, 7);
            case "back" -> line(canvas, 14, 5, 7, 12, 14, 19);
            case "next" -> line(canvas, 9, 6, 15, 12, 9, 18);
            case "sync" -> {
                canvas.drawArc(4, 5, 20, 20, 201, 125, false, pen);
                line(canvas, 18, 3.5f, 19.8f, 8, 15, 8.3f);
                canvas.drawArc(4, 4, 20, 19, 21, 125, false, pen);
                line(canvas, 6, 20.5f, 4.2f, 16, 9, 15.7f);
            }
            case "more" -> {
                // The dots need a filled pen; the style is set back to stroke afterwards because
                // the pen is shared by every icon.
                pen.setStyle(Paint.Style.FILL);
                for (int i = 0; i < 3; i++) canvas.drawCircle(5 + i * 7, 12, 1.5f, pen);
                pen.setStyle(Paint.Style.STROKE);
            }
            default -> {}
        }
        canvas.restore();
    }

    @Override public int getIntrinsicWidth() {return size;}
    @Override public int getIntrinsicHeight() {return size;}
    /**
     * Alpha and the filter go onto the pen, so they affect every stroke of the icon, and
     * invalidateSelf asks for a redraw.
     */
    @Override public void setAlpha(int alpha) {pen.setAlpha(alpha); invalidateSelf();}
    @Override public void setColorFilter(ColorFilter filter) {pen.setColorFilter(filter); invalidateSelf();}
    @Override public int getOpacity() {return PixelFormat.TRANSLUCENT;}
}
