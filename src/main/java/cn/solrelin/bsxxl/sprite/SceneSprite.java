/*
 * Draws the frame around an irregular game board and tracks the level's remaining time or steps as
 * a progress fraction, along with a timed freeze. init scans mCanvas.iTargets once, where -1 marks
 * an off-board cell. It collects Edge and CornerSprite pieces into lists, then copies them into
 * fixed arrays that draw walks on every frame. Each change to time or steps recomputes fRate and
 * asks the canvas to refresh its progress bar, while prop use and UI refreshes go through the
 * activity's handler. setFreeze switches the global game state, and logic, called once per tick,
 * ends the freeze after a fixed tick count.
 */
package cn.solrelin.bsxxl.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import cn.solrelin.bsxxl.activity.GameViewActivity;
import cn.solrelin.bsxxl.canvas.GameViewCanvas;
import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.Level;
import cn.solrelin.bsxxl.utils.ModeManager;

import java.util.ArrayList;

public class SceneSprite {
	GameViewCanvas mCanvas;
	private ArrayList<CornerSprite> arrCorner;
	private ArrayList<Edge> arrEdge;
	/**
	 * Sizes of edges and corners, set by init. Both stay 0 before init, so draw does nothing until
	 * then.
	 */
	private int iFrameCount;
	private int iCornerCount;
	private Edge[] edges;
	private CornerSprite[] corners;
	/**
	 * Thickness of the frame strip, taken from the horizontal frame bitmap's height. Outer pieces
	 * are shifted outward by this amount.
	 */
	private int iFrameHeight;
	private int iInnerCornerSize;
	private int iBgSize;
	/**
	 * Remaining time, stored as a count times iTimeLen plus a margin of 900; see setTime.
	 */
	private int iTime;
	private boolean bTimeAddable = true;
	private int iStep;
	private boolean bfreeze;
	/**
	 * Fraction shown in the progress bar. fSmallRate is the floor that getRate substitutes once
	 * fRate drops to zero or below.
	 */
	private float fRate = 1.0f;
	private float fSmallRate = 0.001f;
	int iFreezeCount = 0;
	int iTimeLen;
	/**
	 * Loop counter shared by draw, drawFrame and drawCorner, kept as a field rather than a local.
	 */
	private int index;
	Matrix matrix;

	/**
	 * Reads frame and background sizes from the activity's bitmaps, so those must already be
	 * loaded. The delayed MSG_HANDLER_UPTIME post is skipped only in MODE_GUANQIA from level 21
	 * on.
	 */
	public SceneSprite(GameViewCanvas canvas) {

		this.mCanvas = canvas;
		this.arrCorner = new ArrayList<CornerSprite>();
		this.arrEdge = new ArrayList<Edge>();
		iTimeLen = mCanvas.mAct.iTimeLen;
		iFrameHeight = this.mCanvas.mAct.bmpFrameHor.getHeight();
		iInnerCornerSize = this.mCanvas.mAct.bmpFrame_lb_inner.getWidth();
		iBgSize = this.mCanvas.mAct.bmpBgSprites[0].getWidth();
		if (ModeManager.getInstance().getMode() == ModeManager.MODE_XUNBAO) {
			matrix = new Matrix();
		}
		if (ModeManager.getInstance().getMode() == ModeManager.MODE_GUANQIA
				&& Level.getInstance().getLv() >= 21) {
		} else {
			this.mCanvas.mAct.mHandler.sendEmptyMessageDelayed(GameViewActivity.MSG_HANDLER_UPTIME, 100);
		}
	}

	private void setTimeRate() {
		// The denominator matches a full setTime. With totalTime 60 and iTimeLen 10, setTime(60)
		// gives 690 over 690, so the bar starts at 1.0.
		fRate = (float) iTime / (Level.getInstance().getTotalTime() * iTimeLen + 900);
		mCanvas.upDatePb();
	}

	private void setStepRate() {
		// Fraction of total steps left. For example, 12 of 30 steps gives 0.4.
		fRate = (float) iStep / Level.getInstance().getTotalStep();
		mCanvas.upDatePb();
	}

	public float getRate() {
		// A zero or negative rate becomes fSmallRate, for example 1/30 with 30 total steps, so the
		// bar never reads empty.
		if (fRate <= 0) {
			fRate = fSmallRate;
		}
		return fRate;
	}

	public int getTime() {
		return iTime;
	}

	public void dropTime(int time) {
		iTime -= time;
		// Clamped so an oversized drop leaves 0, which getRate then reports as fSmallRate.
		if (iTime < 0) {
			iTime = 0;
		}
		setTimeRate();
	}

