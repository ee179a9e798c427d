/*
 * Holds one player selection on the board (the cell col,row plus an optional partner cell) and
 * animates swapping them frame by frame. The caller sets the partner with setNext, starts with
 * startExchange, then calls logic each frame to advance iExchangeCount, while draw paints the
 * moving sprites from that same counter. Non-freeze-drag types slide both sprites for
 * mCanvas.iExchangeTime frames and then swap the grid; clicks and non-freeze drags swap back and
 * slide in reverse when neither cell matches. Freeze drags move only the selected sprite and wait
 * for ExchangeFreezeDragSucces or ExchangeFreezeDragFailed. bNull marks a finished or rejected
 * selection.
 */
package cn.solrelin.bsxxl.sprite;

import android.graphics.Canvas;

import cn.solrelin.bsxxl.activity.GameViewActivity;
import cn.solrelin.bsxxl.canvas.GameViewCanvas;
import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.Level;
import cn.solrelin.bsxxl.utils.ModeManager;

/**
 * 选中的图片效果
 *
 */
public class SelectedSprite {
    // 非冻结点击交换
    public static final int TYPE_NFREEZE_CLICK = 111;

    // 非冻结托动交换
    public static final int TYPE_NFREEZE_DRAG = 112;

    // 冻结点击交换
    public static final int TYPE_FREEZE_CLICK = 113;

    // 冻结托动交换
    public static final int TYPE_FREEZE_DRAG = 114;

    /**
     * Board owner shared with the other sprites: it supplies the sprites grid, the origin
     * fStartPosX/fStartPosY, iReleaseMaxCol, iExchangeTime and, through mAct, the bitmaps.
     */
    GameViewCanvas mCanvas;

    // 当前选中精灵的位置信息
    private int col = -1;
    /**
     * -1 means no cell, and clear() restores it; col is the first index of sprites and maps to the
     * vertical position through getY, while row maps to the horizontal one through getX.
     */
    private int row = -1;

    // 与选中精灵交换的精灵位置信息
    private int nextCol = -1;
    /**
     * Must be set with setNext before startExchange for any type except TYPE_FREEZE_DRAG, because
     * startExchange reads iReleaseMaxCol[nextRow] and the grid at this cell.
     */
    private int nextRow = -1;

    // 当前绘制的位置信息
    private float left;
    /**
     * Scratch values reused by every draw method; the left/top parameters of draw hide them.
     */
    private float top;

    // 交换的计数器
    private int iExchangeCount = -1;
    // 是否交换了
    private boolean bExchange = false;
    // 是否交换失败了
    private boolean bExchangeFailed = false;
    /**
     * Holds one of the TYPE_ constants while swapping and 0 when idle. iExchangeCount is -1 when
     * idle and logic increments it before comparing, so the first animated frame uses 0.
     */
    private int iExchangeType;

    // 冻结 托动 绘制成功了
    private boolean bExchangeDragSuccesed = false;
    // 冻结 托动 绘制失败了
    private boolean bExchangeDragFailed = false;

    // 是否绘制选中钻石的边框
    private boolean bDrawSelected;

    // 空的不进行绘制 , 爆的位置会是空的
    public boolean bNull;

    /**
     * A new selection starts idle with bNull false, and it resets the canvas scale on creation.
     */
    public SelectedSprite(GameViewCanvas canvas, int icol, int irow) {
        this.col = icol;
        this.row = irow;
        mCanvas = canvas;
        mCanvas.resetScale();
    }

    public int getNextCol() {
        return nextCol;
    }

    public int getNextRow() {
        return nextRow;
    }

    public int getCol() {
        return col;
    }

    public int getRow() {
        return row;
    }

    public void setDrawSelected(boolean flag) {
        this.bDrawSelected = flag;
    }

    public boolean isNull() {
        return bNull;
    }

    /**
     * Pixel x of a grid cell: for example, with fStartPosX 10 and a sprite width of 60, row 3
     * gives 10 + 180 = 190.
     */
    private float getX(int row) {
        return mCanvas.fStartPosX + Const.iBgSpriteWidth * row;
    }

    private float getY(int col) {
        return mCanvas.fStartPosY + Const.iBgSpriteHeight * col;
    }

    public void setExchangeType(int iExchangeType) {
        this.iExchangeType = iExchangeType;
    }

