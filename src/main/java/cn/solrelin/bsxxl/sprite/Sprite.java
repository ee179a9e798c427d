/*
 * Holds one grid piece's position and its falling animation, shared by all piece kinds. The
 * placement methods set iCol, iRow, iTargetCol and fStartY and mark the cell in mCanvas.iTargets.
 * The marks seen here are 0 for a vacated cell, 1 for a cell claimed by a falling piece and 2 for
 * a landed one; -1 cells are skipped. Each tick, logic calls drop, which runs a quadratic fall to
 * the target row and then a bounce. The bounce's end marks the cell 2 and stops dropping.
 * resetTarget moves a piece down into the lowest empty cell of its row.
 */
package cn.solrelin.bsxxl.sprite;

import android.graphics.Canvas;

import cn.solrelin.bsxxl.canvas.GameViewCanvas;
import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.ModeManager;

public class Sprite {

	/**
	 * The drop states: DROP falls, SHAKE bounces, STOP does nothing in drop.
	 */
	protected static final int DROPSTATE_DROP = 101;
	protected static final int DROPSTATE_SHAKE = 102;
	protected static final int DROPSTATE_STOP = 103;
	
	public boolean bDropable = true; 
	protected int iDropState = DROPSTATE_DROP;
	protected GameViewCanvas mCanvas;
	protected boolean bBaoShi;
	protected boolean bZuanShi;
	protected boolean bSkill;
	protected boolean bInAdder;
	protected boolean bExchanging;
	protected int iRow;
	protected int iCol;
	protected int iType;
	protected int iTargetCol;
	protected int iAddScore = 20;
	protected float fX;
	protected float fY;
	protected float iconLeft;
	protected float left;
	protected float top;
	protected float fStartY;
	protected float fShakeTime;
	protected float fShakeTotalT;
	protected boolean bShakeUp;
	protected boolean bShakeDown;
	protected boolean bShakeFinished;
	protected boolean bShake;
	
	public int getCol(){return iCol;}
	public int getRow(){return iRow;}
	public int getTargetCol(){return iTargetCol;}
	public int getiType() {return iType;}
	/**
	 * Caps the score at 100.
	 */
	public void setScore(int score) {iAddScore = score > 100 ? 100 : score;}
	public int getScore() {return iAddScore;}
	/**
	 * Takes the argument only while iType is -1; any other current value is kept.
	 */
	public void setiType(int iType) {this.iType = -1 != this.iType ? this.iType : iType;}
	public boolean isZuanShi() {return bZuanShi;}
	public boolean isBaoShi() {return bBaoShi;}
	public boolean isSkill() {return bSkill;}
	
	public Sprite(GameViewCanvas canvas) {
		mCanvas = canvas;
	}
	
	/**
	 * Starts a piece in the adder above the grid. fStartY comes from the given iCol, while iCol
	 * and iTargetCol become targetCol and that cell is claimed with 1.
	 */
	public void setFirstPosition(int iCol, int iRow, int targetCol) {
		bInAdder = true;
		this.iCol = targetCol;
		this.iRow = iRow;
		iTargetCol = targetCol;
		mCanvas.iTargets[iTargetCol][iRow] = 1;
		fStartY = iCol * Const.iBgSpriteHeight;
		fX = iRow * Const.iBgSpriteWidth;
	}
	
	/**
	 * Places a piece as landed, marking its cell 2 and fixing iconLeft from iRow.
	 */
	public void setPosition(int iCol, int iRow) {
		bInAdder = false;
		this.iCol = iCol;
		this.iRow = iRow;
		iTargetCol = this.iCol;
		fStartY = iCol * Const.iBgSpriteHeight;
		mCanvas.iTargets[iTargetCol][iRow] = 2;
		fX = iRow * Const.iBgSpriteWidth;
		iconLeft = mCanvas.fStartPosX + iRow * Const.iBgSpriteWidth;
	}
	
	public void setNewPosition(int iCol, int iRow) {
		this.iCol = iCol;
		this.iRow = iRow;
		iTargetCol = this.iCol;
		mCanvas.iTargets[iTargetCol][iRow] = 2;
		fStartY = iCol * Const.iBgSpriteHeight;
		fX = iRow * Const.iBgSpriteWidth;
	}
	
	/**
	 * Moves fStartY by the column difference so the drawn position tracks the new cell; iTargets
	 * is not touched.
	 */
	public void exchangePosition(int iTargetCol, int iRow) {	
		fStartY += (iTargetCol - this.iCol) * Const.iBgSpriteHeight;
		this.iCol = iTargetCol;
		this.iTargetCol = this.iCol;
		this.iRow = iRow;
	}
	
	private static final float GRAVITY = 4.9f;
	private float fFirstY;
	/**
	 * Sets the time added per tick for both the fall and the bounce.
	 */
	private static final double deltTime = 0.36;
	private float fTime;
	
	protected void drop() {
		switch(iDropState) {
		case DROPSTATE_DROP:
			dropInUsual();
			break;
		case DROPSTATE_SHAKE:
			dropInShake();
			break;
		default:
			break;
		}
	}
	