	public void setTime(int time) {
		// Converts a count to internal units and adds the 900 margin. fSmallRate is reset here to
		// match this level's total.
		iTime = iTimeLen * time + 900;
		fSmallRate = 1.0f / Level.getInstance().getTotalTime();
		setTimeRate();
	}

	public void addTime() {
		// Full time without the 900 margin. The prop is consumed only while iTime is below it.
		int itotal = Level.getInstance().getTotalTime() * iTimeLen;
		if (iTime < itotal) {
			mCanvas.mAct.app.useProp(0);
			// Adds 20 counts, for example 200 with iTimeLen 10. Any overshoot snaps to itotal +
			// 900, which gives a rate of 1.0.
			iTime += iTimeLen * 20;
			if (iTime >= itotal) {
				iTime = itotal + 900;
			}
			setTimeRate();
			mCanvas.mAct.mHandler.sendEmptyMessage(mCanvas.mAct.MSG_UPDATEPROP);
		}
	}

	/*
	 * 仅在模式 3 下增加时间
	 */
	public void earnTime(int i) {
		// Ignored while setTimeAddable(false) is in effect. Outside MODE_SHENGCUN nothing happens
		// either.
		if (!bTimeAddable) {
			return;
		}
		if (ModeManager.getInstance().getMode() == ModeManager.MODE_SHENGCUN) {
			int itotal = Level.getInstance().getTotalTime() * iTimeLen;
			// Scales the gain to internal units. Unlike addTime, the gain also applies when iTime
			// exactly equals itotal.
			i *= iTimeLen;
			if (iTime <= itotal) {
				iTime += i;
				if (iTime >= itotal) {
					iTime = itotal + 900;
				}
				setTimeRate();
			}
		}
	}

	/** 中间时间是否能被增加 */
	public void setTimeAddable(boolean b) {
		bTimeAddable = b;
	}

	public int getStep() {
		return iStep;
	}

	public void setStep(int i) {
		iStep = i;
		fSmallRate = 1.0f / Level.getInstance().getTotalStep();
		setStepRate();
	}

	public void releaseStep() {
		// No lower bound here. A count of zero or less reaches getRate as fSmallRate.
		iStep--;
		setStepRate();

	}

	public void addStep() {
		int itotal = Level.getInstance().getTotalStep();
		// Adds 5 steps capped at the level total, and consumes the prop only while below that
		// total.
		if (iStep < itotal) {

			iStep += 5;
			if (iStep >= itotal) {
				iStep = itotal;
			}
			mCanvas.mAct.app.useProp(4);
			mCanvas.mAct.mHandler.sendEmptyMessage(mCanvas.mAct.MSG_UPDATEPROP);
			mCanvas.mAct.mHandler.sendEmptyMessage(GameViewActivity.MSG_UPDATESTEP);
			setStepRate();
		}
	}

	public void setFreeze() {
		// A second call while frozen neither restarts the timer nor consumes another prop.
		if (bfreeze) {
			return;
		}
		bfreeze = true;
		// Global state, read outside this class. logic sets it back to running when the freeze
		// ends.
		Const.STATE_GAME = Const.STATE_GAME_FREEZE;
		mCanvas.mAct.app.useProp(1);
		mCanvas.mAct.mHandler.sendEmptyMessage(mCanvas.mAct.MSG_UPDATEPROP);
	}

	public boolean getFreeze() {
		return bfreeze;
	}

	/**
	 * Needs mCanvas.iTargets and the start positions ready before it runs.
	 */
	public void init() {

		getAllFrame();
		getAllCorner();
		iFrameCount = arrEdge.size();
		iCornerCount = arrCorner.size();
		edges = new Edge[iFrameCount];
		corners = new CornerSprite[iCornerCount];

		for (int i = 0; i < iFrameCount; i++) {
			edges[i] = arrEdge.get(i);
		}
		for (int i = 0; i < iCornerCount; i++) {
			corners[i] = arrCorner.get(i);
		}
		// The lists are set to null after copying, so init depends on running once per instance.
		arrEdge.clear();
		arrEdge = null;
		arrCorner.clear();
		arrCorner = null;
	}

	public void draw(Canvas canvas) {
		for (index = 0; index < iFrameCount; index++) {
			edges[index].draw(canvas);
		}

		for (index = 0; index < iCornerCount; index++) {
			corners[index].draw(canvas);
		}
	}

	private void addEdge(int i, int j, int type) {

		arrEdge.add(new Edge(i, j, type));
	}

