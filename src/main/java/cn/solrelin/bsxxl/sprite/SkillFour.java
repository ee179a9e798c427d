/*
 * Skill piece that, once fired, clears the 3x3 block centred on its own cell. On the first frame
 * after occured(), logic releases each non-releasing diamond there and fires any neighbouring
 * skill that has not fired, calling breakBg on every block cell inside the board. After
 * iSkillStillTime frames it scores 40 per diamond, adds time and releases touch. drawSkill
 * overlays a frame of bmpSkillFours, cropped where the block leaves the board, using edge flags
 * that draw sets once through checkAround. The falling icon is drawn until bFinish.
 */
package cn.solrelin.bsxxl.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import cn.solrelin.bsxxl.canvas.GameViewCanvas;
import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.Level;

public class SkillFour extends Skill {
    Bitmap bmp;
    int iReleaseCount;

    /**
     * True means the block reaches one cell that way; checkAround clears the flags at board edges.
     */
    boolean bLeft = true;
    boolean bRight = true;
    boolean bTop = true;
    boolean bBottom = true;

    boolean bFirst;

    private float fAnimLeftSpace;// 动画的左去除空白位置
    private float fAnimTopSpace;// 动画的上空白

    protected SkillFour(GameViewCanvas canvas) {
        super(canvas);
        iType = 14;
        bFirst = true;

        iAnimCount = mCanvas.mAct.bmpSkillIconAnim4.length;
        fAnimLeftSpace = Const.iBgSpriteWidth * 0.05f;
        fAnimTopSpace = Const.iBgSpriteHeight * 0.05f;
    }