    /**
     * Only sets a flag; logic consumes it on its next frame while in TYPE_FREEZE_DRAG.
     */
    public void ExchangeFreezeDragSucces() {
        this.bExchangeDragSuccesed = true;
    }

    public void ExchangeFreezeDragFailed() {
        this.bExchangeDragFailed = true;
    }

    public int getExchangeType() {
        return iExchangeType;
    }

    /**
     * 正在交换中
     */
    public boolean isInExchanging(int i, int j) {
        boolean result = false;

        // Only an active swap reports its cells; in freeze-drag mode the partner is not animated,
        // so only the selected cell counts.
        if (bExchange) {
            if (TYPE_FREEZE_DRAG != iExchangeType) {
                if ((i == col && j == row) || (i == nextCol && j == nextRow)) {
                    result = true;
                }
            } else {
                if ((i == col && j == row)) {
                    result = true;
                }
            }
        }

        return result;

    }

    /**
     * 设置与之交换的下一个图片坐标信息 。
     */
    public void setNext(int icol, int irow) {
        this.nextCol = icol;
        this.nextRow = irow;
    }

    public boolean getbExchange() {
        return bExchange;
    }

    public boolean getExchangeFailed() {
        return this.bExchangeFailed;
    }

    /**
     * 开始交换 并且设置是否在交换的标志位 。
     */
    public void startExchange(int iType) {

        // A swap starts only when col is greater than iReleaseMaxCol for its row, which SkillFour
        // and SkillFive set to the largest index they are releasing there. Otherwise bNull drops
        // the selection without animating.
        if (TYPE_FREEZE_DRAG == iType) {
            // 冻结托动 判断该动画是否应该消失
            if (col > mCanvas.iReleaseMaxCol[row]) {
                mCanvas.bReleaseFinished = false;
                this.iExchangeType = iType;
                this.bExchange = true;
            } else {
                this.bNull = true;
            }
        } else {
            // 判断coloum 和这个坐标时消失的坐标的冲突
            if (col > mCanvas.iReleaseMaxCol[row]
                    && nextCol > mCanvas.iReleaseMaxCol[nextRow]) {
                mCanvas.bReleaseFinished = false;
                this.iExchangeType = iType;
                this.bExchange = true;

                // Either sprite being BaoShi raises the canvas-wide bExchangeWithBaoShi flag.
                if (mCanvas.sprites[col][row].isBaoShi()
                        || mCanvas.sprites[nextCol][nextRow].isBaoShi()) {
                    mCanvas.bExchangeWithBaoShi = true;
                }
            } else {
                this.bNull = true;
            }
        }
    }

    /**
     * 清除精灵
     */
    public void clear() {
        // 无效化精灵
        bNull = true;

        // 清理位置信息
        col = -1;
        // Back to the idle values used before any swap; bNull stays true so the owner skips this
        // selection, per the field comment.
        row = -1;
        clearNext();
        // 设置交换类型
        iExchangeType = 0;

    }

    /**
     * 清除精灵的下一个预备位置信息
     */
    private void clearNext() {
        nextCol = -1;
        nextRow = -1;
    }

    /**
     * 绘制图片
     */
    private void drawSprite(Canvas canvas, int type, float left, float top) {
        // Types from 20 upward index the BaoShi bitmaps offset by 20: type 23 draws
        // bmpBaoShiSprites[3], and type 5 draws bmpSprites[5].
        if (type >= 20) {
            canvas.drawBitmap(mCanvas.mAct.bmpBaoShiSprites[type - 20], left,
                    top, null);
        } else {
            canvas.drawBitmap(mCanvas.mAct.bmpSprites[type], left, top, null);
        }
    }

    /**
     * 交换图片
     */
    private void drawSelectedSprite(Canvas canvas) {
        // Linear slide from the own cell toward the partner: with iExchangeTime 10, count 5,
        // nextRow = row + 1 and width 60, left lies 30 pixels right of the cell. The float cast
        // keeps the fraction.
        left = getX(row)
                + (nextRow - row) * Const.iBgSpriteWidth * (float) iExchangeCount
                / mCanvas.iExchangeTime;
        top = getY(col)
                + (nextCol - col) * Const.iBgSpriteHeight * (float) iExchangeCount
                / mCanvas.iExchangeTime;
        drawSprite(canvas, mCanvas.sprites[col][row].getiType(), left, top);

    }

