/*
 * Renders line icons, chosen by a kind string, on a 24×24 grid that is scaled to the drawable's
 * bounds. Each draw resets the shared paint to a round-capped stroke in the icon colour, then one
 * switch case draws that icon. Shapes are drawn with canvas primitives or through the shared path,
 * mostly via lines(). Some cases switch the paint to fill part-way through, which is why the style
 * is reset at the start of every draw. Any unknown kind falls back to a rounded square with a
 * horizontal dash.
 */
package com.quavarix.mikong;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class UiIcon extends Drawable {
    final String kind;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();
    int color, alpha = 255;

    UiIcon(String kind, int color) { this.kind = kind; this.color = color; }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
        // setColor also sets the alpha, so setAlpha must come after it. The colour's alpha is
        // scaled by the drawable alpha with integer division: colour alpha 128 and drawable alpha
        // 128 give 128 × 128 / 255 = 64.
        paint.setColor(color); paint.setAlpha((color >>> 24) * alpha / 255); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); path.reset();
        switch (kind) {
            case "home":
                lines(canvas, 3,10, 12,3, 21,10); lines(canvas, 5,9, 5,20, 10,20, 10,14, 14,14, 14,20, 19,20, 19,9); break;
            case "rooms":
                // Four 6×6 squares at the corners of a 2×2 grid, with origins at 4 and 14 on each
                // axis.
                for (int x: new int[]{4,14}) for (int y: new int[]{4,14}) canvas.drawRoundRect(x,y,x+6,y+6,1.8f,1.8f,paint); break;
            case "scene":
                lines(canvas, 13,2, 5,13, 11,13, 10,22, 19,10, 13,10, 13,2); break;
            case "history":
            case "clock":
                canvas.drawCircle(12,12,8.5f,paint); lines(canvas,12,7, 12,12, 16,14); break;
            case "delay":
                canvas.drawCircle(12,13,7.5f,paint); lines(canvas,9,2, 15,2); lines(canvas,12,6, 12,13, 15,13); break;
            case "fan":
                canvas.drawCircle(12,12,2,paint);
                // Each blade is drawn inside save/restore, so the rotations are 0°, 120° and 240°
                // about the centre rather than accumulating.
                for (int i=0;i<3;i++) { canvas.save(); canvas.rotate(i*120,12,12); path.reset(); path.moveTo(13,10); path.cubicTo(12,1,23,4,19,10); path.cubicTo(17,13,15,12,13,10); canvas.drawPath(path,paint); canvas.restore(); }
                break;
            case "sun":
                // Eight short rays at 45° steps, each drawn by rotating the same vertical segment
                // above the circle.
                canvas.drawCircle(12,12,4,paint); for (int i=0;i<8;i++){canvas.save();canvas.rotate(i*45,12,12);lines(canvas,12,2,12,4);canvas.restore();} break;
            case "snow":
                // Three full-length spokes at 0°, 60° and 120° give six arms, with a V at both
                // ends of each spoke.
                for(int i=0;i<3;i++){canvas.save();canvas.rotate(i*60,12,12);lines(canvas,12,3,12,21);lines(canvas,9,5,12,8,15,5);lines(canvas,9,19,12,16,15,19);canvas.restore();} break;
            case "moon":
                path.moveTo(19,15); path.cubicTo(7,21,3,8,12,3); path.cubicTo(1,1,0,20,12,21); path.cubicTo(18,22,21,18,19,15); canvas.drawPath(path,paint); break;
            case "drop":
                path.moveTo(12,2); path.cubicTo(8,8,5,11,5,15); path.cubicTo(5,24,19,24,19,15); path.cubicTo(19,11,16,8,12,2); canvas.drawPath(path,paint); break;
            // The arc starts at −45° and sweeps 270°, leaving a 90° gap centred on the top, where
            // the vertical stroke goes.
            case "power": canvas.drawArc(4,4,20,20,-45,270,false,paint); lines(canvas,12,2, 12,11); break;
            case "plus": lines(canvas,5,12, 19,12); lines(canvas,12,5, 12,19); break;
            case "minus": lines(canvas,5,12, 19,12); break;
            case "check": lines(canvas,5,12, 10,17, 20,7); break;
            case "edit": lines(canvas,5,16, 4,21, 9,20, 21,8, 16,3, 5,16); lines(canvas,13,6, 18,11); break;
            case "trash": lines(canvas,4,6, 20,6); lines(canvas,9,3, 15,3); lines(canvas,6,6, 7,21, 17,21, 18,6); lines(canvas,10,10, 10,17); lines(canvas,14,10, 14,17); break;
            case "star": case "star-filled":
                // Only "star-filled" switches to fill; "star" stays an outline.
                if (kind.endsWith("filled")) paint.setStyle(Paint.Style.FILL);
                // The ten points alternate between outer radius 9 and inner radius 4.5, starting
                // straight up at −π/2 and stepping π/5 (36°), which gives five outer tips.
                for (int i=0;i<10;i++){double a=-Math.PI/2+i*Math.PI/5;float r=i%2==0?9:4.5f;float x=12+(float)Math.cos(a)*r,y=12+(float)Math.sin(a)*r;if(i==0)path.moveTo(x,y);else path.lineTo(x,y);}
                path.close(); canvas.drawPath(path,paint); break;
            case "wifi":
                // Both arcs span 218° to 322°, centred on 270° (straight up). The fill style set
                // for the dot lasts only until the next draw resets it.
                canvas.drawArc(2,5,22,23,218,104,false,paint); canvas.drawArc(6,9,18,21,218,104,false,paint); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12,18,1.5f,paint); break;
            // Filling the closed polyline turns the three points into a solid triangle.
            case "play": paint.setStyle(Paint.Style.FILL); lines(canvas,8,5, 19,12, 8,19, 8,5); break;
            case "pause": lines(canvas,8,5, 8,19); lines(canvas,16,5, 16,19); break;
            case "search": canvas.drawCircle(10.5f,10.5f,6.5f,paint); lines(canvas,16,16, 21,21); break;
            case "close": lines(canvas,6,6, 18,18); lines(canvas,18,6, 6,18); break;
            case "chevron": lines(canvas,9,5, 16,12, 9,19); break;
            case "down": lines(canvas,5,9, 12,16, 19,9); break;
            case "profile": canvas.drawCircle(12,8,3.5f,paint); canvas.drawArc(4,13,20,26,190,160,false,paint); break;
            case "shield": lines(canvas,12,2, 20,5, 19,14, 16,19, 12,22, 8,19, 5,14, 4,5, 12,2); lines(canvas,8,11, 11,14, 16,9); break;
            // Outline circle, then a filled pie wedge from −90° sweeping 180°, which covers the
            // right half; useCenter = true closes the wedge through the centre.
            case "appearance": canvas.drawCircle(12,12,8,paint); paint.setStyle(Paint.Style.FILL); canvas.drawArc(4,4,20,20,-90,180,true,paint); break;
            case "info": canvas.drawCircle(12,12,9,paint); lines(canvas,12,11, 12,17); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12,7,1,paint); break;
            // The arc runs from 40° to 330°, leaving a 70° gap on the right that holds the
            // arrowhead.
            case "refresh": canvas.drawArc(4,4,20,20,40,290,false,paint); lines(canvas,15,3, 20,5, 20,10); break;
            case "update":
                lines(canvas, 12,3, 12,15); lines(canvas, 7,8, 12,3, 17,8);
                lines(canvas, 4,15, 4,20, 20,20, 20,15); break;
            case "eye":
                path.moveTo(2,12); path.cubicTo(7,3,17,3,22,12); path.cubicTo(17,21,7,21,2,12); canvas.drawPath(path,paint); canvas.drawCircle(12,12,3,paint); break;
            case "filter":
                lines(canvas,4,7, 20,7); lines(canvas,4,17, 20,17); canvas.drawCircle(9,7,2.5f,paint); canvas.drawCircle(15,17,2.5f,paint); break;
            default: canvas.drawRoundRect(4,4,20,20,5,5,paint); lines(canvas,8,12, 16,12);
        }
        canvas.restore();
    }

    /**
     * Draws one open polyline through the given x, y pairs using the shared path. The arguments
     * must hold an even count of at least two values, or the indexing runs past the end of the
     * array.
     */
    void lines(Canvas c, float... xy) {
        path.reset(); path.moveTo(xy[0],xy[1]); for(int i=2;i<xy.length;i+=2) path.lineTo(xy[i],xy[i+1]); c.drawPath(path,paint);
    }
    /**
     * The colour filter acts on the shared paint; the alpha is kept and scales the icon colour's own
     * alpha at each draw.
     */
    @Override public void setAlpha(int a) { alpha = a; }
    @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); }
    /**
     * Always reports translucent, whatever the colour's alpha.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