	/**
	 * One straight frame piece spanning two neighbouring cells. Types 1 and 2 run above and below
	 * a pair along the second index, and types 3 and 4 run left and right of a pair along the
	 * first index. The 0.5 offset centres the piece across the pair, and the outward side is
	 * pushed out by iFrameHeight.
	 */
	private class Edge {
		Bitmap bmp;
		private float top;
		private float left;

		public Edge(int i, int j, int type) {
			switch (type) {
			case 3:
				left = mCanvas.fStartPosX + Const.iBgSpriteWidth * j
						- iFrameHeight;
				top = mCanvas.fStartPosY + Const.iBgSpriteHeight * (i + 0.5f);
				bmp = mCanvas.mAct.bmpFrameVer;
				break;
			case 4:
				left = mCanvas.fStartPosX + Const.iBgSpriteWidth * (j + 1);
				top = mCanvas.fStartPosY + Const.iBgSpriteHeight * (i + 0.5f);
				bmp = mCanvas.mAct.bmpFrameVer;
				break;
			case 1:
				left = mCanvas.fStartPosX + Const.iBgSpriteWidth * (j + 0.5f);
				top = mCanvas.fStartPosY + Const.iBgSpriteHeight * i
						- iFrameHeight;
				bmp = mCanvas.mAct.bmpFrameHor;
				break;
			case 2:
				left = mCanvas.fStartPosX + Const.iBgSpriteWidth * (j + 0.5f);
				top = mCanvas.fStartPosY + Const.iBgSpriteHeight * (i + 1);
				bmp = mCanvas.mAct.bmpFrameHor;
				break;

			}

		}

		public void draw(Canvas canvas) {
			canvas.drawBitmap(bmp, left, top, null);
		}
	}

	/** 该格是否属于棋盘区域 */
	private boolean isPosInArea(int i, int j) {
		// Only -1 marks an off-board cell. Every other value counts as board.
		return mCanvas.iTargets[i][j] == -1 ? false : true;
	}

	/**
	 * The first pass walks each pair of neighbouring second-index lines i and i+1 and places top
	 * (1) and bottom (2) edges. The second pass does the same along the first index for left (3)
	 * and right (4) edges. An edge is added where both cells of the pair are on the board and both
	 * cells beyond them are off the board or past the grid.
	 */
	private void getAllFrame() {
		if (arrEdge != null) {
			arrEdge.clear();
		}
		for (int i = 0; i < mCanvas.iRowCount - 1; i++) {
			// First on-board cell in line i. When no cell in the line is on the board, both this
			// scan and the bottom scan return -1, and the loop below runs only for j = -1, adding
			// nothing.
			int top1 = getTopFirst(0, i, mCanvas.iColCount - 1);
			if (top1 >= 0) {
				if (top1 == 0) {
					if (isPosInArea(top1, i + 1)) {
						addEdge(top1, i, 1);
					}
				} else {
					if (top1 > 0) {

						if (isPosInArea(top1, i + 1)
								&& !isPosInArea(top1 - 1, i + 1)) {
							addEdge(top1, i, 1);
						}
					}
				}

			}
			int bottom = getBottomFirst(mCanvas.iColCount - 1, i);
			if (bottom >= 0) {
				if (bottom == mCanvas.iColCount - 1) {
					if (isPosInArea(bottom, i + 1)) {
						addEdge(bottom, i, 2);
					}
				} else {
					if (bottom < mCanvas.iColCount - 1) {
						if (isPosInArea(bottom, i + 1)
								&& !isPosInArea(bottom + 1, i + 1)) {
							addEdge(bottom, i, 2);
						}
					}
				}

			}
			// Inner edges between the outermost cells, where the board steps inward or outward
			// along the line.
			for (int j = top1; j <= bottom; j++) {
				// 上方的边
				if (j > top1) {
					if (isPosInArea(j, i) && isPosInArea(j, i + 1)
							&& !isPosInArea(j - 1, i)
							&& !isPosInArea(j - 1, i + 1)) {
						addEdge(j, i, 1);
					}
				}
				// 下方的边
				if (j < bottom) {
					if (isPosInArea(j, i) && isPosInArea(j, i + 1)
							&& !isPosInArea(j + 1, i)
							&& !isPosInArea(j + 1, i + 1)) {
						addEdge(j, i, 2);
					}
				}
			}
		}
		for (int i = 0; i < mCanvas.iColCount - 1; i++) {
			int left = getLeftFirst(i, 0, mCanvas.iRowCount - 1);
			if (left >= 0) {
				if (left == 0) {
					if (isPosInArea(i + 1, left)) {
						addEdge(i, left, 3);
					}
				} else {
					if (left > 0) {
						if (isPosInArea(i + 1, left)
								&& !isPosInArea(i + 1, left - 1)) {
							addEdge(i, left, 3);
						}
					}
				}
			}

			int right = getRightFirst(i, mCanvas.iRowCount - 1);
			if (right >= 0) {

				if (right == mCanvas.iRowCount - 1) {

					if (isPosInArea(i + 1, right)) {
						addEdge(i, right, 4);
					}
				} else {
					if (right < mCanvas.iRowCount - 1) {
						if (isPosInArea(i + 1, right)
								&& !isPosInArea(i + 1, right + 1)) {
							addEdge(i, right, 4);
						}
					}
				}
			}
			// Same inner check as above, turned to place left and right edges.
			for (int j = left; j <= right; j++) {
				// 左方的边
				if (j > left) {
					if (isPosInArea(i, j) && isPosInArea(i + 1, j)
							&& !isPosInArea(i, j - 1)
							&& !isPosInArea(i + 1, j - 1)) {
						addEdge(i, j, 3);
					}
				}
				// 右方的边
				if (j < right) {
					if (isPosInArea(i, j) && isPosInArea(i + 1, j)
							&& !isPosInArea(i, j + 1)
							&& !isPosInArea(i + 1, j + 1)) {
						addEdge(i, j, 4);
					}
				}
			}

		}
	}