    /**
     * 交换的另外一个图片的绘制
     */
    private void drawExchangedSprite(Canvas canvas) {
        // The partner slides the opposite way from its own cell, so the two sprites cross and end
        // in each other's place.
        left = getX(nextRow)
                + (row - nextRow) * Const.iBgSpriteWidth * (float) iExchangeCount
                / mCanvas.iExchangeTime;
        top = getY(nextCol)
                + (col - nextCol) * Const.iBgSpriteHeight * (float) iExchangeCount
                / mCanvas.iExchangeTime;
        drawSprite(canvas, mCanvas.sprites[nextCol][nextRow].getiType(), left,
                top);
    }

    /**
     * 绘制 冻结托动交换的图片
     */
    private void drawSelectedSpriteInFreeze(Canvas canvas, float left, float top) {
        drawSprite(canvas, mCanvas.sprites[col][row].getiType(), left, top);
    }

    /**
     * 绘制交换中的精灵
     */
    private void drawExchanging(Canvas canvas) {
        drawSelectedSprite(canvas);
        drawExchangedSprite(canvas);
    }

    /**
     * 精灵交换
     */
    private void exchange(int i, int j, int x, int y) {
        // Each sprite is given its new cell with exchangePosition, then the grid slots are swapped
        // through temp.
        mCanvas.sprites[i][j].exchangePosition(x, y);
        mCanvas.sprites[x][y].exchangePosition(i, j);

        Sprite temp = mCanvas.sprites[i][j];
        mCanvas.sprites[i][j] = mCanvas.sprites[x][y];
        mCanvas.sprites[x][y] = temp;
    }

    public void logic() {
        // Return slide after a failed swap: runs another iExchangeTime frames while
        // drawExchangeFailed moves the sprites back, then the selection ends as bNull.
        if (bExchangeFailed) {
            ++iExchangeCount;

            if (iExchangeCount >= mCanvas.iExchangeTime) {
                iExchangeCount = -1;
                this.bExchangeFailed = false;
                bNull = true;
                this.iExchangeType = 0;
            }
        } else if (bExchange) {
            // The counter grows without limit here; only the flags set from outside end this mode.
            if (TYPE_FREEZE_DRAG == iExchangeType) {
                // 冻结 拖动交换
                iExchangeCount++;
                if (bExchangeDragSuccesed) {
                    mCanvas.dismissHelper();
                    mCanvas.resetHitCount();

                    // The swap target is the canvas's iEndCol/iEndRow, not nextCol/nextRow.
                    exchange(col, row, mCanvas.iEndCol, mCanvas.iEndRow);

                    bExchangeDragSuccesed = false;
                    bNull = true;
                    bExchange = false;
                    iExchangeCount = -1;
                    iExchangeType = 0;
                }
                // Resetting the counter to -1 makes the return slide start from frame 0.
                if (bExchangeDragFailed) {
                    bExchangeDragFailed = false;
                    bExchangeFailed = true;
                    iExchangeCount = -1;
                }

            } else {
                ++iExchangeCount;

                // With iExchangeTime 8, counts 0 to 7 animate the slide and the swap happens when
                // the count reaches 8.
                if (iExchangeCount >= mCanvas.iExchangeTime) {
                    // 移动完成
                    iExchangeCount = 0;

                    // 交换两个精灵的位置信息到数组中
                    exchange(col, row, nextCol, nextRow);

                    // The grid is already swapped, so isExchangeSucces tests the new contents of
                    // both cells.
                    if (TYPE_NFREEZE_CLICK == iExchangeType
                            || TYPE_NFREEZE_DRAG == iExchangeType) {

                        if (mCanvas.isExchangeSucces(col, row)
                                || mCanvas.isExchangeSucces(nextCol, nextRow)) {
                            // A step is consumed only in MODE_GUANQIA above level 20, and the
                            // activity is told to refresh the step display.
                            if (ModeManager.MODE_GUANQIA == ModeManager
                                    .getInstance().getMode()
                                    && Level.getInstance().getLv() > 20) {
                                // 消除步数
                                mCanvas.sceneSprite.releaseStep();
                                mCanvas.mAct.mHandler
                                        .sendEmptyMessage(GameViewActivity.MSG_UPDATESTEP);
                            }

                            mCanvas.dismissHelper();
                            mCanvas.resetHitCount();

                            bNull = true;
                            bExchange = false;
                            iExchangeCount = -1;
                        } else {
                            // 交换失败了
                            bExchangeFailed = true;
                            // The grid is restored at once, so drawExchangeFailed draws the
                            // original sprites as it slides them back home.
                            iExchangeCount = -1;
                            // 重新换位
                            exchange(nextCol, nextRow, col, row);
                        }
                    } else {

                        // TYPE_FREEZE_CLICK keeps the swap without a match check.
                        mCanvas.dismissHelper();
                        mCanvas.resetHitCount();

                        bNull = true;
                        bExchange = false;
                        iExchangeCount = -1;
                    }
                }
            }
        }
    }

