/*
 * Skill piece that, once fired, releases every diamond of the board's most common type.
 * getTheKindOfMost tallies the diamonds that are not releasing into iTypes by type and picks the
 * first type with the top count. logic releases the matching diamonds on the first frame after
 * firing; after iSkillStillTime frames it scores 40 per diamond, adds time and releases touch.
 * drawSkill draws cyan lines from this cell's centre to each matching diamond in the skill-five
 * releasing state. The falling icon is drawn until bFinish.
 */
package cn.solrelin.bsxxl.sprite;

import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import cn.solrelin.bsxxl.canvas.GameViewCanvas;
import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.Level;

public class SkillFive extends Skill {
    int iReleaseCount;
    int iMostType;
    /**
     * Makes the most common type be chosen once, by whichever of drawSkill or logic runs first
     * after firing, so the lines and the released diamonds use the same type.
     */
    boolean bFirst;
    int[] iTypes;
    private float fAnimLeftSpace;// 动画的左去除空白位置
    private float fAnimTopSpace;// 动画的上空白

    protected SkillFive(GameViewCanvas canvas) {
        super(canvas);
        iType = 15;
        bFirst = true;
        iAnimCount = mCanvas.mAct.bmpSkillIconAnim5.length;
        fAnimLeftSpace = Const.iBgSpriteWidth * 0.05f;
        fAnimTopSpace = Const.iBgSpriteHeight * 0.05f;
    }

    /**
     * 绘制下落过程中的图标
     */
    private void drawIcon(Canvas canvas) {
        top = mCanvas.fStartPosY + fStartY + fY;
        canvas.drawBitmap(mCanvas.mAct.bmpSkillIcon, iconLeft, top, null);
        canvas.drawBitmap(mCanvas.mAct.bmpSkillIconAnim5[iAnimIndex / iTime],
                iconLeft + fAnimLeftSpace, top + fAnimTopSpace, null);
        iAnimIndex++;
        // The index counts draws, and dividing by iTime picks the frame. With iAnimCount 5 and
        // iTime 3 the index runs 0 to 14, showing frames 0 to 4 for three draws each.
        if (iAnimIndex >= iAnimCount * iTime) {
            iAnimIndex = 0;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Both branches draw the icon; nothing is drawn once bFinish is set.
        if (!bFinish) {
            if (!bOccured) {
                drawIcon(canvas);
            } else {
                drawIcon(canvas);
            }
        }
    }

    /**
     * 画出连接到钻石的线
     */
    @Override
    public void drawSkill(Canvas canvas) {
        // Centre of this cell: with iRow 2 and a width of 60, x is fStartPosX + 150.
        left = (float) (mCanvas.fStartPosX + (iRow + 0.5) * Const.iBgSpriteWidth);
        top = (float) (mCanvas.fStartPosY + (iCol + 0.5) * Const.iBgSpriteHeight);

        mCanvas.mPaint.setColor(Color.CYAN);

        if (bFirst) {
            iMostType = getTheKindOfMost();
            bFirst = false;
        }

        for (int i = 0; i < mCanvas.iColCount; i++) {
            for (int j = 0; j < mCanvas.iRowCount; j++) {
                // Same filter as the release in logic, except that it requires
                // isReleasingBySkillFive instead of not releasing.
                if (mCanvas.iTargets[i][j] != -1
                        && mCanvas.sprites[i][j] != null
                        && mCanvas.sprites[i][j].isZuanShi()
                        && iMostType == mCanvas.sprites[i][j].getiType()
                        && ((ZuanShiSprite) mCanvas.sprites[i][j])
                        .isReleasingBySkillFive()) {
                    canvas.drawLine(left, top, (float) (mCanvas.fStartPosX + (j + 0.5)
                            * Const.iBgSpriteWidth), (float) (mCanvas.fStartPosY + (i + 0.5)
                            * Const.iBgSpriteHeight), mCanvas.mPaint);
                }
            }
        }
    }

    @Override
    public void logic() {
        if (bOccured) {
            if (bFirst) {
                iMostType = getTheKindOfMost();
                bFirst = false;
            }
            iCount += 1;
            // The release runs only on the frame the counter becomes 1; later frames just count
            // toward iSkillStillTime.
            if (iCount == 1) {
                for (int i = 0; i <= mCanvas.iColCount - 1; i++) {
                    for (int j = 0; j <= mCanvas.iRowCount - 1; j++) {

                        Log.e("skill", "mostType------" + iMostType + "  ;  " + iReleaseCount);
                        if (mCanvas.iTargets[i][j] != -1
                                && mCanvas.sprites[i][j] != null
                                && mCanvas.sprites[i][j].isZuanShi()
                                && iMostType == mCanvas.sprites[i][j].getiType() && !((ZuanShiSprite) mCanvas.sprites[i][j]).isReleasing()) {


                            iReleaseCount++;
                            // Keeps the largest released index for column j;
                            // SelectedSprite.startExchange rejects swaps whose col is not above
                            // it.
                            mCanvas.iReleaseMaxCol[j] = mCanvas.iReleaseMaxCol[j] > i ? mCanvas.iReleaseMaxCol[j]
                                    : i;
                            ((ZuanShiSprite) mCanvas.sprites[i][j]).release(2);


                            breakBg(i, j);
                        }
                    }
                }
            }
            // Ending: 12 released diamonds add 480 to both Level and levelManager, and resetting
            // iReleaseCount keeps the next award from counting them again.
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

        // When this piece's target cell is marked 2 and fStartY has not yet reached that cell's
        // height, the cell is set to 1 and the piece switches to DROPSTATE_DROP.
        if (mCanvas.iTargets[iTargetCol][iRow] == 2
                && fStartY < iTargetCol * Const.iBgSpriteHeight) {
            mCanvas.iTargets[iTargetCol][iRow] = 1;
            bShakeFinished = false;
            bDropable = true;
            iDropState = DROPSTATE_DROP;
        }

        // drop() runs each frame while the canvas reports release finished or this piece is marked
        // dropable.
        if (mCanvas.bReleaseFinished || bDropable) {
            drop();
        }
    }

    /**
     * 获取最多的那一种
     */
    private int getTheKindOfMost() {

        // A new tally on each call; every counted type must be below iZuanShiCount to index
        // iTypes.
        iTypes = new int[mCanvas.mAct.iZuanShiCount];

        for (int i = 0; i < mCanvas.iColCount; i++) {
            for (int j = 0; j < mCanvas.iRowCount; j++) {
                if (mCanvas.iTargets[i][j] != -1
                        && mCanvas.sprites[i][j] != null
                        && mCanvas.sprites[i][j].isZuanShi()
                        && !((ZuanShiSprite) mCanvas.sprites[i][j])
                        .isReleasing()) {
                    int type = mCanvas.sprites[i][j].getiType();
                    iTypes[type]++;
                }
            }
        }

        // Ties go to the lowest type: counts [3,5,5] give a maximum of 5 and kind 1. With no
        // counted diamonds every count is 0, so type 0 is returned.
        return getKind(getMax(mCanvas.mAct.iZuanShiCount - 1));

    }

    private int getKind(int max) {
        for (int i = 0; i < mCanvas.mAct.iZuanShiCount; i++) {
            if (max == iTypes[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Maximum of iTypes[0..x], found by recursion down to index 0; a negative x returns 0.
     */
    private int getMax(int x) {
        int i = 0;
        if (x > 0) {
            i = iTypes[x] > getMax(x - 1) ? iTypes[x] : getMax(x - 1);
        } else if (x == 0) {
            i = iTypes[0];
        }
        return i;
    }
}
