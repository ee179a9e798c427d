/*
 * A board gem sprite that draw renders once per frame in one of three states: usual, highlight or
 * bomb. release starts removal. It marks the shared canvas as busy, clears the selection if it
 * sits on this cell, and switches to highlight. Six lit frames later the bomb animation runs.
 * After its last frame the sprite clears its own cell in mCanvas.sprites and iTargets, restores
 * bSpriteAddable and lowers iReleasingCount, which release raised.
 */
package cn.solrelin.bsxxl.sprite;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cn.solrelin.bsxxl.canvas.GameViewCanvas;
import cn.solrelin.bsxxl.utils.Const;

public class ZuanShiSprite extends Sprite {
	private int iBombW,iBombH;
	private int color = Color.BLACK;
	private int iState;
	
	private static final int STATE_USUAL = 101;
	private static final int STATE_HIGHLIGHT = 102;
	private static final int STATE_BOMB = 103;
	
	private int iLightCount;
	/**
	 * Removal kind passed to release: 0 breaks the background and sets bScoreAddable at the end, 1
	 * sets bReleaseBySkill at the end, and 2 is what isReleasingBySkillFive checks.
	 */
	private int iKind;
	private boolean bFixed = false;
	
	public ZuanShiSprite(GameViewCanvas canvas, int type) {
		super(canvas);
		iState = STATE_USUAL;
		iType = type;
		bZuanShi = true;
		iBombW = Const.iBombWidths[iType];
		iBombH = Const.iBombHeights[iType];
		// nextInt(50) yields 0 to 49, so about one gem in fifty is created fixed.
		if (Const.random.nextInt(50) == 20) {
			bFixed = true;
		}
	}

	/**
	 * 判断是否是固定钻石块
	 * @return 是固定钻石块：true， 非固定钻石块 ：false
	 */
	public boolean isFixed() {
		return this.bFixed;
	}
	
	/** 
	 * @param kind: 0-普通消除，其他值为技能消除 
	 */
	public void release(int kind) {
		mCanvas.levelManager.bSpriteAddable = false;
		mCanvas.bReleaseFinished = false;
		mCanvas.iReleasingCount++;
		// The selection is matched by cell position, so a gem being removed cannot stay selected.
		if (mCanvas.selectedSprite != null && mCanvas.selectedSprite.getCol() == iCol && mCanvas.selectedSprite.getRow() == iRow) {
			mCanvas.selectedSprite.clear();
		}
		if (kind == 0) {
			breakBg(iCol, iRow);
		}
		iLightCount = 1;
		iKind = kind;
		iState = STATE_HIGHLIGHT;
	}
	
	/**
	 * True from the first release on, because iLightCount starts at 0 and is only set to 1 and
	 * then incremented.
	 */
	public boolean isReleasing() {
		return iLightCount != 0;
	}
	
	public boolean isReleasingBySkillFive() {
		return iLightCount != 0 && iKind == 2;
	}
	
	public void draw(Canvas canvas) {
		left = mCanvas.fStartPosX + iRow * Const.iBgSpriteWidth;
		top = mCanvas.fStartPosY + fStartY + fY;
		if (STATE_USUAL == iState) {
			drawInUsual(canvas);
		} else if (STATE_HIGHLIGHT == iState) {
			drawInHighLight(canvas);
		} else {
			drawInBomb(canvas);
		}
	}
	
	private void drawInUsual(Canvas canvas) {
		canvas.drawBitmap(mCanvas.mAct.bmpSprites[iType], left, top, null);
		if (bFixed) {
			canvas.drawBitmap(mCanvas.mAct.bmpSpriteFixed, left, top, null);
		}
	}
	
	private float fBombLeft, fBombTop;
	private int iBombCount;
	private void drawInHighLight(Canvas canvas) {
		canvas.drawBitmap(mCanvas.mAct.bmpSpritesLight[iType], left, top, null);
		if (bFixed) {
			canvas.drawBitmap(mCanvas.mAct.bmpSpriteFixed, left, top, null);
		}
		iLightCount++;
		// Counts run 2 to 7, so the lit bitmap is drawn six times before the switch, with the bomb
		// frame counter starting at 1.
		if (iLightCount == 7) {
			iBombCount = 1;
			iState = STATE_BOMB;
		}
	}
	
