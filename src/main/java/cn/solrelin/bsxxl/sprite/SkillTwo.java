/*
 * Drives a skill tile that clears the vertical line at its iRow. On the first tick after
 * occured(), logic walks every column index of that row, releasing idle ZuanShiSprite objects,
 * starting untriggered skills and breaking every background. After iSkillStillTime ticks it adds
 * time, scores 40 per release and releases touch. drawSkill shows a rotated band from the top of
 * the grid, and the inherited falling logic runs every tick.
 */
package cn.solrelin.bsxxl.sprite;

import android.graphics.Canvas;

import cn.solrelin.bsxxl.canvas.GameViewCanvas;
import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.Level;

public class SkillTwo extends Skill {

	private float fAnimLeftSpace;
	private float fAnimTopSpace;
	int iReleaseCount;
	protected SkillTwo(GameViewCanvas canvas) {
		super(canvas);
		iType = 12;
		// The frame count comes from bmpSkillIconAnim1 while bmpSkillIconAnim2 is drawn, so
		// bmpSkillIconAnim2 needs at least iAnimCount frames.
		iAnimCount = mCanvas.mAct.bmpSkillIconAnim1.length;
		// Insets the animation frame inside the icon by 7% of a cell width and 5% of a cell
		// height.
		fAnimLeftSpace = Const.iBgSpriteWidth * 0.07f;
		fAnimTopSpace = Const.iBgSpriteHeight * 0.05f;
	}
	
	private void drawIcon(Canvas canvas) {
		top = mCanvas.fStartPosY + fStartY + fY;
		// Both bitmaps are drawn with a null Paint, not mCanvas.mPaint.
		canvas.drawBitmap(mCanvas.mAct.bmpSkillIcon, iconLeft, top, null);
		canvas.drawBitmap(mCanvas.mAct.bmpSkillIconAnim2[iAnimIndex / iTime], (iconLeft + fAnimLeftSpace), (top + fAnimTopSpace), null);
		iAnimIndex++;
		if(iAnimIndex >= iAnimCount * iTime)
			iAnimIndex = 0;
	}
	
	@Override
	public void draw(Canvas canvas) {
		if(!bFinish)
			drawIcon(canvas);
	}

	@Override
	public void drawSkill(Canvas canvas) {
		// Puts the right edge of the rotated band on the right edge of cell iRow, at the top of
		// the grid. A 90 degree turn maps (x, y) to (-y, x).
		left = mCanvas.fStartPosX + (iRow + 1) * Const.iBgSpriteWidth;
		top = mCanvas.fStartPosY;
		mCanvas.mAct.matrix.setRotate(90);
		mCanvas.mAct.matrix.postTranslate(left, top);
		canvas.drawBitmap(mCanvas.mAct.bmpSkillOnes[iCount / 8], mCanvas.mAct.matrix, mCanvas.mPaint);
		mCanvas.mAct.matrix.reset();
	}

	@Override
	public void logic() {
		if(bOccured) {
			iCount++;
			if(1 == iCount) {
				for(int i = 0; i <= mCanvas.iColCount - 1; i++) {
					// Skips only cells marked -1, so a cell marked 1 is hit as well.
					if(i != iCol && -1 != mCanvas.iTargets[i][iRow] && null != mCanvas.sprites[i][iRow]) {
						if(mCanvas.sprites[i][iRow].isZuanShi() && !((ZuanShiSprite)mCanvas.sprites[i][iRow]).isReleasing()) {
							iReleaseCount++;
							// Keeps the largest released column index for this row.
							mCanvas.iReleaseMaxCol[iRow] = i > mCanvas.iReleaseMaxCol[iRow] ? i : mCanvas.iReleaseMaxCol[iRow];
							((ZuanShiSprite)mCanvas.sprites[i][iRow]).release(1);
						} 
						else {
							if(mCanvas.sprites[i][iRow].isSkill() && !((Skill)mCanvas.sprites[i][iRow]).bOccured) 
								((Skill)mCanvas.sprites[i][iRow]).occured();
						}
					}
					// Breaks the background for every column of the row, this skill's own cell
					// included.
					breakBg(i, iRow);
				}
			}
			if(iCount >= iSkillStillTime) {
				iCount = 0;
				bOccured = false;
				bFinish = true;
				mCanvas.sceneSprite.earnTime(1);
				Level.getInstance().addScore(iReleaseCount * 40);
				mCanvas.levelManager.setAddScore(iReleaseCount * 40);
				iReleaseCount = 0;
				mCanvas.levelManager.releaseTouchable();
			}
		}
		
		// A cell marked landed while fStartY is still above the target is put back to falling.
		if(2 == mCanvas.iTargets[iTargetCol][iRow] && fStartY < (iTargetCol * Const.iBgSpriteHeight)) {
			mCanvas.iTargets[iTargetCol][iRow] = 1;
			bShakeFinished = false;
			bDropable = true;
			iDropState = DROPSTATE_DROP;
		}
		if(mCanvas.bReleaseFinished || bDropable)
			drop();
	}

}
