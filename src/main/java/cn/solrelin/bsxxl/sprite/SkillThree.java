/*
 * Drives a skill tile that clears both lines through its cell. On the first tick after occured(),
 * logic first walks every column index at its iRow, then every row index at its iCol. For each
 * cell it releases idle ZuanShiSprite objects, starts untriggered skills and breaks backgrounds.
 * After iSkillStillTime ticks it scores 40 per release, adds time and releases touch. drawSkill
 * draws one flat band and one rotated copy to show the cross.
 */
package cn.solrelin.bsxxl.sprite;

import android.graphics.Canvas;

import cn.solrelin.bsxxl.canvas.GameViewCanvas;
import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.Level;

public class SkillThree extends Skill {

	protected SkillThree(GameViewCanvas canvas) {
		super(canvas);
		iType = 13;
		fAnimLeftSpace = Const.iBgSpriteWidth * 0.05f;
		// Insets the animation frame inside the icon by 5% of a cell on each axis.
		fAnimTopSpace = Const.iBgSpriteHeight * 0.05f;
		iAnimCount = mCanvas.mAct.bmpSkillIconAnim3.length;
	}

	private float fAnimLeftSpace;
	private float fAnimTopSpace;
	int iReleaseCount;
	
	private void drawIcon(Canvas canvas) {
		top = mCanvas.fStartPosY + fStartY + fY;
		canvas.drawBitmap(mCanvas.mAct.bmpSkillIcon, iconLeft, top, mCanvas.mPaint);
		canvas.drawBitmap(mCanvas.mAct.bmpSkillIconAnim3[iAnimIndex / iTime], (iconLeft + fAnimLeftSpace), (top + fAnimTopSpace), mCanvas.mPaint);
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
		left = mCanvas.fStartPosX + (iRow + 1) * Const.iBgSpriteWidth;
		top = mCanvas.fStartPosY + iCol * Const.iBgSpriteHeight;
		// Places the flat band from iCol * iBgSpriteHeight rather than fStartY, starting at the
		// grid's left edge.
		canvas.drawBitmap(mCanvas.mAct.bmpSkillOnes[iCount / 8], mCanvas.fStartPosX, top, mCanvas.mPaint);
		// A 90 degree turn about the origin maps (x, y) to (-y, x), so the bitmap lands at
		// negative x. Translating by (iRow + 1) cell widths then puts its right edge on the right
		// edge of cell iRow.
		mCanvas.mAct.matrix.setRotate(90);
		mCanvas.mAct.matrix.postTranslate(left, mCanvas.fStartPosY);
		canvas.drawBitmap(mCanvas.mAct.bmpSkillOnes[iCount / 8], mCanvas.mAct.matrix, mCanvas.mPaint);
		// Leaves the shared matrix as identity after use.
		mCanvas.mAct.matrix.reset();
	}

	@Override
	public void logic() {
		if(bOccured) {
			iCount++;
			if(1 == iCount) {
				for(int i = 0; i <= mCanvas.iColCount - 1; i++) {
					// This pass accepts any cell not marked -1. The second pass only takes cells
					// marked 2.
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
					// Skips the own cell here so breakBg hits it only once, in the second pass.
					if(i != iCol)
						breakBg(i, iRow);
				}
				for(int i = 0; i <= mCanvas.iRowCount - 1; i++) {
					if(i != iRow && mCanvas.iTargets[iCol][i] == 2 && null != mCanvas.sprites[iCol][i]) {
						if(mCanvas.sprites[iCol][i].isZuanShi() && !((ZuanShiSprite)mCanvas.sprites[iCol][i]).isReleasing()) {
							iReleaseCount++;
							mCanvas.iReleaseMaxCol[i] = mCanvas.iReleaseMaxCol[i] > iCol ? mCanvas.iReleaseMaxCol[i] : iCol;
							((ZuanShiSprite)mCanvas.sprites[iCol][i]).release(1);
						} 
						else {
							if(i != iRow && mCanvas.sprites[iCol][i].isSkill() && !((Skill)mCanvas.sprites[iCol][i]).bOccured) 
								((Skill)mCanvas.sprites[iCol][i]).occured();
						}
					}
					breakBg(iCol, i);
				}
			}
			// When the run ends, every release found by both passes is scored together, at 40
			// points each.
			if(iCount >= iSkillStillTime) {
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
		
		// A cell marked landed while fStartY is still above the target is put back to falling
		// before drop runs.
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
