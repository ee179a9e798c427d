/*
 * A fixed background tile whose pixel position is set once from its cell, row giving x and col
 * giving y, and whose type picks the bitmap.
 */
package cn.solrelin.bsxxl.sprite;

import android.graphics.Canvas;

import cn.solrelin.bsxxl.canvas.GameViewCanvas;
import cn.solrelin.bsxxl.utils.Const;

public class BgSprite {
    
    GameViewCanvas mCanvas;

    private float left;
    private float top;
    
    private int iType;
    
    public BgSprite(GameViewCanvas c, int col, int row) {
        mCanvas = c;
        left = mCanvas.fStartPosX + Const.iBgSpriteWidth * row;
        top = mCanvas.fStartPosY + Const.iBgSpriteHeight * col;
    }
    
    public int getiType() {
        return iType;
    }

    public void setiType(int iType) {
        this.iType = iType;
    }

    public void draw(Canvas canvas) {
        canvas.drawBitmap(mCanvas.mAct.bmpBgSprites[iType - 1], left, top, null);
    }

    /**
     * Type 2 becomes 1, any other becomes 0; draw needs a type of at least 1, since it indexes
     * bmpBgSprites[iType - 1].
     */
    public void destory() {
        this.iType = 2 == iType ? 1 : 0;
    }
    
}
