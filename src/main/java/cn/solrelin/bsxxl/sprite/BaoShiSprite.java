/*
 * A BaoShi board piece: drawn at its grid slot, pulsed when selected, moved by the inherited
 * drop(), and collected once it is settled at the slot the canvas reports for its row. bCollected
 * only ever becomes true, so setBaoShiCollected fires at most once per instance and the piece then
 * stops drawing.
 */
package cn.solrelin.bsxxl.sprite;

import android.graphics.Canvas;

import cn.solrelin.bsxxl.canvas.GameViewCanvas;
import cn.solrelin.bsxxl.utils.Const;

public class BaoShiSprite extends Sprite {
    
    private int iId;
    private float left;
    private float top;

    private boolean bCollected = false;
    
    public BaoShiSprite(GameViewCanvas v) {
        super(v);
        this.bBaoShi = true;
    }
    
    public int getiId() {
        return iId;
    }
    
    public void setiId(int id) {
        this.iId = id;
        // Type is offset from the id, e.g. id 3 gives type 22. The id is 1-based, since draw
        // indexes bmpBaoShiSprites[iId - 1].
        this.iType = id + 19;
    }
    
    public boolean getCollected() {
        return bCollected;
    }

    @Override
    public void draw(Canvas canvas) {
        left = mCanvas.fStartPosX + iRow * Const.iBgSpriteWidth;
        top = mCanvas.fStartPosY + fStartY + fY;
        if (!bCollected) {
            canvas.drawBitmap(mCanvas.mAct.bmpBaoShiSprites[iId - 1], left, top, null);
        }
    }

    @Override
    public void drawInSelected(Canvas canvas) {
        // Scale and direction live on the canvas, so all pulsing pieces share one phase; stepping
        // by 0.025 takes about 13 frames to go between 1 and 0.675.
        if (mCanvas.bSmall) {
            mCanvas.fScale -= 0.025f;
            if (mCanvas.fScale <= 0.675f) {
                mCanvas.bSmall = false;
            }
        } else {
            mCanvas.fScale += 0.025f;
            if (mCanvas.fScale >= 1f) {
                mCanvas.bSmall = true;
            }
        }
        left = mCanvas.fStartPosX + iRow * Const.iBgSpriteWidth;
        top = mCanvas.fStartPosY + fStartY + fY;
        mCanvas.matrix.preTranslate(left, top);
        mCanvas.matrix.postScale(mCanvas.fScale, mCanvas.fScale, 
                                left + Const.iBgSpriteWidth / 2,
                                top + Const.iBgSpriteHeight / 2);
        canvas.drawBitmap(mCanvas.mAct.bmpBaoShiSprites[iId - 1], 
                                 mCanvas.matrix, mCanvas.mPaint);
        // Reset so the shared matrix starts from identity on the next call; without it,
        // translations and scales would pile up.
        mCanvas.matrix.reset();
    }
    
    @Override
    public void logic() {
        // When the target cell holds 2 and fStartY is still above that cell's top (iTargetCol *
        // cell height), the marker becomes 1 and dropping starts.
        if (mCanvas.iTargets[iTargetCol][iRow] == 2) {
            if (fStartY < iTargetCol * Const.iBgSpriteHeight) {
                mCanvas.iTargets[iTargetCol][iRow] = 1;
                bShakeFinished = false;
                bDropable = true;
                iDropState = DROPSTATE_DROP;
            }
        }
        // 下落
        if (mCanvas.bReleaseFinished || bDropable) {
            drop();
        }
        
        if (!bCollected && 
                mCanvas.sceneSprite.getBottomFirst(mCanvas.iColCount - 1, iRow) == iCol && 
                !bDropable && 
                mCanvas.isDropFinished() &&
                !mCanvas.isReleasing()) {
            bCollected = true;
            mCanvas.bBaoShiCol = true;
            mCanvas.setBaoShiCollected(iId, iRow);
        }
    }

}