	private void dropInUsual() {
		fTime += deltTime;
		// fFirstY grows as 9.8 * t squared. After one tick t is 0.36 and fFirstY is about 1.27;
		// after five ticks t is 1.8 and fFirstY is about 31.75.
		fFirstY = 2f * fTime * fTime * GRAVITY;
		if(bInAdder) {
			if(ModeManager.MODE_GUANQIA != ModeManager.getInstance().getMode())
				fY = fFirstY - (mCanvas.getMaxCol(iRow) - iTargetCol) * Const.iBgSpriteHeight;
			else
				fY = fFirstY - (mCanvas.getMaxCol(iRow) - (iTargetCol - getFirstCol(iRow))) * Const.iBgSpriteHeight;
		} else 
			fY = fFirstY;
		// On reaching the target pixel the piece snaps to it and switches to the bounce, keeping
		// fTime.
		if(fY + fStartY >= iTargetCol * Const.iBgSpriteHeight) {
			if(bInAdder)
				bInAdder = false;
			fStartY = iTargetCol * Const.iBgSpriteHeight;
			fY = 0;
			bShake = true;
			iDropState = DROPSTATE_SHAKE;
		}
	}
	
	private void dropInShake() {
		fShakeTime += deltTime;
		float fs = GRAVITY * fShakeTime * fShakeTime;
		// fTime from the fall sets the speed here, so a long fall passes fY 10 at once.
		fY = 2f * GRAVITY * fTime * fShakeTime + fs;
		if(bShakeDown) {
			// The last phase rises from -10 as 4.9 t squared. At t 1.44, four ticks, it reaches
			// 0.16, so it lands.
			fY = -10f + fs;
			if(fY <= -10f) {
				fY = -10f;
			}
			if(fY >= 0) {
				fY = 0;
				bShakeDown = false;
				bShake = false;
				bShakeFinished = true;
				fShakeTime = 0;
				fTime = 0;
				// Only after the bounce does the cell become landed (2) and drop stop.
				mCanvas.iTargets[iTargetCol][iRow] = 2;
				bDropable = false;
				iDropState = DROPSTATE_STOP;
			}
		} else if(bShakeUp) {
			// Goes from 10 down. At t 1.8, five ticks, it gives about -10.12, clamps to -10 and
			// starts the last phase.
			fY = 10f - 20f * fShakeTime + fs;
			if(fY >= 10f) {
				fY = 10f;
			}
			if(fY <= -10f) {
				fY = -10f;
				bShakeDown = true;
				fShakeTotalT = fShakeTime;
				bShakeUp = false;
				fShakeTime = 0;
			}
		} else if(!bShakeFinished && fY >= 10f){
			fY = 10f;
			fShakeTotalT = fShakeTime;
			fShakeTime = 0;
			bShakeUp = true;
		}
	}
	
	/**
	 * Returns the smallest column index in the row not marked -1, or -1 if every cell is -1.
	 */
	public int getFirstCol(int row) {
		for(int i = 0; i <= mCanvas.iColCount - 1; i++) {
			if(mCanvas.iTargets[i][row] != -1) 
				return i;
		}
		return -1;
	}
	
	/**
	 * Moves only when an empty cell lies below; tar of -1 or tar equal to iCol leaves the piece
	 * alone.
	 */
	public void resetTarget() {
		int tar = getTarget(iRow, iCol);
		if(iCol < tar) {
			mCanvas.iTargets[iCol][iRow] = 0;
			iTargetCol = tar;
			bDropable = true;
			iDropState = DROPSTATE_DROP;
			mCanvas.iTargets[iTargetCol][iRow] = 1;
			mCanvas.sprites[iTargetCol][iRow] = mCanvas.sprites[iCol][iRow];
			mCanvas.sprites[iCol][iRow] = null;
			// Passes the distance fallen in cells, not the target index.
			mCanvas.setMaxCol(iRow, iTargetCol - iCol);
			iCol = iTargetCol;
			bShakeFinished = false;
		}
	}

	/**
	 * Scans upward from the bottom, so the lowest cell marked 0 at or below curCol wins.
	 */
	private int getTarget(int row, int curCol) {
		for (int i = mCanvas.iColCount - 1; i >= curCol; i--) {
			if(0 == mCanvas.iTargets[i][row]) {
				return i;
			}
		}
		return -1;
	}

	protected void breakBg(int col, int row) {
		if(mCanvas.bBgBreakable && null != mCanvas.bgSprites[col][row]) {
			mCanvas.bgSprites[col][row].destory();
			// Removes the background once its type falls to 0 or below after destory().
			if(mCanvas.bgSprites[col][row].getiType() <= 0) {
				mCanvas.bgSprites[col][row] = null;
			}
		}
	}
	
	/**
	 * Unlike the skills, the landed-but-above check runs only when not dropping, so the new fall
	 * starts on the next tick.
	 */
	public void logic(){
		if(mCanvas.bReleaseFinished || bDropable)
		{
			drop();//落下的逻辑
		}
		else if(2 == mCanvas.iTargets[iTargetCol][iRow] && fStartY < (iTargetCol * Const.iBgSpriteHeight)) {
			mCanvas.iTargets[iTargetCol][iRow] = 1;
			bShakeFinished = false;
			bDropable  = true;
			iDropState = DROPSTATE_DROP;
		}
	}
	
	public void draw(Canvas canvas){
		
	}
	

	/**
	 * 精灵被选择
	 */
	public void drawInSelected(Canvas canvas){
		
	}

}