	private void drawFrame(Canvas canvas) {
		for (index = 0; index < iFrameCount; index++) {
			edges[index].draw(canvas);
		}
	}

	private void drawCorner(Canvas canvas) {
		for (index = 0; index < iCornerCount; index++) {
			corners[index].draw(canvas);
		}
	}

	/**
	 * Recursive scan along the second index from j up to jEnd, returning the first index whose
	 * value is 0 or more. It stops with -1 at the end, or at any value below -1, so only -1 cells
	 * are stepped over.
	 */
	private int getLeftFirst(int i, int j, int jEnd) {
		int r = -1;
		if (j > jEnd) {
			return r;
		}

		if (mCanvas.iTargets[i][j] >= 0) {
			r = j;
		} else if (mCanvas.iTargets[i][j] == -1) {
			r = getLeftFirst(i, j + 1, jEnd);
		}
		return r;
	}

	/**
	 * Like getLeftFirst, but scans downward from j to 0.
	 */
	private int getRightFirst(int i, int j) {
		int r = -1;
		if (j < 0) {
			return r;
		}

		if (mCanvas.iTargets[i][j] >= 0) {
			r = j;
		} else if (mCanvas.iTargets[i][j] == -1) {
			r = getRightFirst(i, j - 1);
		}
		return r;
	}

	/**
	 * Like getLeftFirst, but scans the first index upward at a fixed second index j.
	 */
	private int getTopFirst(int i, int j, int iEnd) {
		int r = -1;
		if (i > iEnd) {
			return r;
		}
		if (mCanvas.iTargets[i][j] >= 0) {
			r = i;
		} else if (mCanvas.iTargets[i][j] == -1) {
			r = getTopFirst(i + 1, j, iEnd);
		}
		return r;
	}

	/**
	 * Scans the first index downward from i to 0 at a fixed second index j.
	 */
	public int getBottomFirst(int i, int j) {
		int r = -1;
		if (i < 0) {
			return r;
		}
		if (mCanvas.iTargets[i][j] >= 0) {
			r = i;
		} else if (mCanvas.iTargets[i][j] == -1) {
			r = getBottomFirst(i - 1, j);
		}
		return r;
	}