    /**
     * 绘制下落过程中的图标
     */
    private void drawIcon(Canvas canvas) {
        top = mCanvas.fStartPosY + fStartY + fY;
        canvas.drawBitmap(mCanvas.mAct.bmpSkillIcon, iconLeft, top,
                mCanvas.mPaint);
        canvas.drawBitmap(mCanvas.mAct.bmpSkillIconAnim4[iAnimIndex / iTime],
                iconLeft + fAnimLeftSpace, top + fAnimTopSpace, mCanvas.mPaint);
        iAnimIndex++;
        if (iAnimIndex >= iAnimCount * iTime) {
            iAnimIndex = 0;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (!bFinish) {
            if (!bOccured) {
                drawIcon(canvas);
            } else {
                if (bFirst) {
                    bFirst = false;
                    // bFirst limits checkAround to the first draw after firing; until then all
                    // four flags stay true.
                    checkAround();
                }
                drawIcon(canvas);
            }
        }
    }

    /**
     * 画出9宫格
     */
    @Override
    public void drawSkill(Canvas canvas) {
        // The block's top-left corner is one cell up and left of the centre. At iRow 0, bLeft is
        // false, so left moves right by one width and the bitmap's left column is cropped away.
        left = mCanvas.fStartPosX + (iRow - 1) * Const.iBgSpriteWidth;
        top = mCanvas.fStartPosY + (iCol - 1) * Const.iBgSpriteHeight;

        int iCutLeft = 0;
        int iCutTop = 0;
        int iCutRight = 0;
        int iCutBottom = 0;

        mCanvas.mPaint.setColor(Color.MAGENTA);

        if (!bLeft) {
            left += Const.iBgSpriteWidth;
            iCutLeft = Const.iBgSpriteWidth;
        }
        if (!bRight) {
            iCutRight = Const.iBgSpriteWidth;
        }
        if (!bTop) {
            top += Const.iBgSpriteHeight;
            iCutTop = Const.iBgSpriteHeight;
        }
        if (!bBottom) {
            iCutBottom = Const.iBgSpriteHeight;
        }

        // The frame is iCount / 6: while logic counts 1 to 19, it picks frames 0 to 3, each for up
        // to six frames.
        bmp = Bitmap.createBitmap(
                mCanvas.mAct.bmpSkillFours[iCount / 6], iCutLeft, iCutTop,
                mCanvas.mAct.bmpSkillFours[iCount / 6].getWidth() - iCutLeft - iCutRight,
                mCanvas.mAct.bmpSkillFours[iCount / 6].getHeight() - iCutTop - iCutBottom);
        canvas.drawBitmap(bmp, left, top, mCanvas.mPaint);
    }

    /**
     * 检查周围图片的情况
     */
    private void checkAround() {
        // Each flag turns false when the neighbouring cell on that side would fall outside the
        // board.
        if (iCol - 1 < 0) {
            bTop = false;
        }
        if (iCol + 1 >= mCanvas.iColCount) {
            bBottom = false;
        }
        if (iRow - 1 < 0) {
            bLeft = false;
        }
        if (iRow + 1 >= mCanvas.iRowCount) {
            bRight = false;
        }
    }


    @Override
    public void logic() {
        if (bOccured) {
            iCount++;
            if (iCount == 1) {
                for (int i = -1; i <= 1; i++) {
                    for (int j = -1; j <= 1; j++) {
                        // Only in-board cells marked 2 in iTargets and holding a sprite are
                        // affected.
                        if (iCol + i >= 0 && iCol + i < mCanvas.iColCount
                                && iRow + j >= 0 && iRow + j < mCanvas.iRowCount
                                && mCanvas.iTargets[iCol + i][iRow + j] == 2
                                && mCanvas.sprites[iCol + i][iRow + j] != null) {

                            if (mCanvas.sprites[iCol + i][iRow + j].isZuanShi()
                                    && !((ZuanShiSprite) mCanvas.sprites[iCol
                                    + i][iRow + j]).isReleasing()) {

                                iReleaseCount++;
                                mCanvas.iReleaseMaxCol[iRow + j] = mCanvas.iReleaseMaxCol[iRow
                                        + j] > iCol + i ? mCanvas.iReleaseMaxCol[iRow
                                        + j] : iCol + i;

                                ((ZuanShiSprite) mCanvas.sprites[iCol + i][iRow
                                        + j]).release(1);
                            } else if ((i != 0 || j != 0)
                                    && mCanvas.sprites[iCol + i][iRow + j]
                                    .isSkill()
                                    && !((Skill) mCanvas.sprites[iCol + i][iRow
                                    + j]).bOccured) {
                                ((Skill) mCanvas.sprites[iCol + i][iRow + j])
                                        .occured();
                            }
                        }
                        // breakBg applies to every in-board cell of the block, whatever its target
                        // mark or sprite.
                        if (iCol + i >= 0 && iCol + i < mCanvas.iColCount
                                && iRow + j >= 0 && iRow + j < mCanvas.iRowCount) {
                            breakBg(iCol + i, iRow + j);
                        }

                    }
                }
            }

            // Ending: 7 released diamonds add 280 points, and the counter and release count return
            // to 0.
            if (iCount >= iSkillStillTime) {
                iCount = 0;
                bOccured = false;
                bFinish = true;
                Level.getInstance().addScore(iReleaseCount * 40);
                mCanvas.levelManager.setAddScore(iReleaseCount * 40);
                mCanvas.sceneSprite.earnTime(1);
                iReleaseCount = 0;
                mCanvas.levelManager.releaseTouchable();
            }
        }

        // Same drop check as SkillFive: the target cell changes from 2 to 1 and the piece enters
        // DROPSTATE_DROP.
        if (mCanvas.iTargets[iTargetCol][iRow] == 2
                && fStartY < iTargetCol * Const.iBgSpriteHeight) {
            mCanvas.iTargets[iTargetCol][iRow] = 1;
            bShakeFinished = false;
            bDropable = true;
            iDropState = DROPSTATE_DROP;
        }

        if (mCanvas.bReleaseFinished || bDropable) {
            drop();
        }
    }

}
