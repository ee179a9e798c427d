/*
 * Runs one level's rules on a GameViewCanvas grid indexed [column][row]. initLv sizes the board
 * for the current mode and level, loads the layout and allocates the canvas arrays; logic is then
 * called repeatedly to refill empty cells, shuffle on request, and post achieve-target, win and
 * lose messages to the activity's handler. Cells are described by the canvas's iTargets array,
 * where -1 marks a hole, 0 an empty slot waiting for a sprite, and positive values count as filled
 * cells for the run checks. Level, ModeManager and Const.random are shared state that this class
 * both reads and writes. In MODE_XUNBAO it also decides which new sprites become BaoShiSprite,
 * from a list of pending positions and the ids left in the canvas's arrBaoShi.
 */
package cn.solrelin.bsxxl.utils;

import android.os.Message;

import cn.solrelin.bsxxl.activity.GameViewActivity;
import cn.solrelin.bsxxl.canvas.GameViewCanvas;
import cn.solrelin.bsxxl.sprite.BaoShiSprite;
import cn.solrelin.bsxxl.sprite.BgSprite;
import cn.solrelin.bsxxl.sprite.HelpSprite;
import cn.solrelin.bsxxl.sprite.HitSprite;
import cn.solrelin.bsxxl.sprite.MapSprite;
import cn.solrelin.bsxxl.sprite.SceneSprite;
import cn.solrelin.bsxxl.sprite.Sprite;
import cn.solrelin.bsxxl.sprite.ZuanShiSprite;

import java.util.ArrayList;
import java.util.Random;

public class LevelManager {

	GameViewCanvas mCanvas;
	Sprite sprite;
	int iAddCount = 0;

	/**
	 * Static, so every LevelManager shares it; it only grows in MODE_XUNBAO after resetAddScore
	 * has enabled bAddAble, and addSprite needs it to reach 500 before placing another
	 * BaoShiSprite.
	 */
	private static int iAddScore = 0;
	private int iLv;
	/**
	 * Inverted by setTouchable (false) and releaseTouchable (true); getTouchable can still refuse
	 * while this is true.
	 */
	private boolean bTouchable = true;
	public boolean bExchanged = false;
	public boolean bDropable = true;
	private boolean bWin = false;
	private boolean bLose = false;
	/**
	 * Set by resetAddScore and cleared once the follow-up BaoShiSprite has been placed, so each
	 * reset yields at most one extra BaoShiSprite.
	 */
	private boolean bAddAble = false;
	/**
	 * bFirstAdd stays true until all iFirstCount opening BaoShiSprites are placed; bFirstTime
	 * turns on once filling reaches the first three columns, and addSprite only places opening
	 * BaoShiSprites while it is on.
	 */
	private boolean bFirstAdd = true;
	private boolean bFirstTime = false;
	public boolean bSpriteAddable = true;
	/**
	 * Number of sprite types drawn from; initLvData may lower it to 4 or 5 for early levels.
	 */
	private int iTypeCount = 6;
	/**
	 * Holds the values 0..iTypeCount-1 in order, so each value equals its index;
	 * getCurAvailableType depends on this when it removes by index.
	 */
	ArrayList<Integer> iavaltypelist;
	private boolean bAchieveTarget;

	// xunbao
	public int iTotalBaoShi;
	/**
	 * Opening BaoShiSprites still to place; addSprite counts it down.
	 */
	private int iFirstCount;
	/**
	 * Pending cells where the next BaoShiSprite should appear; isBaoShiPos removes an entry when
	 * it matches.
	 */
	ArrayList<BaoShiPos> bsposlist;
	/**
	 * True until resetAddCol's first call; while true, getCurAvailableType avoids creating runs of
	 * three.
	 */
	private boolean bFirst = true;

	public LevelManager() {
		// Replaces the shared Random in Const, which every random choice in this class uses.
		Const.random = new Random();
	}

