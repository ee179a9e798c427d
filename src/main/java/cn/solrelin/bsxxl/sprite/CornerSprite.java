/*
 * Draws one frame corner bitmap at a fixed pixel position; the bitmap is picked once in the
 * constructor from the activity's bmpFrame_ fields by the Type value.
 */
package cn.solrelin.bsxxl.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import cn.solrelin.bsxxl.canvas.GameViewCanvas;

public class CornerSprite {
    
    public static enum Type {
        lt, lb, rt, rb, lti, lbi, rti, rbi;
    }
    
    Bitmap bmp;
    private float left;
    private float top;
    
    public CornerSprite(GameViewCanvas c, float left, float top, Type t) {
        this.left = left;
        this.top = top;
        // The constants ending in i map to the _inner bitmaps, the others to the plain ones; the
        // default branch is unreachable for the eight constants, and a null Type throws
        // NullPointerException at the switch.
        switch (t) {
            case lt:
                bmp = c.mAct.bmpFrame_lt;
                break;
            case rt:
                bmp = c.mAct.bmpFrame_rt;
                break;
            case lb:
                bmp = c.mAct.bmpFrame_lb;
                break;
            case rb:
                bmp = c.mAct.bmpFrame_rb;
                break;
            case lti:
                bmp = c.mAct.bmpFrame_lt_inner;
                break;
            case rti:
                bmp = c.mAct.bmpFrame_rt_inner;
                break;
            case lbi:
                bmp = c.mAct.bmpFrame_lb_inner;
                break;
            case rbi:
                bmp = c.mAct.bmpFrame_rb_inner;
                break;
            default:
                break;
        }
    }
    
    public void draw(Canvas canvas) {
        canvas.drawBitmap(bmp, left, top, null);
    }
}
