/*
 * Paints a flat illustration of a household device, chosen by the kind string, into any bounds.
 * draw fits a 120-unit design square into the bounds, then adds a floor shadow and, when on, an
 * accent glow. It then composes the chosen device from the fill, material, line and circle
 * helpers. All of these share one Paint and one Path, so each drawing step sets the shader, colour
 * and style it needs before drawing. The alpha from setAlpha is applied once to the finished
 * picture.
 */
package com.quavarix.mikong;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

final class DeviceIllustration extends Drawable {
    /**
     * The Paint and Path are reused by every helper and every branch. Each helper leaves the style
     * at FILL, but colour, stroke width, cap and text settings persist into later steps.
     */
    final String kind; final boolean on, dark; final int accent; final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); final Path path=new Path();
    int alpha=255, ink=0xff45546b, body=0xffe2e8f0, white=0xfffafcff;
    DeviceIllustration(String kind,boolean on,int accent,boolean dark){this.kind=kind;this.on=on;this.accent=accent;this.dark=dark;}
    /**
     * The shader is cleared first so a gradient left from an earlier step cannot override the
     * colour; x is used for both corner radii.
     */
    void fill(Canvas c,float l,float t,float r,float b,float x,int color){p.setShader(null);p.setColor(color);p.setStyle(Paint.Style.FILL);c.drawRoundRect(l,t,r,b,x,x,p);}
    /**
     * With null positions the three gradient colours are spread evenly along the diagonal from
     * (l,t) to (r,b). Paint alpha is reset because it scales the shader's output. The half-unit
     * inset stroke adds a translucent white rim, and it leaves the paint colour set to that rim
     * colour.
     */
    void material(Canvas c,float l,float t,float r,float b,float x){p.setStyle(Paint.Style.FILL);p.setAlpha(255);p.setShader(new LinearGradient(l,t,r,b,new int[]{white,0xffdce5ed,0xffb7c5d4},null,Shader.TileMode.CLAMP));c.drawRoundRect(l,t,r,b,x,x,p);p.setShader(null);p.setStyle(Paint.Style.STROKE);p.setColor(0xb3ffffff);p.setStrokeWidth(.8f);c.drawRoundRect(l+.5f,t+.5f,r-.5f,b-.5f,x,x,p);p.setStyle(Paint.Style.FILL);}
    /**
     * xy holds flattened x,y pairs and needs at least one full pair; an odd count reads past the
     * end of the array. The shared path is reset on each call.
     */
    void line(Canvas c,int color,float width,float...xy){p.setColor(color);p.setShader(null);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(width);p.setStrokeCap(Paint.Cap.ROUND);path.reset();path.moveTo(xy[0],xy[1]);for(int i=2;i<xy.length;i+=2)path.lineTo(xy[i],xy[i+1]);c.drawPath(path,p);p.setStyle(Paint.Style.FILL);}
    void circle(Canvas c,float x,float y,float r,int color){p.setShader(null);p.setColor(color);p.setStyle(Paint.Style.FILL);c.drawCircle(x,y,r,p);}
    @Override public void draw(Canvas c){
        // Draw in a 120x120 design space centred in the bounds
        Rect b=getBounds();float s=Math.min(b.width(),b.height())/120f;c.save();
        // For 240x180 bounds, s is 1.5 and the origin moves to (30,0), so the 120-unit square
        // becomes a centred 180-pixel square.
        c.translate(b.centerX()-60*s,b.centerY()-60*s);c.scale(s,s);
        // The layer applies alpha to the composed picture as a whole, so overlapping shapes do not
        // show through each other when faded. The second restore at the end closes this layer.
        c.saveLayerAlpha(0,0,120,120,alpha);
        // Soft floor shadow
        p.setAlpha(255);p.setShader(new RadialGradient(60,99,40,new int[]{0x22425770,0x00425770},null,Shader.TileMode.CLAMP));
        // Scaling y by 0.2 about (60,99) squashes the circle into an 80x16 ellipse; save/restore
        // keeps the squash from reaching later drawing.
        c.save();c.scale(1f,.2f,60,99);c.drawCircle(60,99,40,p);c.restore();p.setShader(null);
        // The glow keeps the accent's RGB: for accent 0xff3366ff it fades from 0x1c3366ff at the
        // centre to fully transparent at radius 53.
        if(on){p.setShader(new RadialGradient(60,66,53,new int[]{(accent&0xffffff)|0x1c000000,accent&0xffffff},null,Shader.TileMode.CLAMP));c.drawCircle(60,66,53,p);p.setShader(null);}

        // Unknown kinds use the generic device in default, while a null kind throws
        // NullPointerException from the string switch.
        switch(kind){
            case "humidifier": case "purifier": {
                material(c,34,14,86,99,12);fill(c,39,18,81,25,6,ink);
                circle(c,60,42,8,0xfff2f6fa);circle(c,60,42,3,on?accent:body);
                // Horizontal grille lines run at y=62 to 86, seven in all.
                for(int y=62;y<90;y+=4)line(c,0xffb6c6d5,.8f,42,y,78,y);
                if(kind.equals("humidifier")){line(c,0xff9eb9d2,2,51,10,53,4);line(c,0xff9eb9d2,2,64,9,66,2);}
                break;
            }
            case "vacuum": {
                // The darker oval sits 7 units lower than the top oval and shows as the rim
                // beneath it. Its colour is set explicitly because this branch does not start with
                // a helper.
                p.setColor(0xff9dacc1);c.drawOval(16,47,104,94,p);
                p.setShader(new LinearGradient(20,40,80,90,white,body,Shader.TileMode.CLAMP));c.drawOval(16,40,104,88,p);p.setShader(null);
                fill(c,46,46,72,56,6,0xff8fa5b9);fill(c,50,42,68,51,6,white);circle(c,81,62,2,on?accent:ink);
                break;
            }
            case "speaker": {
                material(c,34,18,86,100,20);fill(c,38,19,82,33,13,ink);
                // A dot grid of 8 columns by 9 rows, 72 dots.
                for(int y=45;y<89;y+=5)for(int x=43;x<80;x+=5)circle(c,x,y,.65f,0xff92a5b8);
                fill(c,51,22,69,24,1,on?accent:0xff97a6b7);break;
            }
            case "camera": case "doorbell": {
                material(c,37,18,83,87,18);fill(c,41,23,79,65,17,ink);
                circle(c,60,44,12,0xff748ca4);circle(c,60,44,8,0xff243c56);circle(c,57,41,3,0xffa9dcf3);
                // A camera gets a neck and base; a doorbell gets a button dot instead.
                if(kind.equals("camera")){material(c,53,83,67,95,4);material(c,37,93,83,100,6);}else circle(c,60,74,4,on?accent:white);
                break;
            }
            case "lamp": {
                fill(c,56,50,64,93,3,0xff9eafbe);material(c,37,90,83,98,6);
                // quadTo through (60,70) bows the shade's lower edge downward.
                path.reset();path.moveTo(42,23);path.lineTo(78,23);path.lineTo(92,59);path.quadTo(60,70,28,59);path.close();
                // setAlpha(255) is needed because the preceding material call left the paint
                // colour translucent, which would otherwise dim this gradient.
                p.setAlpha(255);p.setShader(new LinearGradient(30,20,90,60,new int[]{white,0xffd3dde7,0xff95a7b9},null,Shader.TileMode.CLAMP));c.drawPath(path,p);p.setShader(null);
                fill(c,34,58,86,62,3,on?0xffffdfa1:body);break;
            }
            case "door": {
                material(c,32,22,66,97,9);material(c,75,22,90,69,5);fill(c,43,77,55,80,1,on?accent:0xffa0b2c5);break;
            }
            case "climate": case "sensor": case "gateway": case "button": {
                // A radius of 29 on the 66-unit square makes the sensor, gateway and button bodies
                // nearly round.
                material(c,27,27,93,95,kind.equals("climate")?12f:29f);
                // The text size, typeface and alignment stay on the shared paint after this
                // branch.
                if(kind.equals("climate")){fill(c,35,39,85,72,8,0xffeff5f8);p.setColor(ink);p.setTextSize(19);p.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));p.setTextAlign(Paint.Align.CENTER);c.drawText("24°",60,63,p);}
                else if(kind.equals("sensor")){fill(c,33,40,87,75,16,0xffeff5fa);line(c,0xffbdc9d7,1,40,56,80,56);}
                else{circle(c,60,60,18,white);circle(c,60,60,4,on?accent:body);}
                break;
            }
            case "projector": {
                material(c,18,37,102,90,13);fill(c,24,46,96,80,9,0xffbac8d7);circle(c,75,63,16,ink);circle(c,75,63,11,0xff759bbd);circle(c,75,63,7,0xff263f5b);circle(c,71,59,3,0xffc3e8ff);
                for(int y=53;y<76;y+=5)line(c,0xff8197ac,1.4f,31,y,46,y);fill(c,35,30,80,39,6,white);break;
            }
            case "tv": {
                material(c,12,23,108,83,8);fill(c,17,28,103,78,4,ink);p.setShader(new LinearGradient(20,30,100,75,on?0xff8fbbe5:0xff627a94,on?0xffb8dcd4:0xff2d4055,Shader.TileMode.CLAMP));c.drawRoundRect(19,30,101,76,3,3,p);p.setShader(null);line(c,ink,4,37,85,29,96);line(c,ink,4,83,85,91,96);break;
            }
            case "ceiling": {
                p.setColor(0xffacbccd);c.drawOval(17,35,103,72,p);p.setShader(new LinearGradient(20,35,90,70,white,body,Shader.TileMode.CLAMP));c.drawOval(17,30,103,65,p);p.setShader(null);p.setColor(on?0xfffff5d4:white);c.drawOval(24,38,96,60,p);break;
            }
            case "fridge": {
                material(c,33,12,87,102,8);line(c,0xffa5b5c8,1,34,57,86,57);fill(c,76,31,79,49,1.5f,ink);fill(c,76,65,79,85,1.5f,ink);break;
            }
            case "switch": {
                // Two 28-wide rocker panes start at x=30 and x=62, each with an indicator bar near
                // its foot.
                material(c,24,20,96,96,12);for(int i=0;i<2;i++){int x=30+i*32;material(c,x,28,x+28,87,5);fill(c,x+10,76,x+18,79,1.5f,on?accent:0xffa8b7c8);}break;
            }
            case "strip": {
                // The same polyline is stroked 15 wide, then 9 wide on top, leaving a 3-unit
                // outline on each side.
                line(c,0xffafbccc,15,24,29,77,29,88,38,88,56,78,65,38,65,28,74,28,87,38,94,90,94);
                line(c,on?0xffffdda0:white,9,24,29,77,29,88,38,88,56,78,65,38,65,28,74,28,87,38,94,90,94);break;
            }
            case "curtain": {
                // off is half the gap at the centre. When on, the panels span 21 to 45 and 75 to
                // 99; when off, they almost meet.
                fill(c,16,18,104,23,3,ink);material(c,21,26,99,94,3);float off=on?15:2;
                // Each fold is a 9-unit horizontal gradient stripe, and Math.min trims the last
                // stripe at the panel edge.
                for(int side=0;side<2;side++){float l=side==0?21:60+off,r=side==0?60-off:99;fill(c,l,26,r,94,2,0xff9babbc);for(float x=l+1;x<r;x+=9){p.setShader(new LinearGradient(x,0,x+9,0,0xffdce6ef,0xff8fa1b4,Shader.TileMode.CLAMP));c.drawRect(x,26,Math.min(r,x+9),94,p);}}p.setShader(null);break;
            }
            case "ac": {
                // When on, three airflow strokes use the accent at half alpha.
                material(c,9,32,111,73,11);fill(c,16,60,104,71,5,ink);fill(c,19,63,101,65,1,0xff8fa2b5);line(c,0xffbcc8d4,1,19,69,101,69);circle(c,97,45,1.8f,on?accent:0xffadb9c8);if(on){line(c,(accent&0xffffff)|0x80000000,2,38,81,34,89);line(c,(accent&0xffffff)|0x80000000,2,60,81,60,93);line(c,(accent&0xffffff)|0x80000000,2,82,81,86,89);}break;
            }
            case "microwave": {
                material(c,14,33,106,89,10);fill(c,21,41,82,81,5,ink);fill(c,25,46,71,77,3,0xff728ca6);fill(c,75,48,78,73,1.5f,0xffd7e4ef);circle(c,93,52,5,white);circle(c,93,70,5,white);break;
            }
            case "remote": {
                material(c,43,12,77,105,15);circle(c,60,28,5,on?accent:ink);circle(c,60,53,11,0xffabbacd);circle(c,60,53,6,white);for(int y=74;y<94;y+=9){circle(c,53,y,2.2f,ink);circle(c,66,y,2.2f,ink);}break;
            }
            case "plug": {
                material(c,32,20,88,97,15);fill(c,41,32,79,68,10,0xfff2f6fa);fill(c,48,42,52,54,2,ink);fill(c,67,42,71,54,2,ink);fill(c,57,58,63,62,2,ink);circle(c,60,83,4,on?accent:0xffa5b6c8);break;
            }
            case "lock": {
                material(c,43,10,77,105,11);fill(c,47,15,73,56,8,ink);circle(c,60,32,6,0xff7691ac);fill(c,52,62,95,70,5,0xff72899e);break;
            }
            default: {
                material(c,28,24,92,96,13);fill(c,35,32,85,63,6,ink);circle(c,60,80,5,on?accent:white);
            }
        }
        // These restores balance the save and the saveLayerAlpha at the top of draw.
        c.restore();c.restore();
    }
    /**
     * The new alpha takes effect in the next draw through the layer; invalidateSelf requests that
     * draw.
     */
    @Override public void setAlpha(int alpha){this.alpha=alpha;invalidateSelf();}
    @Override public void setColorFilter(ColorFilter cf){}
    /**
     * Reported as translucent because the area around the device is left transparent and alpha can
     * fade the whole image.
     */
    @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
}
