/*
 * Drops the win or lose banner down a horizontally centred column, one step per draw call: a
 * quadratic fall from the top over counts 1-10, a rest at half screen height through 30, a fall
 * off the bottom by 40, then on the 41st call it posts MSG_RESULTANIM_FINISH and marks itself
 * finished.
 */
package cn.solrelin.bsxxl.sprite;

import android.graphics.Canvas;

import cn.solrelin.bsxxl.activity.GameViewActivity;
import cn.solrelin.bsxxl.canvas.GameViewCanvas;
import cn.solrelin.bsxxl.utils.Const;

public class AnimResultSprite {
    
    public static final int TYPE_WIN = 2001;
    public static final int TYPE_LOSE = 2002;
    
    private GameViewCanvas mCanvas;
    
    private float left;
    private float top;
    
    private int type;
    private int iCount;
    private boolean bFinish;
    
    private float len;
    
    public AnimResultSprite(GameViewCanvas v, int type) {
        mCanvas = v;
        this.type = type;
        iCount = 0;
        // Both banners are placed using the win bitmap's width.
        left = (Const.iScreenWidth - mCanvas.mAct.bmpWin.getWidth()) / 2;
        // At count 10, top = len*100 = screenHeight/2, meeting the hold position; at count 40 it
        // reaches screenHeight, the bottom edge.
        len = Const.iScreenHeight / 200f;
    }
    
    public boolean getFinish() {
        return bFinish;
    }
    
    public void draw(Canvas canvas) {
        // Any type other than TYPE_WIN draws the lose bitmap.
        if (TYPE_WIN == type) {
            canvas.drawBitmap(mCanvas.mAct.bmpWin, left, top, mCanvas.mPaint);
        } else {
            canvas.drawBitmap(mCanvas.mAct.bmpLose, left, top, mCanvas.mPaint);
        }
        iCount++;
        setTop();
        if (iCount >= 41) {
            mCanvas.mAct.mHandler.sendEmptyMessage(GameViewActivity.MSG_RESULTANIM_FINISH);
            bFinish = true;
            iCount = 0;
        }
    }
    
    private void setTop(){
        if (iCount <= 10) {
            top = len * iCount * iCount;
        } else if (iCount <= 30) {
            top = Const.iScreenHeight / 2;
        } else {
            top = Const.iScreenHeight / 2 + len * (iCount - 30) * (iCount - 30);
        }
    }

}
