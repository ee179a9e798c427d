/*
 * Slides the achievement banner at half screen height, one step per draw call: in from the right,
 * held centred, out to the left, then posts MSG_ACHIEVEANIM_FINISH to the activity handler and
 * sets the finished flag.
 */
package cn.solrelin.bsxxl.sprite;

import android.graphics.Canvas;

import cn.solrelin.bsxxl.activity.GameViewActivity;
import cn.solrelin.bsxxl.canvas.GameViewCanvas;
import cn.solrelin.bsxxl.utils.Const;

public class AnimAchieveSprite {
    
    private GameViewCanvas mCanvas;
    
    private float left;
    private float top;
    
    private int width;
    private int centerx;
    
    private int iCount;
    private float len;
    
    private boolean bFinish;
    
    public AnimAchieveSprite(GameViewCanvas v) {
        mCanvas = v;
        iCount = 0;
        left = Const.iScreenWidth;
        top = Const.iScreenHeight / 2;
        width = mCanvas.mAct.bmpAchieve.getWidth();
        centerx = (Const.iScreenWidth - width) / 2;
        // len makes the curve meet the hold: at count 10, left = screenWidth - len*100 =
        // (screenWidth - width)/2, the centre; by count 40 the exit reaches about -width.
        len = (Const.iScreenWidth + width) / 200f;
    }
    
    public boolean getFinish() {
        return bFinish;
    }
    
    public void draw(Canvas canvas) {
        canvas.drawBitmap(mCanvas.mAct.bmpAchieve, left, top, mCanvas.mPaint);
        iCount++;
        setLeft();
        // Reached on the 41st call; the counter resets to 0 while bFinish stays true, so further
        // calls replay the slide.
        if (iCount >= 41) {
            mCanvas.mAct.mHandler.sendEmptyMessage(GameViewActivity.MSG_ACHIEVEANIM_FINISH);
            bFinish = true;
            iCount = 0;
        }
    }
    
    private void setLeft(){
        if (iCount <= 10) {
            left = Const.iScreenWidth - len * iCount * iCount;
        } else if (iCount <= 30) {
            left = centerx;
        } else {
            left = centerx - len * (iCount - 30) * (iCount - 30);
        }
    }

}
