/*
 * Shows a move hint as two copies of the helper bitmap, rotated into opposite orientations and
 * centred on one edge of a board cell, and wobbles them. setPos lays out the pair once per change
 * of cell or direction, draw advances a sine phase each frame and shifts the two copies in
 * opposite directions, and dismiss resets the phases so the next hint starts still.
 */
package cn.solrelin.bsxxl.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import cn.solrelin.bsxxl.canvas.GameViewCanvas;
import cn.solrelin.bsxxl.utils.Const;

public class HelpSprite {
    
    public static final int DIR_LEFT = 1;
    public static final int DIR_RIGHT = 2;
    public static final int DIR_TOP = 3;
    public static final int DIR_DOWN = 4;
    
    private GameViewCanvas mCanvas;
    
    private Bitmap[] bmp;
    
    /**
     * 提示图标的坐标
     */
    private float left;
    private float top;

    /**
     * 存放提示位置的数组元素坐标
     */
    private int iCol;
    private int iRow;
    /**
     * One of the DIR_ constants; it starts at 0, so the first setPos with a valid direction always
     * lays out the pair.
     */
    private int iDir;
    
    /**
     * 第二张提示图标相对第一张的偏移
     */
    private int iStartOff_X;
    private int iStartOff_Y;
    
    /**
     * 提示图标的宽和高
     */
    private int iWidth;
    private int iHeight;
    
    /**
     * 提示移动控制参数
     */
    private float fThta_H = 0f;
    private float fThta_V = 0f;

    private float fH;
    private float fV;
    
    final float PI = 3.1415925f;
    /**
     * delt is PI/10, so twenty draw calls make one full sine cycle.
     */
    private float delt = 0.31415924f;
    
    public HelpSprite(GameViewCanvas c) {
        mCanvas = c;
        bmp = new Bitmap[2];
        iWidth = mCanvas.mAct.bmpHelper.getWidth();
        iHeight = mCanvas.mAct.bmpHelper.getHeight();
    }
    
    public void setPos(int col, int row, int dir) {
        // Skipped when nothing changed, because laying out creates new rotated bitmaps; an unknown
        // direction only moves left and top to the cell origin and keeps the old bitmaps.
        if (iDir != dir || iCol != col || iRow != row) {
            iCol = col;
            iRow = row;
            iDir = dir;
            left = mCanvas.fStartPosX + iRow * Const.iBgSpriteWidth;
            top = mCanvas.fStartPosY + iCol * Const.iBgSpriteHeight;
            switch (dir) {
                case DIR_LEFT:
                    bmp[0] = mCanvas.mAct.bmpHelper;
                    bmp[1] = rotateBitmap(mCanvas.mAct.bmpHelper, 180, false);
                    // bmp的left，对准元素坐标，左移半宽
                    left -= (iWidth / 2);
                    // bmp[1]画在bmp[0]的正下方
                    iStartOff_X = 0;
                    iStartOff_Y = iHeight;
                    // bmp的top，两张图标以元素竖直中心为界上下排列
                    top += (Const.iBgSpriteHeight / 2 - iHeight);
                    break;
                case DIR_RIGHT:
                    bmp[0] = rotateBitmap(mCanvas.mAct.bmpHelper, 180, false);
                    bmp[1] = mCanvas.mAct.bmpHelper;
                    iStartOff_X = 0;
                    iStartOff_Y = iHeight;
                    top += (Const.iBgSpriteHeight / 2 - iHeight);
                    // Centres the pair on the cell's right edge, mirroring the left case.
                    left += Const.iBgSpriteWidth - iWidth / 2;
                    break;
                case DIR_TOP:
                    bmp[0] = rotateBitmap(mCanvas.mAct.bmpHelper, 90, false);
                    bmp[1] = rotateBitmap(mCanvas.mAct.bmpHelper, -90, false);
                    // A 90-degree rotation swaps width and height, so the horizontal offset and
                    // centring use iHeight and the vertical half-size is iWidth / 2.
                    iStartOff_X = iHeight;
                    iStartOff_Y = 0;
                    left += (Const.iBgSpriteWidth / 2 - iHeight);
                    top -= (iWidth / 2);
                    break;
                case DIR_DOWN:
                    bmp[0] = rotateBitmap(mCanvas.mAct.bmpHelper, -90, false);
                    bmp[1] = rotateBitmap(mCanvas.mAct.bmpHelper, 90, false);
                    iStartOff_X = iHeight;
                    iStartOff_Y = 0;
                    left += (Const.iBgSpriteWidth / 2 - iHeight);
                    // Centres the pair on the cell's bottom edge.
                    top += Const.iBgSpriteHeight - iWidth / 2;
                    break;
                default:
                    break;
            }
        }
    }
    
    private Bitmap rotateBitmap(Bitmap src, int degrees, boolean isRecycle) {
        // Multiples of 360, including 0, return the source itself; otherwise createBitmap makes a
        // new rotated copy. Every caller passes false, so the shared helper bitmap is never
        // recycled.
        if (degrees % 360 != 0) {
            int w = src.getWidth();
            int h = src.getHeight();
            Matrix matrix = new Matrix();
            matrix.setRotate(degrees);
            Bitmap dst = Bitmap.createBitmap(src, 0, 0, w, h, matrix, false);
            if (isRecycle) {
                if (dst != src) {
                    src.recycle();
                }
            }
            matrix.reset();
            src = dst;
        }
        return src;
    }
    
    public void dismiss() {
        fThta_H = 0f;
        fThta_V = 0f;
    }
    
    public void draw(Canvas canvas) {
        // Only the axis matching the direction advances; the other phase is forced to 0 so its
        // offset stays 0.
        switch (iDir) {
            case DIR_LEFT:
                fThta_H += delt;
                fThta_V = 0;
                break;
            case DIR_RIGHT:
                fThta_H += delt;
                fThta_V = 0;
                break;
            case DIR_TOP:
                fThta_V += delt;
                fThta_H = 0;
                break;
            case DIR_DOWN:
                fThta_V += delt;
                fThta_H = 0;
                break;
            default:
                break;
        }
        
        // Wrapping keeps the phase in [0, 2PI), so it stays small instead of growing without
        // bound.
        if (fThta_H >= 2 * PI) {
            fThta_H %= 2 * PI;
        }
        if (fThta_V >= 2 * PI) {
            fThta_V %= 2 * PI;
        }
        // Amplitude is 3 pixels; e.g. after 5 frames theta is about PI/2, giving fH = 3, and the
        // second copy, which subtracts, moves 3 the other way, so the copies end 6 pixels apart
        // along that axis.
        fH = 3 * (float) Math.sin(fThta_H);
        fV = 3 * (float) Math.sin(fThta_V);
        canvas.drawBitmap(bmp[0], left + fH, top + fV, mCanvas.mPaint);
        canvas.drawBitmap(bmp[1], left + iStartOff_X - fH, 
                top + iStartOff_Y - fV, mCanvas.mPaint);
    }

}
