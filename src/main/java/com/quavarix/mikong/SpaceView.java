/*
 * Draws a fixed, flat room illustration (glow, floor, two walls, then furniture shapes) in a
 * 260×220 design space that is stretched to the view's size. One shared paint is reused for every
 * shape. Each fill sets its own colour and clears the shader first, so the glow gradient drawn
 * first does not carry over. Shapes are painted back to front, so a later shape covers any earlier
 * one it overlaps.
 */
package com.quavarix.mikong;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

final class SpaceView extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Colour used for the glow, the lamp shade and one of the three closing ovals; fixed at
     * construction.
     */
    int accent;

    SpaceView(Context context, int color) {
        super(context);
        accent = color;
        // Rendering goes through a software layer instead of the hardware pipeline.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setContentDescription("智慧家居立体空间插画");
    }

    /**
     * Fills a rounded rectangle given as origin plus size rather than corner coordinates. Clearing
     * the shader first is what makes the colour take effect after the gradient.
     */
    void shape(Canvas canvas, int color, float x, float y, float w, float h, float r) {
        paint.setShader(null);
        paint.setColor(color);
        canvas.drawRoundRect(x, y, x + w, y + h, r, r, paint);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The x and y scales are independent, so a 520×220 view gives sx = 2, sy = 1 and stretches
        // the drawing horizontally rather than keeping its proportions.
        float sx = getWidth() / 260f, sy = getHeight() / 220f;
        canvas.save();
        canvas.scale(sx, sy);
        // The centre colour keeps the accent's RGB but forces alpha to 0x38. For example,
        // 0xFF4CAF50 becomes 0x384CAF50, fading out to fully transparent at radius 122.
        paint.setShader(new RadialGradient(139, 110, 122,
                new int[]{(accent & 0x00FFFFFF) | 0x38000000, 0x0020332C}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(139, 110, 122, paint);
        // Without this, the floor would be painted with the gradient instead of its solid colour.
        paint.setShader(null);

        // Floor and the two walls.
        Path floor = new Path();
        floor.moveTo(15, 165); floor.lineTo(135, 105); floor.lineTo(260, 163); floor.lineTo(141, 219); floor.close();
        paint.setColor(0xFF253B33);
        canvas.drawPath(floor, paint);
        paint.setColor(0xFF385046);
        Path wall = new Path();
        wall.moveTo(25, 158); wall.lineTo(25, 45); wall.lineTo(135, 8); wall.lineTo(135, 107); wall.close();
        canvas.drawPath(wall, paint);
        paint.setColor(0xFF30453D);
        // The same Path object is reset and reused for the right-hand wall. Both walls share the
        // corner edge from (135,8) to (135,107).
        wall.reset(); wall.moveTo(135, 8); wall.lineTo(240, 57); wall.lineTo(240, 158); wall.lineTo(135, 107);
        wall.close(); canvas.drawPath(wall, paint);

        // Furniture and decor.
        shape(canvas, 0xFF122E28, 49, 55, 54, 61, 4);
        shape(canvas, 0xFF669A82, 55, 60, 43, 49, 2);
        shape(canvas, 0xFF9CB9A4, 75, 60, 2, 49, 1);
        shape(canvas, 0xFF9CB9A4, 55, 84, 43, 2, 1);
        shape(canvas, 0xFF172B25, 47, 130, 140, 44, 12);
        shape(canvas, 0xFF6E8B79, 49, 115, 130, 38, 12);
        shape(canvas, 0xFF9FB09A, 53, 112, 57, 34, 9);
        shape(canvas, 0xFF889F89, 114, 112, 57, 34, 9);
        shape(canvas, 0xFF8DA28B, 40, 136, 17, 34, 6);
        shape(canvas, 0xFF607C68, 168, 135, 18, 35, 6);
        shape(canvas, 0xFF5A7463, 59, 149, 107, 17, 6);
        shape(canvas, 0xFF20352C, 117, 183, 70, 12, 10);
        shape(canvas, 0xFFACB6A0, 120, 176, 63, 11, 9);
        shape(canvas, 0xFF72816B, 129, 186, 4, 18, 2);
        shape(canvas, 0xFF72816B, 169, 186, 4, 18, 2);
        shape(canvas, 0xFFACB99B, 211, 92, 3, 67, 1);

        // No shader reset is needed here because the last shape() call already cleared it.
        paint.setColor(accent);
        Path lampShade = new Path();
        lampShade.moveTo(199, 89); lampShade.lineTo(224, 89); lampShade.lineTo(219, 72); lampShade.lineTo(204, 72); lampShade.close();
        canvas.drawPath(lampShade, paint);
        shape(canvas, 0xFF92A18A, 199, 156, 30, 5, 3);
        shape(canvas, 0xFFBDBA9D, 24, 170, 22, 26, 6);
        paint.setColor(0xFF73A285);
        // The three overlapping ovals are drawn left to right, so each partly covers the one
        // before it.
        canvas.drawOval(14, 138, 34, 176, paint);
        paint.setColor(accent);
        canvas.drawOval(30, 128, 43, 175, paint);
        paint.setColor(0xFF527C66);
        canvas.drawOval(37, 149, 51, 178, paint);
        // Undoes the scale, so later drawing on this canvas uses the view's own pixel coordinates.
        canvas.restore();
    }
}