	private void drawInBomb(Canvas canvas) {
		if (iBombCount == 1) {
			// Centres the larger explosion on the cell, computed only on the first bomb frame so
			// the blast stays put. With a 60 px cell and a 100 px bomb image it starts 20 px left
			// of the cell.
			fBombLeft = left - iBombW / 2 + Const.iBgSpriteWidth / 2;
			fBombTop = top - iBombH / 2 + Const.iBgSpriteHeight / 2;
		}
		// Frames 1 to 14 map to bitmap indices 0 to 4, about three frames each, so each type needs
		// at least five bomb bitmaps.
		canvas.drawBitmap(mCanvas.mAct.bmpSpritesBombs[iType][iBombCount / 3], fBombLeft, fBombTop, null);
		iBombCount++;
		if (iBombCount >= 15) {
			iBombCount = 0;
			mCanvas.sprites[iCol][iRow] = null;
			if (iKind == 0) {
				mCanvas.bScoreAddable = true;
			} else if (iKind == 1) {
				mCanvas.bReleaseBySkill = true;
			}
			mCanvas.iTargets[iCol][iRow] = 0;
			mCanvas.iReleasingCount--;
			mCanvas.levelManager.bSpriteAddable = true;
		}
	}
	
	public void drawInSelected(Canvas canvas) {
		// The pulse lives on the shared canvas and moves by 0.025 per call between 0.675 and 1, so
		// every sprite drawn this way shares one pulse.
		if (mCanvas.bSmall) {
			mCanvas.fScale -= 0.025F;
			if (mCanvas.fScale <= 0.675F) {
				mCanvas.bSmall = false;
			}
		} else {
			mCanvas.fScale += 0.025F;
			if (mCanvas.fScale >= 1) {
				mCanvas.bSmall = true;
			}
		}
		left = mCanvas.fStartPosX + iRow * Const.iBgSpriteWidth;
		top = mCanvas.fStartPosY + fStartY + fY;
		// The shared matrix must be identity here: translate to the cell, then scale about its
		// centre. The reset afterwards leaves it ready for the next caller.
		mCanvas.matrix.preTranslate(left, top);
		mCanvas.matrix.postScale(mCanvas.fScale, mCanvas.fScale, left + Const.iBgSpriteWidth / 2, top + Const.iBgSpriteHeight / 2);
		canvas.drawBitmap(mCanvas.mAct.bmpSprites[iType], mCanvas.matrix, mCanvas.mPaint);
		mCanvas.matrix.reset();
	}
	
	public void drawScore(Canvas canvas) {
		left = mCanvas.fStartPosX + iRow * Const.iBgSpriteWidth;
		top = mCanvas.fStartPosY + fStartY + fY;
		if (iBombCount <= 15) {
			// Black means "not chosen yet", so the score colour is picked once at random from five
			// and then kept.
			if (color == Color.BLACK) {
				switch (Const.random.nextInt(5)) {
				case 0:
					color = Color.YELLOW;
					break;
				case 1:
					color = Color.GREEN;
					break;
				case 2:
					color = Color.rgb(200, 200, 255);
					break;
				case 3:
					color = Color.WHITE;
					break;
				case 4:
					color = Color.rgb(255, 204, 204);
					break;
				default:
					break;
				}
			}
			int alpha = 255;
			// From bomb frame 7 the text loses 25 alpha and rises 2 px per frame. At frame 14 the
			// alpha is 80 and the text sits 14 px higher.
			if (iBombCount >= 7) {
				alpha = 255 - (iBombCount - 7) * 25;
				top -= (iBombCount - 7) * 2;
			}
			mCanvas.mPaint.setAntiAlias(true);
		    // A 2 px black stroke is drawn first and the coloured fill over it at the same spot,
		    // giving outlined text.
		    mCanvas.mPaint.setColor(Color.BLACK);
		    mCanvas.mPaint.setAlpha(alpha);
		    mCanvas.mPaint.setStyle(Paint.Style.STROKE);
		    mCanvas.mPaint.setStrokeWidth(2);
		    mCanvas.mPaint.setTextSize(mCanvas.fScoreSize);
		    canvas.drawText(String.valueOf(iAddScore), left + (10 * Const.fDensity), top + (20 * Const.fDensity), mCanvas.mPaint);
		    mCanvas.mPaint.setStyle(Paint.Style.FILL);
		    mCanvas.mPaint.setColor(color);
		    mCanvas.mPaint.setAlpha(alpha);
			mCanvas.mPaint.setTextSize(mCanvas.fScoreSize);
			canvas.drawText(String.valueOf(iAddScore), left + (10 * Const.fDensity), top + (20 * Const.fDensity), mCanvas.mPaint);
			// mPaint is shared, so its alpha is restored for later users.
			mCanvas.mPaint.setAlpha(255);
		}
	}
}