	/**
	 * Order matters: iLv must be read before initBaseData (which checks iLv < 4), and initBaseData
	 * must set the column and row counts before any array below is allocated with them.
	 */
	public void initLv(GameViewCanvas canvas) {
		mCanvas = canvas;
		iLv = Level.getInstance().getLv();
		resetData();
		initBaseData();
		bSpriteAddable = true;
		bAchieveTarget = false;
		mCanvas.helpsprite = new HelpSprite(mCanvas);
		mCanvas.sprites = new Sprite[mCanvas.iColCount][mCanvas.iRowCount];
		mCanvas.bgSprites = new BgSprite[mCanvas.iColCount][mCanvas.iRowCount];
		mCanvas.iMaxCol = new int[mCanvas.iRowCount];
		mCanvas.iTargets = new int[mCanvas.iColCount][mCanvas.iRowCount];
		mCanvas.iLinked = new int[mCanvas.iColCount][mCanvas.iRowCount];
		mCanvas.iReleaseMaxCol = new int[mCanvas.iRowCount];
		// A value of -1 in every entry is what isFull treats as settled.
		for (int i = 0; i <= mCanvas.iRowCount - 1; i++)
			mCanvas.iReleaseMaxCol[i] = -1;
		mCanvas.sceneSprite = new SceneSprite(mCanvas);
		mCanvas.map = new MapSprite(mCanvas);
		mCanvas.hitSprite = new HitSprite(mCanvas);
		// Runs last because readData writes into iTargets, iLinked and bgSprites, which must
		// already exist.
		initLvData();
	}

	protected void resetData() {
		Level.getInstance().resetScore();
		bWin = false;
		bLose = false;
		bSpriteAddable = true;
	}

	private void initBaseData() {
		if (ModeManager.getInstance().getMode() == ModeManager.MODE_XUNBAO) {
			mCanvas.iColCount = 7;
			mCanvas.iRowCount = 7;
			// Centres the board horizontally; for example, a width of 480 with a sprite width of
			// 55 gives (480 - 385) / 2 = 47.5 for 7 columns.
			mCanvas.fStartPosX = (Const.iScreenWidth - Const.iBgSpriteWidth * 7) / 2;
			mCanvas.fStartPosY = 51 * Const.fDensity;
		} else {
			mCanvas.iColCount = 8;
			mCanvas.iRowCount = 8;
			mCanvas.fStartPosX = (Const.iScreenWidth - Const.iBgSpriteWidth * 8) / 2;
			if (ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode()
					&& iLv < 4) {
				mCanvas.fStartPosY = 100 * Const.fDensity;
			} else
				mCanvas.fStartPosY = 81 * Const.fDensity;
		}
		// Scales the offset to the screen height against an 800 reference; for example, 81 ×
		// density 1.5 = 121.5, times 1600 / 800, gives 243.
		mCanvas.fStartPosY = mCanvas.fStartPosY * Const.iScreenHeight / 800;
	}

	/**
	 * Reads total time or total step from Level, which initFlag fills from resources, so initFlag
	 * needs to have run for the current level first.
	 */
	private void initLvData() {
		initFloor();
		iavaltypelist = new ArrayList<Integer>();
		if (ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode()) {
			// Above level 30 in MODE_GUANQIA the type count keeps its current value (6 from the
			// field initializer on a fresh instance).
			if (Level.getInstance().getLv() <= 10) {
				iTypeCount = 4;
			} else if (Level.getInstance().getLv() <= 30) {
				iTypeCount = 5;
			}
		} else if (ModeManager.MODE_SHENGCUN != ModeManager.getInstance().getMode()) {
			if (Level.getInstance().getLv() <= 10) {
				iTypeCount = 4;
			} else if (Level.getInstance().getLv() <= 20) {
				iTypeCount = 5;
			} else
				iTypeCount = 6;
			bFirstAdd = true;
			initBaoShiInfo();
		}
		resetAvailableTypeList();
		mCanvas.sceneSprite.init();
		// A nonzero total time makes the level timed; otherwise it counts down steps.
		if (Level.getInstance().getTotalTime() != 0)
			mCanvas.sceneSprite.setTime(Level.getInstance().getTotalTime());
		else {
			mCanvas.sceneSprite.setStep(Level.getInstance().getTotalStep());
		}
	}

	private void initFloor() {
		if (ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode()) {
			readData();
		}
		// Runs after readData, when no sprites exist yet, so each count is the number of non-hole
		// cells in that row.
		for (int j = 0; j <= mCanvas.iRowCount - 1; j++) {
			mCanvas.setMaxCol(j, getTotalColInRow(j));
		}
	}