	/**
	 * For each cell, left/right is the on-board span of its first-index line and top/bottom is the
	 * span of its second-index line. An off-board cell gets an inner corner (lti, lbi, rti, rbi)
	 * wherever both touching side neighbours are on the board. An on-board cell gets an outer
	 * corner (lt, lb, rt, rb) wherever both neighbours at that corner are off the board or past
	 * the grid edge.
	 */
	private void getAllCorner() {
		if (arrCorner != null) {
			arrCorner.clear();
		}
		for (int i = 0; i < mCanvas.iColCount; i++) {
			int left = getLeftFirst(i, 0, mCanvas.iRowCount - 1);
			int right = getRightFirst(i, mCanvas.iRowCount - 1);
			float fdy = mCanvas.fStartPosY + Const.iBgSpriteHeight * i;
			for (int j = 0; j < mCanvas.iRowCount; j++) {
				int top = getTopFirst(0, j, mCanvas.iColCount - 1);
				int bottom = getBottomFirst(mCanvas.iColCount - 1, j);
				float dx = mCanvas.fStartPosX + Const.iBgSpriteWidth * j;
				if (i >= top && i <= bottom && j >= left && j <= right) {

					if (!isPosInArea(i, j)) {
						if (i > 0 && j > 0 && isPosInArea(i - 1, j)
								&& isPosInArea(i, j - 1)) {
							addCorner(dx, fdy, CornerSprite.Type.lti);
						}
						if (i < mCanvas.iColCount - 1 && j > 0
								&& isPosInArea(i, j - 1)
								&& isPosInArea(i + 1, j)) {
							addCorner(dx, fdy + iInnerCornerSize,
									CornerSprite.Type.lbi);
						}
						if (i > 0 && j < mCanvas.iRowCount - 1
								&& isPosInArea(i, j + 1)
								&& isPosInArea(i - 1, j)) {
							addCorner(dx + iInnerCornerSize, fdy,
									CornerSprite.Type.rti);
						}
						if (i < mCanvas.iColCount - 1
								&& j < mCanvas.iRowCount - 1
								&& isPosInArea(i, j + 1)
								&& isPosInArea(i + 1, j)) {
							addCorner(dx + iInnerCornerSize, fdy
									+ iInnerCornerSize, CornerSprite.Type.rbi);
						}
					} else {
						if (i == 0 || !isPosInArea(i - 1, j)) {
							if (j == 0 || !isPosInArea(i, j - 1)) {
								addCorner(dx - iFrameHeight, fdy - iFrameHeight,
										CornerSprite.Type.lt);
							}
						}
						if (j == 0 || !isPosInArea(i, j - 1)) {
							if (i == mCanvas.iColCount - 1
									|| !isPosInArea(i + 1, j)) {
								// Outer corners on the far side are placed half a background cell
								// in, for example 40 for an 80-pixel cell.
								addCorner(dx - iFrameHeight, fdy + iBgSize
										* 0.5f, CornerSprite.Type.lb);
							}
						}
						if (j == mCanvas.iRowCount - 1
								|| !isPosInArea(i, j + 1)) {
							if (i == 0 || !isPosInArea(i - 1, j)) {
								addCorner(dx + iBgSize * 0.5f, fdy
										- iFrameHeight, CornerSprite.Type.rt);
							}
						}
						if (j == mCanvas.iRowCount - 1
								|| !isPosInArea(i, j + 1)) {
							if (i == mCanvas.iColCount - 1
									|| !isPosInArea(i + 1, j)) {
								addCorner(dx + iBgSize * 0.5f, fdy + iBgSize
										* 0.5f, CornerSprite.Type.rb);
							}
						}
					}

				} else {
					// Cells outside either span still get the inner-corner checks, with explicit
					// bounds tests before each neighbour lookup.
					if (i >= 1) {
						if (j >= 1 && isPosInArea(i - 1, j)
								&& isPosInArea(i, j - 1)) {
							addCorner(dx, fdy, CornerSprite.Type.lti);
						}
						if (j < mCanvas.iRowCount - 1 && isPosInArea(i - 1, j)
								&& isPosInArea(i, j + 1)) {
							addCorner(dx + iInnerCornerSize, fdy,
									CornerSprite.Type.rti);
						}
					}
					if (i < mCanvas.iColCount - 1) {
						if (j >= 1 && isPosInArea(i, j - 1)
								&& isPosInArea(i + 1, j)) {
							addCorner(dx, fdy + iInnerCornerSize,
									CornerSprite.Type.lbi);
						}
						if (j < mCanvas.iRowCount - 1 && isPosInArea(i, j + 1)
								&& isPosInArea(i + 1, j)) {
							addCorner(dx + iInnerCornerSize, fdy
									+ iInnerCornerSize, CornerSprite.Type.rbi);
						}
					}
				}
			}
		}
	}

	private void addCorner(float fx, float fy, CornerSprite.Type type) {
		arrCorner.add(new CornerSprite(mCanvas, fx, fy, type));
	}

	public void logic() {
		if (bfreeze) {
			iFreezeCount++;
			// The freeze lasts 5000 / iSleepTime ticks by integer division, for example 100 ticks
			// with iSleepTime 50.
			if (iFreezeCount >= 5000 / mCanvas.iSleepTime) {
				iFreezeCount = 0;
				bfreeze = false;
				Const.STATE_GAME = Const.STATE_GAME_RUNNING;
			}
		}
	}

}
