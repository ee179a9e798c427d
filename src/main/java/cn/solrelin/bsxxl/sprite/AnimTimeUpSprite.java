/*
 * Same drop-in, hold, drop-out motion as the result banner, for the time-up or step-up image: each
 * draw advances one step, and the 41st call posts MSG_TIMEUPANIM_FINISH and sets the finished
 * flag.
 */
package cn.solrelin.bsxxl.sprite;

import android.graphics.Canvas;

import cn.solrelin.bsxxl.activity.GameViewActivity;
import cn.solrelin.bsxxl.canvas.GameViewCanvas;
import cn.solrelin.bsxxl.utils.Const;

public class AnimTimeUpSprite {
    
    public static final int TYPE_TIMEUP = 1001;
    public static final int TYPE_STEPUP = 1002;
    
    private GameViewCanvas mCanvas;
    
    private float left;
    private float top;
    
    private int type;
    private int iCount;
    private boolean bFinish;
    
    private float len;
    
    public AnimTimeUpSprite(GameViewCanvas v, int type) {
        mCanvas = v;
        this.type = type;
        // Both images are centred by the time-up bitmap's width; top starts at 0, so the first
        // frame draws at the screen top.
        left = (Const.iScreenWidth - mCanvas.mAct.bmpTimeUp.getWidth()) / 2;
        len = Const.iScreenHeight / 200f;
    }
    
    public boolean getFinish() {
        return bFinish;
    }
    
    /**
     * Any type other than TYPE_TIMEUP draws the step-up bitmap, in both cases with no paint.
     */
    public void draw(Canvas canvas) {
        if (TYPE_TIMEUP == type) {
            canvas.drawBitmap(mCanvas.mAct.bmpTimeUp, left, top, null);
        } else {
            canvas.drawBitmap(mCanvas.mAct.bmpStepUp, left, top, null);
        }
        iCount++;
        setTop();
        // The counter resets to 0 but bFinish stays set, so continued calls replay the motion.
        if (iCount >= 41) {
            mCanvas.mAct.mHandler.sendEmptyMessage(GameViewActivity.MSG_TIMEUPANIM_FINISH);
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
