/*
 * Draws one filled five-pointed star, rebuilt from the view's current size on every draw. onDraw
 * calls buildStar, which computes the star path inside the padded bounds. It then renders two
 * bitmaps sized to the path's bounds, the star itself and a solid rectangle of the same colour.
 * onDraw paints the rectangle and masks it with the star.
 */
package com.beltavan.boomerangmaker.custom.ratingdialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SfRatingItem extends View {

    private Paint paint;

    private Path path;

    private double outerRadius;

    private double sideOffsetX;
    private double sideOffsetY;
    private int size;
    private int topY;
    private int centerX;

    private double edgeUnit;
    private double innerOffsetX;
    private double innerOffsetY;

    private Bitmap starBitmap;
    private Bitmap rectBitmap;

    public SfRatingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void buildStar() {
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);

        // The star's height is the smaller content dimension, so it fits both ways; for example, a
        // 100x80 content area gives 80.
        size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        outerRadius = (double) size / Math.cos(Math.toRadians(18));
        sideOffsetY = size;
        sideOffsetX = Math.tan(Math.toRadians(18)) * sideOffsetY;

        // With size 100, outerRadius ≈ 105.1 and edgeUnit ≈ 105.1 / 2.618 ≈ 40.2, giving
        // innerOffsetX ≈ 12.4 and innerOffsetY ≈ 38.2. The side points then sit about 50 either
        // side of centre and 38 down, and the bottom points sit 32.5 either side at the full
        // height of 100.
        edgeUnit = outerRadius / (2 + Math.cos(Math.toRadians(72)) + Math.cos(Math.toRadians(72)));
        innerOffsetX = Math.cos(Math.toRadians(72)) * edgeUnit;
        innerOffsetY = Math.sin(Math.toRadians(72)) * edgeUnit;

        // centerX is half the content width, measured from x = 0, while the top point rests on the
        // top padding.
        centerX = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
        topY = getPaddingTop();
        // Points are visited in pentagram order, and the default winding fill also fills the inner
        // pentagon. The star is rebuilt on every draw, so the old one is cleared first.
        path.reset();
        path.moveTo(centerX, topY);
        path.lineTo((int) (centerX + sideOffsetX), (int) (topY + sideOffsetY));
        path.lineTo((int) (centerX - innerOffsetX - innerOffsetY), (int) (topY + innerOffsetY));
        path.lineTo((int) (centerX + innerOffsetX + innerOffsetY), (int) (topY + innerOffsetY));
        path.lineTo((int) (centerX - sideOffsetX), (int) (topY + sideOffsetY));
        path.lineTo(centerX, topY);
        path.close();

        final RectF rectF = new RectF();
        path.computeBounds(rectF, true);
        // Both bitmaps take the path's bounds, so they line up pixel for pixel when drawn at the
        // same origin.
        starBitmap = Bitmap.createBitmap((int) rectF.width(), (int) rectF.height(), Bitmap.Config.ARGB_8888);
        Canvas starCanvas = new Canvas(starBitmap);

        paint.setColor(Color.parseColor("#2B44FF"));
        starCanvas.drawPath(path, paint);

        paint.setColor(Color.parseColor("#2B44FF"));
        rectBitmap = Bitmap.createBitmap((int) rectF.width(), (int) rectF.height(), Bitmap.Config.ARGB_8888);
        Canvas rectCanvas = new Canvas(rectBitmap);
        Rect rect = new Rect(0, 0, rectBitmap.getWidth(), rectBitmap.getHeight());
        rectCanvas.drawRect(rect, paint);
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        buildStar();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A hardware layer gives the view its own buffer, so the DST_IN step masks only this
        // view's pixels and not what lies beneath.
        setLayerType(LAYER_TYPE_HARDWARE, paint);
        canvas.drawBitmap(rectBitmap, 0, 0, paint);
        // DST_IN keeps the rectangle's pixels only where the star bitmap is opaque, leaving a star
        // filled with the rectangle's colour.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(starBitmap, 0, 0, paint);
        paint.setXfermode(null);
    }
}