	private void readData() {
		int resId;
		String strLv;
		// For example, level 7 gives "level_7" and level 12 gives "level_12".
		if (iLv < 10) {
			strLv = String.format("level_%01d", iLv);
		} else {
			strLv = String.format("level_%02d", iLv);
		}

		resId = mCanvas.getResources().getIdentifier(strLv, "string",
				mCanvas.mAct.getPackageName());
		// Semicolons separate one entry per column and commas one value per row: 0 makes a hole, 1
		// leaves an empty cell (iTargets stays 0), and a value above 1 adds a BgSprite of that
		// value minus one, so "3" gives type 2.
		String[] datas = mCanvas.getResources().getString(resId).split(";");
		for (int i = 0; i < mCanvas.iColCount; i++) {
			String[] data = datas[i].split(",");
			for (int j = 0; j < mCanvas.iRowCount; j++) {
				if (Integer.valueOf(data[j]) == 0) {
					mCanvas.iTargets[i][j] = -1;
					mCanvas.iLinked[i][j] = -1;
				} else if (Integer.valueOf(data[j]) > 1) {
					BgSprite bgSprite = new BgSprite(mCanvas, i, j);
					bgSprite.setiType(Integer.valueOf(data[j]) - 1);
					mCanvas.bgSprites[i][j] = bgSprite;
				}
			}
		}
	}

	private void initBaoShiInfo() {
		iTotalBaoShi = Level.getInstance().getTotalBaoShi();
		iFirstCount = Level.getInstance().getFirstCount();
		mCanvas.arrBaoShi = new ArrayList<Integer>();
		bsposlist = new ArrayList<BaoShiPos>();
		setFirstBaoShiPos();
		// Ids run from 1 to the total; for example, a total of 3 gives [1, 2, 3], and each id is
		// removed when it is handed out.
		for (int i = 0; i < iTotalBaoShi; i++)
			mCanvas.arrBaoShi.add(i + 1);
	}

	private void setFirstBaoShiPos() {
		// Encodes each cell of the first three columns as col × rowCount + row; with 7 rows, 16
		// decodes to column 2, row 2.
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i <= 2; i++)
			for (int j = 0; j <= mCanvas.iRowCount - 1; j++) {
				list.add(i * mCanvas.iRowCount + j);
			}