    /**
     * Draws the selection frame over the selected cell only while bDrawSelected is set.
     */
    public void drawSelected(Canvas canvas) {
        if (bDrawSelected) {
            left = mCanvas.fStartPosX + row * Const.iBgSpriteWidth;
            top = mCanvas.fStartPosY + col * Const.iBgSpriteHeight;
            canvas.drawBitmap(mCanvas.mAct.bmpSelected, left, top, null);
        }

    }

    /**
     * left/top are used only for a freeze drag, as the dragged sprite's position; nextCol/nextRow
     * hide the fields and are used only when a freeze drag fails.
     */
    public void draw(Canvas canvas, float left, float top, int nextCol,
                     int nextRow) {
        // bExchange stays true while the failure runs, so the !bExchangeFailed test stops the
        // forward and return slides being drawn together.
        if (bExchange && !bExchangeFailed) {
            if (TYPE_FREEZE_DRAG != iExchangeType) {
                drawExchanging(canvas);
            } else {
                drawSelectedSpriteInFreeze(canvas, left, top);
            }
        }

        if (bExchangeFailed) {
            if (TYPE_FREEZE_DRAG != iExchangeType) {
                drawExchangeFailed(canvas);
            } else {
                drawExchangeFailed(canvas, nextCol, nextRow);
            }
        }

    }

    /**
     * 绘制交换失败的动画
     */
    private void drawExchangeFailed(Canvas canvas) {
        // (iExchangeTime - count) falls from iExchangeTime to 0, so each sprite starts at the
        // other cell and returns home: with time 10 and count 3, it is 70% of the way toward the
        // other cell.
        left = getX(row)
                + (nextRow - row) * Const.iBgSpriteWidth
                * (float) (mCanvas.iExchangeTime - iExchangeCount)
                / mCanvas.iExchangeTime;
        top = getY(col)
                + (nextCol - col) * Const.iBgSpriteHeight
                * (float) (mCanvas.iExchangeTime - iExchangeCount)
                / mCanvas.iExchangeTime;

        drawSprite(canvas, mCanvas.sprites[col][row].getiType(), left, top);

        left = getX(nextRow)
                + (row - nextRow) * Const.iBgSpriteWidth
                * (float) (mCanvas.iExchangeTime - iExchangeCount)
                / mCanvas.iExchangeTime;
        top = getY(nextCol)
                + (col - nextCol) * Const.iBgSpriteHeight
                * (float) (mCanvas.iExchangeTime - iExchangeCount)
                / mCanvas.iExchangeTime;

        drawSprite(canvas, mCanvas.sprites[nextCol][nextRow].getiType(), left,
                top);

    }

    /**
     * 绘制 冻结拖动交换失败动画
     */
    private void drawExchangeFailed(Canvas canvas, int nextCol, int nextRow) {
        // Freeze-drag failure: only the selected sprite slides back, starting from the cell passed
        // in by draw.
        left = getX(row)
                + (nextRow - row) * Const.iBgSpriteWidth
                * (float) (mCanvas.iExchangeTime - iExchangeCount)
                / mCanvas.iExchangeTime;
        top = getY(col)
                + (nextCol - col) * Const.iBgSpriteHeight
                * (float) (mCanvas.iExchangeTime - iExchangeCount)
                / mCanvas.iExchangeTime;
        drawSprite(canvas, mCanvas.sprites[col][row].getiType(), left, top);
    }
}
