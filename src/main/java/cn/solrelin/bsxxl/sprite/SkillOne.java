/*
 * Drives a skill tile that clears the horizontal line at its iCol once triggered. On the first
 * tick after occured(), logic releases each idle ZuanShiSprite in that line, starts any
 * untriggered Skill there and breaks every background in the line. After iSkillStillTime ticks it
 * scores 40 per release, adds time and releases touch. The animated icon is drawn until the skill
 * finishes, and the inherited falling motion keeps running throughout.
 */
package cn.solrelin.bsxxl.sprite;

import android.graphics.Canvas;

import cn.solrelin.bsxxl.canvas.GameViewCanvas;
import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.Level;

public class SkillOne extends Skill {

	protected SkillOne(GameViewCanvas canvas) {
		super(canvas);
		iType = 11;
		// Sets the frame count that drawIcon wraps iAnimIndex on.
		iAnimCount = mCanvas.mAct.bmpSkillIconAnim1.length;
		fAnimLeftSpace = Const.iBgSpriteWidth * 0.05f;
	}
	
	private float fAnimLeftSpace;
	/**
	 * Counts the ZuanShiSprite releases made in the current run; the end-of-run score is read from
	 * it and it is then cleared.
	 */
	int iReleaseCount;
	
	private void drawIcon(Canvas canvas) {
		top = mCanvas.fStartPosY + fStartY + fY;
		canvas.drawBitmap(mCanvas.mAct.bmpSkillIcon, iconLeft, top, mCanvas.mPaint);
		canvas.drawBitmap(mCanvas.mAct.bmpSkillIconAnim1[iAnimIndex / iTime], (iconLeft + fAnimLeftSpace), top, mCanvas.mPaint);
		iAnimIndex++;
		// Each frame shows for iTime ticks and the index wraps after frame iAnimCount - 1. For
		// example, iAnimCount 5 and iTime 3 cycle iAnimIndex 0..14, which is frames 0..4.
		if(iAnimIndex >= iAnimCount * iTime)
			iAnimIndex = 0;
	}
	
	@Override
	public void draw(Canvas canvas) {
		if(!bFinish)
			drawIcon(canvas);
	}

	public void drawSkill(Canvas canvas) {
		left = mCanvas.fStartPosX;
		top = mCanvas.fStartPosY + fStartY + fY;
		// Each effect frame shows for 8 ticks, so iCount 17 draws frame 2. The band starts at the
		// grid's left edge so it spans the whole line.
		canvas.drawBitmap(mCanvas.mAct.bmpSkillOnes[iCount / 8], left, top, mCanvas.mPaint);
	}

	public void logic() {
		if(bOccured) {
			iCount++;
			// Clearing runs only on the first tick of a run, so each cell is hit once while iCount
			// counts on to iSkillStillTime.
			if(1 == iCount) {
				for(int i = 0; i <= mCanvas.iRowCount - 1; i++) {
					if(i != iRow && mCanvas.iTargets[iCol][i] == 2 && null != mCanvas.sprites[iCol][i]) {
						if(mCanvas.sprites[iCol][i].isZuanShi() && !((ZuanShiSprite)mCanvas.sprites[iCol][i]).isReleasing()) {
							iReleaseCount++;
							// iReleaseMaxCol[i] keeps the largest column index released in row i
							// so far.
							mCanvas.iReleaseMaxCol[i] = mCanvas.iReleaseMaxCol[i] > iCol ? mCanvas.iReleaseMaxCol[i] : iCol;
							((ZuanShiSprite)mCanvas.sprites[iCol][i]).release(1);
						} 
						else {
							// Starting another skill here chains effects; its bOccured check keeps
							// a skill from being started twice.
							if(i != iRow && mCanvas.sprites[iCol][i].isSkill() && !((Skill)mCanvas.sprites[iCol][i]).bOccured) 
								((Skill)mCanvas.sprites[iCol][i]).occured();

						}
					}
					// The background is broken for every cell in the line, this skill's own cell
					// included.
					breakBg(iCol, i);
				}
			}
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
		
		// If the cell is marked landed (2) but fStartY is still above the target position, the
		// sprite falls again. This check runs whether or not the skill is active, and drop follows
		// in the same tick.
		if(2 == mCanvas.iTargets[iTargetCol][iRow] && fStartY < (iTargetCol * Const.iBgSpriteHeight)) {
			mCanvas.iTargets[iTargetCol][iRow] = 1;
			bShakeFinished = false;
			bDropable = true;
			iDropState = DROPSTATE_DROP;
		}
		if(mCanvas.bReleaseFinished || bDropable)
		{
			drop();
		}
	}

}