		for (int i = 0; i < iFirstCount; i++) {
			// Removing the chosen entry keeps the picked positions distinct.
			int pos = list.remove(Const.random.nextInt(list.size() - 1));
			int col = pos / mCanvas.iRowCount;
			int row = pos % mCanvas.iRowCount;
			bsposlist.add(new BaoShiPos(col, row));
		}

	}

	private void resetAvailableTypeList() {
		iavaltypelist.clear();
		for (int i = 0; i < iTypeCount; i++)
			iavaltypelist.add(i);
	}

	private int getTotalColInRow(int row) {
		int count = 0;
		for (int i = 0; i <= mCanvas.iColCount - 1; i++) {
			// Counts only empty cells (0); holes (-1) and filled cells are skipped.
			if (mCanvas.iTargets[i][row] == 0) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Stores the current level's time, goal and counts in Level. A stored level of 0 is replaced
	 * by the app's current level. Each resource is one comma-separated string: for MODE_GUANQIA
	 * the values are time, needed score and steps, and for MODE_XUNBAO they are time, total BaoShi
	 * count and opening count. Other modes get a fixed 30 as total time.
	 */
	public void initFlag(GameViewCanvas mCanvas) {
		if (ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode()) {
			if (Level.getInstance().getLv() == 0)
				Level.getInstance().setLv(mCanvas.mAct.app.getCurLv());
			// Level 5, for example, reads the string named "guanqialevel_05".
			String sName = String.format("guanqialevel_%02d", Level
					.getInstance().getLv());
			int id = mCanvas.getResources().getIdentifier(sName, "string",
					mCanvas.mAct.getPackageName());
			String[] data = mCanvas.getResources().getString(id).split(",");
			Level.getInstance().setTotalTime(Integer.valueOf(data[0]));
			Level.getInstance().setNeedScore(Integer.valueOf(data[1]));
			Level.getInstance().setTotalStep(Integer.valueOf(data[2]));
		} else if (ModeManager.MODE_XUNBAO == ModeManager.getInstance().getMode()) {
			if (Level.getInstance().getLv() == 0)
				Level.getInstance().setLv(mCanvas.mAct.app.getCurLv());
			String sName = String.format("xunbaolevel_%02d", Level
					.getInstance().getLv());
			int id = mCanvas.getResources().getIdentifier(sName, "string",
					mCanvas.mAct.getPackageName());
			String[] data = mCanvas.getResources().getString(id).split(",");
			Level.getInstance().setTotalTime(Integer.valueOf(data[0]));
			Level.getInstance().setTotalBaoShi(Integer.valueOf(data[1]));
			Level.getInstance().setFirstCount(Integer.valueOf(data[2]));
			iTotalBaoShi = Integer.valueOf(data[1]);
			iFirstCount = Integer.valueOf(data[2]);
		} else {
			Level.getInstance().setTotalTime(30);
		}
	}

	public void logic() {
		// A refresh request from the canvas replaces filling for that call; the flag is released
		// before shuffling so the shuffle happens once.
		if (!mCanvas.getRefresh())
			addSpritesInLine();
		else {
			mCanvas.releaseRefresh();
			refreshSprites();
		}

		// bAchieveTarget makes the achieve-target message go out only once per level.
		if (!bAchieveTarget && checkAchieveTarget()) {
			bAchieveTarget = true;
			mCanvas.mAct.mHandler.sendEmptyMessage(mCanvas.mAct.MSG_ACHIEVETARGET);
		}

		// checkWin is evaluated first, so bWin is updated on every call, even in MODE_SHENGCUN;
		// checkLose below relies on that value.
		if (checkWin() && ModeManager.getInstance().getMode() != ModeManager.MODE_SHENGCUN) {
			// Progress is only recorded when this level is the one right after the highest level
			// already passed in this mode.
			if (iLv == mCanvas.mAct.app.getCurPassedLv(ModeManager
					.getInstance().getMode()) + 1) {
				// && binds tighter than ||, so this means level 50 in MODE_GUANQIA or level 30 in
				// MODE_XUNBAO.
				if ((ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode() && iLv == 50)
						|| ModeManager.MODE_XUNBAO == ModeManager.getInstance()
								.getMode()
						&& iLv == 30) {
					// The achievement index is the mode value plus 5; it only moves from unable to
					// able, and in MODE_GUANQIA modes 1 and 2 are unlocked as well.
					if (mCanvas.mAct.app.getAchieveState(ModeManager
							.getInstance().getMode()
							+ 5) == mCanvas.mAct.app.ACHIEVE_STATE_UNABLE) {
						mCanvas.mAct.app
								.saveAchieveState(ModeManager.getInstance()
										.getMode()
										+ 5,
										mCanvas.mAct.app.ACHIEVE_STATE_ABLE);
						if (ModeManager.MODE_GUANQIA == ModeManager.getInstance()
								.getMode()) {
							if (!mCanvas.mAct.app
									.isModeUnlocked(1))
								mCanvas.mAct.app
										.UnlockMode(1);
							if (!mCanvas.mAct.app
									.isModeUnlocked(2))
								mCanvas.mAct.app
										.UnlockMode(2);
						}
					}
				} else
					mCanvas.mAct.app.updatePassedLv(ModeManager.getInstance()
							.getMode());
			}
			mCanvas.mAct.mHandler.sendEmptyMessage(GameViewActivity.MSG_WIN);
		}

		if (checkLose()) {
			mCanvas.mAct.mHandler.sendEmptyMessage(GameViewActivity.MSG_LOSE);
			if (ModeManager.getInstance().getMode() == ModeManager.MODE_SHENGCUN) {
				// In MODE_SHENGCUN the final score is also sent, in arg1, for the high-score
				// update.
				Message msg = mCanvas.mAct.mHandler.obtainMessage();
				msg.what = GameViewActivity.MSG_UPDATE_HIGHSCORE;
				msg.arg1 = Level.getInstance().getScore();
				mCanvas.mAct.mHandler.sendMessage(msg);
			}

		}
	}

	private boolean checkAchieveTarget() {
		if (ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode()) {
			return isAchieveTargetInModeGuanQia();
		} else if (ModeManager.MODE_XUNBAO == ModeManager.getInstance().getMode()) {
			return isAchieveTargetInModeXunBao();
		}
		return false;
	}

	/**
	 * Levels up to 10 need a non-negative time and the required score; levels 11 to 20 need a
	 * non-negative time and no BgSprite left; later levels need a non-negative step count and no
	 * BgSprite left.
	 */
	private boolean isAchieveTargetInModeGuanQia() {
		if (iLv <= 10) {
			if (mCanvas.sceneSprite.getTime() < 0
					|| Level.getInstance().getScore() < Level.getInstance()
							.getNeedScore())
				return false;
		}else if(iLv <= 20) {
			if (mCanvas.sceneSprite.getTime() < 0)
				return false;
			else if (getBgCount() != 0)
				return false;
		} else {// step countdown
			if (mCanvas.sceneSprite.getStep() < 0)
				return false;
			else if (getBgCount() > 0)
				return false;
		}
		return true;
	}

	private int getBgCount() {
		int iBgCount = 0;
		for (int i = 0; i < mCanvas.iColCount; i++)
			for (int j = 0; j < mCanvas.iRowCount; j++) {
				if (mCanvas.bgSprites[i][j] != null)
					iBgCount++;
			}
		return iBgCount;
	}

	private boolean isAchieveTargetInModeXunBao() {
		if (mCanvas.sceneSprite.getTime() < 0
				|| !mCanvas.isCollectedAllBaoShi())
			return false;
		else
			return true;
	}

	private boolean checkWin() {
		if (ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode())
			bWin = isWinInModeGuanQia();
		else if (ModeManager.MODE_XUNBAO == ModeManager.getInstance().getMode())
			bWin = isWinInModeXunBao();
		else
			bWin = false;
		return bWin;
	}

	/**
	 * Uses the same goals as isAchieveTargetInModeGuanQia, but only once time or steps are exactly
	 * 0 and the board has settled: nothing releasing, no row's first cell still dropping, and
	 * isFull true.
	 */
	private boolean isWinInModeGuanQia() {
		if (iLv <= 10) {
			if (mCanvas.sceneSprite.getTime() != 0
					|| Level.getInstance().getScore() < Level.getInstance()
							.getNeedScore() || mCanvas.isReleasing()
					|| isFirstDropable() || !isFull())
				return false;
			else
				return true;
		}else if(iLv <= 20){
			if (mCanvas.sceneSprite.getTime() != 0)
				return false;
			else if (getBgCount() != 0 || mCanvas.isReleasing()
					|| isFirstDropable() || !isFull())
				return false;
		} else {// step countdown
			if (mCanvas.sceneSprite.getStep() != 0)
				return false;
			else if (getBgCount() != 0 || mCanvas.isReleasing()
					|| isFirstDropable() || !isFull())
				return false;
		}
		return true;
	}

	private boolean isFirstDropable() {
		// This local value hides the public field of the same name.
		boolean bDropable = false;
		for (int i = 0; i <= mCanvas.iRowCount - 1; i++) {
			int iCol = getFirstCol(i);
			// A row's first non-hole cell that is empty or still dropping means refilling has not
			// finished.
			if (iCol >= 0 && (mCanvas.sprites[iCol][i] == null || mCanvas.sprites[iCol][i].bDropable)) {
				bDropable = true;
				break;
			}
		}
		return bDropable;
	}

	private boolean isFull() {
		boolean bFull = true;
		for (int i = 0; i < mCanvas.iRowCount; i++) {
			if (mCanvas.iReleaseMaxCol[i] >= 0) {
				bFull = false;
				break;
			}
		}
		return bFull;
	}

	/**
	 * The time check here is the same as for the target, so this mode can win before time runs out
	 * once every BaoShi is collected and the board has settled.
	 */
	private boolean isWinInModeXunBao() {
		if (mCanvas.sceneSprite.getTime() < 0
				|| !mCanvas.isCollectedAllBaoShi() || mCanvas.isReleasing()
				|| isFirstDropable() || !isFull())
			return false;
		else
			return true;
	}

	private boolean checkLose() {
		if (ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode())
			bLose = isLoseInModeGuanQia();
		else if (ModeManager.MODE_XUNBAO == ModeManager.getInstance().getMode())
			bLose = isLoseInModeXunBao();
		else
			bLose = isLoseInModeShenCun();
		return bLose;
	}

	private boolean isLoseInModeGuanQia() {
		if (iLv <= 20) {
			// bWin comes from checkWin earlier in the same logic call, so a level that has just
			// been won is never also lost.
			if (mCanvas.sceneSprite.getTime() > 0 || bWin || mCanvas.isReleasing()
					|| isFirstDropable() || !isFull())
				return false;
		} else {
			if (mCanvas.sceneSprite.getStep() > 0 || bWin || mCanvas.isReleasing()
					|| isFirstDropable() || !isFull())
				return false;
		}
		return true;
	}

	private boolean isLoseInModeXunBao() {
		if (mCanvas.sceneSprite.getTime() > 0 || bWin || mCanvas.isReleasing()
				|| isFirstDropable() || !isFull())
			return false;
		else
			return true;
	}

	/**
	 * Has no win case, so this mode ends only here, once time is up and the board has settled.
	 */
	private boolean isLoseInModeShenCun() {
		if (mCanvas.sceneSprite.getTime() > 0 || mCanvas.isReleasing()
				|| isFirstDropable() || !isFull())
			return false;
		else
			return true;
	}

	public void setTouchable() {
		bTouchable = false;
	}

	public void releaseTouchable() {
		bTouchable = true;
	}

	public boolean getTouchable() {
		// Starts from the flag set by setTouchable and releaseTouchable, then applies the check
		// below on top of it.
		boolean bTouch = bTouchable;
		for (int i = 0; i < mCanvas.iRowCount; i++) {
			int iCol = getFirstCol(i);
			if (iCol >= 0) {
				// Touch is refused while any row's first cell has a target other than 2.
				if (mCanvas.iTargets[iCol][i] != 2) {
					bTouch = false;
					break;
				}
			}
		}
		return bTouch;
	}

	/**
	 * Shuffles in two passes. The first copies each settled sprite into temp, and for each
	 * ZuanShiSprite that is not fixed it records the cell and sets its target to 0. The second
	 * moves each such sprite to a random recorded cell, removing the cell once used. There is
	 * exactly one recorded cell per moved sprite, so each one lands in a distinct cell; other
	 * sprites return to their own cells, and cells with null or dropping sprites are left as they
	 * are.
	 */
	public void refreshSprites() {
		Sprite[][] temp = new Sprite[mCanvas.iColCount][mCanvas.iRowCount];
		ArrayList<BaoShiPos> list = new ArrayList<BaoShiPos>();
		for (int i = 0; i < mCanvas.iColCount; i++) {
			for (int j = 0; j < mCanvas.iRowCount; j++) {
				if (mCanvas.iTargets[i][j] != -1) {
					if (mCanvas.sprites[i][j] != null
							&& mCanvas.sprites[i][j].bDropable == false) {
						temp[i][j] = mCanvas.sprites[i][j];
						if (mCanvas.sprites[i][j].isZuanShi() == true) {
							if (((ZuanShiSprite) mCanvas.sprites[i][j])
									.isFixed() == false) {
								list.add(new BaoShiPos(i, j));
								mCanvas.iTargets[i][j] = 0;
							}
						}
					}
				}
			}
		}
		for (int i = 0; i < mCanvas.iColCount; i++) {
			for (int j = 0; j < mCanvas.iRowCount; j++) {
				if (temp[i][j] != null) {
					if (mCanvas.sprites[i][j].isZuanShi() == true
							&& ((ZuanShiSprite) mCanvas.sprites[i][j])
									.isFixed() == false) {
						int pos = Const.random.nextInt(list.size());
						int col = list.get(pos).getCol();
						int row = list.get(pos).getRow();
						temp[i][j].setNewPosition(col, row);
						mCanvas.sprites[col][row] = temp[i][j];
						temp[i][j] = null;
						list.remove(pos);
					} else {
						mCanvas.sprites[i][j] = temp[i][j];
					}
				}
			}
		}

		temp = null;
		list.clear();
	}

	/**
	 * Only the first call does anything: it shows the target once and clears bFirst, which ends
	 * the run-avoiding type choice in getCurAvailableType.
	 */
	public void resetAddCol() {
		if (bFirst) {
			bFirst = false;
			mCanvas.mAct.mHandler.sendEmptyMessage(GameViewActivity.MSG_SHOW_TARGET);
		}
	}

	private void addSpritesInLine() {
		if (isAddable() && bSpriteAddable) {
			// Fills one column per call: only rows whose deepest empty cell is the deepest empty
			// column overall get a sprite now. For example, if row 2's deepest gap is column 5 and
			// row 3's is column 4, only row 2 is filled this time.
			int targetCol = getCurLastCol();
			bDropable = true;
			for (int j = 0; j <= mCanvas.iRowCount - 1; j++) {
				if (targetCol >= 0 && getTarget(j) == targetCol) {
					int col = getFirstCol(j);
					if (col >= 0) {
						if (ModeManager.MODE_XUNBAO == ModeManager.getInstance()
								.getMode()) {
							// Filling has reached the first three columns, where setFirstBaoShiPos
							// put the opening positions, so opening BaoShiSprites may now be
							// placed.
							if (bFirstAdd && !bFirstTime && this.getTargetCol() < 3)
								bFirstTime = true;
						}
						addSprite(col, j);
					}
				}
			}
		}
	}

	/**
	 * True when some row's first non-hole cell is empty. Otherwise it checks whether column 0 has
	 * an empty cell, or in MODE_GUANQIA the first column that has any non-hole cell.
	 */
	private boolean isAddable() {
		for (int i = 0; i <= mCanvas.iRowCount - 1; i++) {
			int iCol = getFirstCol(i);
			if (iCol >= 0) {
				if (mCanvas.iTargets[iCol][i] == 0)
					return true;
			}
		}
		if (ModeManager.MODE_GUANQIA != ModeManager.getInstance().getMode()) {
			for (int i = 0; i < mCanvas.iRowCount; i++) {
				if (mCanvas.iTargets[0][i] == 0)
					return true;
			}
			return false;
		} else {
			int col = getFirstable();
			if (col >= 0) {
				for (int i = 0; i < mCanvas.iRowCount; i++) {
					if (mCanvas.iTargets[col][i] == 0)
						return true;
				}
			}
		}
		return false;
	}

	private int getFirstable() {
		for (int i = 0; i < mCanvas.iColCount; i++) {
			if (getAble(i)) {
				return i;
			}
		}
		return -1;
	}

	private boolean getAble(int col) {
		for (int i = 0; i < mCanvas.iRowCount; i++) {
			if (mCanvas.iTargets[col][i] != -1) {
				return true;
			}
		}
		return false;
	}

	private int getFirstCol(int row) {
		for (int i = 0; i <= mCanvas.iColCount - 1; i++) {
			if (mCanvas.iTargets[i][row] != -1)
				return i;
		}
		return -1;
	}

	private int getCurLastCol() {
		for (int i = mCanvas.iColCount - 1; i >= 0; i--) {
			if (isColNotFull(i))
				return i;
		}
		return -1;
	}

	private boolean isColNotFull(int col) {
		for (int j = 0; j < mCanvas.iRowCount; j++) {
			if (mCanvas.iTargets[col][j] == 0)
				return true;
		}
		return false;
	}

	private int getTarget(int row) {
		for (int i = mCanvas.iColCount - 1; i >= 0; i--) {
			if (mCanvas.iTargets[i][row] == 0)
				return i;
		}

		return -1;
	}

	private int getLastAddableRow() {
		for (int j = mCanvas.iRowCount - 1; j >= 0; j--) {
			if (isRowNotFull(j))
				return j;
		}
		return -1;
	}

	/**
	 * Returns the lowest-index column that still has a non-hole cell without a sprite, or -1 if
	 * every such cell is filled.
	 */
	private int getTargetCol() {
		for (int i = 0; i <= mCanvas.iColCount - 1; i++)
			for (int j = 0; j <= mCanvas.iRowCount - 1; j++) {
				if (mCanvas.iTargets[i][j] != -1) {
					if (mCanvas.sprites[i][j] == null)
						return i;
				}
			}
		return -1;
	}

	private void addSprite(int col, int row) {
		// The sprite is stored at the row's deepest empty cell, but its first position is one
		// column before the entry column (or column 0 itself), so it travels into place.
		int targetCol = getTarget(row);
		if (targetCol >= 0) {
			// Runs before the sprite kind is chosen, so a type is drawn even when a BaoShiSprite
			// is placed.
			int type = getCurAvailableType(targetCol, row);
			if (ModeManager.MODE_XUNBAO == ModeManager.getInstance().getMode()) {
				if (iFirstCount > 0 && bFirstTime == true) {
					if (isBaoShiPos(targetCol, row)) {
						iFirstCount--;
						sprite = new BaoShiSprite(mCanvas);
						int id = Const.random.nextInt(mCanvas.arrBaoShi.size());
						((BaoShiSprite) sprite).setiId(mCanvas.arrBaoShi
								.get(id));
						mCanvas.arrBaoShi.remove(id);
						if (iFirstCount == 0) {
							bFirstAdd = false;
							bFirstTime = false;
						}
					} else
						sprite = new ZuanShiSprite(mCanvas, type);
				} else if (bAddAble
						&& mCanvas.arrBaoShi.size() > 0
						&& iAddScore >= 500) {
					if (isBaoShiPos(targetCol, row)) {
						sprite = new BaoShiSprite(mCanvas);
						int id = Const.random.nextInt(mCanvas.arrBaoShi.size());
						((BaoShiSprite) sprite).setiId(mCanvas.arrBaoShi
								.get(id));
						mCanvas.arrBaoShi.remove(id);
						bAddAble = false;
					} else
						sprite = new ZuanShiSprite(mCanvas, type);
				} else
					sprite = new ZuanShiSprite(mCanvas, type);
			} else
				sprite = new ZuanShiSprite(mCanvas, type);

			if (col == 0)
				sprite.setFirstPosition(col, row, targetCol);
			else
				sprite.setFirstPosition(col - 1, row, targetCol);
			mCanvas.sprites[targetCol][row] = sprite;
		}
	}

	/**
	 * While bFirst is set, it removes any type that would make three in a row with the two cells
	 * before it in the row or the two after it in the column. Removal is by index, larger first,
	 * so the smaller index is still correct: with [0,1,2,3], left 3 and down 1, removing index 3
	 * and then index 1 leaves [0,2]. The list is refilled after each pick.
	 */
	private int getCurAvailableType(int i, int j) {
		int size = iavaltypelist.size();
		int iLeftType = -1, iDownType = -1;
		if (bFirst) {
			if (isLeftRelable(i, j))
				iLeftType = mCanvas.sprites[i][j - 1].getiType();
			if (isDownRelable(i, j))
				iDownType = mCanvas.sprites[i + 1][j].getiType();
			int iMax = iLeftType >= iDownType ? iLeftType : iDownType;
			int iMin = iLeftType >= iDownType ? iDownType : iLeftType;
			if (iMax >= 0 && iMax < iTypeCount) {
				iavaltypelist.remove(iMax);
				if (iMin >= 0 && iMin != iMax)
					iavaltypelist.remove(iMin);
			}
		}
		int iType = Const.random.nextInt(iavaltypelist.size());
		iType = iavaltypelist.get(iType);
		resetAvailableTypeList();
		return iType;
	}

	/**
	 * True when the two cells before (i, j) in the row are filled and share a type.
	 */
	private boolean isLeftRelable(int i, int j) {
		if (j >= 2) {
			if (isPosInArea(i, j - 2) && isPosInArea(i, j - 1)) {
				if (mCanvas.sprites[i][j - 2].getiType() == mCanvas.sprites[i][j - 1]
						.getiType()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when the two cells after (i, j) in the column index are filled and share a type.
	 */
	private boolean isDownRelable(int i, int j) {
		if (i <= mCanvas.iColCount - 3) {
			if (isPosInArea(i + 1, j) && isPosInArea(i + 2, j)) {
				if (mCanvas.sprites[i + 2][j].getiType() == mCanvas.sprites[i + 1][j]
						.getiType()) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isRowNotFull(int row) {
		for (int i = mCanvas.iColCount - 1; i >= 0; i--) {
			if (mCanvas.iTargets[i][row] == 0)
				return true;
		}
		return false;
	}

	/**
	 * Consumes a matching position, so each pending cell produces at most one BaoShiSprite.
	 */
	private boolean isBaoShiPos(int col, int row) {
		int len = bsposlist.size();
		for (int i = 0; i < len; i++) {
			if (col == bsposlist.get(i).getCol()
					&& row == bsposlist.get(i).getRow()) {
				bsposlist.remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only positive targets count; holes (-1) and empty cells (0) are excluded.
	 */
	private boolean isPosInArea(int i, int j) {
		if (mCanvas.iTargets[i][j] != -1) {
			if (mCanvas.iTargets[i][j] > 0)
				return true;
		}
		return false;
	}

	public void setAddScore(int score) {
		if (ModeManager.MODE_XUNBAO == ModeManager.getInstance().getMode()) {
			if (bAddAble) {
				// Points count only after at least one id has been handed out.
				if (mCanvas.arrBaoShi.size() < iTotalBaoShi) {
					iAddScore += score;
				}
			}
		}
	}

	public void resetAddScore() {
		iAddScore = 0;
		bAddAble = true;
		setNextBaoShiPos();
	}

	/**
	 * Picks a random row in column 0 for the next BaoShiSprite. Rows that already have a pending
	 * column-0 position are excluded, so two positions never share a cell.
	 */
	private void setNextBaoShiPos() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < mCanvas.iRowCount; i++) {
			list.add(i);
		}
		// skip rows already holding a pending position in the first column
		for (int i = 0, len = bsposlist.size(); i < len; i++) {
			if (bsposlist.get(i).getCol() == 0)
				list.remove(Integer.valueOf(bsposlist.get(i).getRow()));
		}
		int no = Const.random.nextInt(list.size());
		int row = list.get(no);
		bsposlist.add(new BaoShiPos(0, row));
	}

	/**
	 * Drops references to the canvas, the last sprite and the pending positions; this object is
	 * not usable afterwards.
	 */
	public void destory() {
		mCanvas = null;
		sprite = null;
		bsposlist = null;
	}

	/**
	 * A fixed column and row pair for a pending BaoShiSprite cell, also used by refreshSprites to
	 * record cells to fill.
	 */
	private static class BaoShiPos {

		private int col;
		private int row;

		public BaoShiPos(int col, int row) {
			this.col = col;
			this.row = row;
		}

		public int getCol() {
			return col;
		}

		public int getRow() {
			return row;
		}

	}

}
