/*
 * Runs a match-three board on a SurfaceView, with touch handling that selects, swaps or fires
 * pieces, a per-tick logic() that finds matches, scores them and settles falling pieces, and a
 * draw() that paints the layered scene. surfaceCreated builds the level through
 * LevelManager.initLv when sprites is still null, then starts a GameThread with this view and its
 * holder. The board state is held in parallel grids (sprites, iTargets, iLinked) and per-line
 * arrays (iMaxCol, iReleaseMaxCol) that the touch, logic and drawing code all read and write.
 * Messages to GameViewActivity.mHandler report props, achievements, gems and the end of the game.
 */
package cn.solrelin.bsxxl.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.solrelin.bsxxl.activity.GameViewActivity;
import cn.solrelin.bsxxl.entity.ReleaseEntity;
import cn.solrelin.bsxxl.sprite.AnimAchieveSprite;
import cn.solrelin.bsxxl.sprite.AnimResultSprite;
import cn.solrelin.bsxxl.sprite.AnimTimeUpSprite;
import cn.solrelin.bsxxl.sprite.BgSprite;
import cn.solrelin.bsxxl.sprite.HelpSprite;
import cn.solrelin.bsxxl.sprite.HitSprite;
import cn.solrelin.bsxxl.sprite.MapSprite;
import cn.solrelin.bsxxl.sprite.ProgressSprite;
import cn.solrelin.bsxxl.sprite.SceneSprite;
import cn.solrelin.bsxxl.sprite.SelectedSprite;
import cn.solrelin.bsxxl.sprite.Skill;
import cn.solrelin.bsxxl.sprite.Sprite;
import cn.solrelin.bsxxl.sprite.ZuanShiSprite;
import cn.solrelin.bsxxl.thread.GameThread;
import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.Level;
import cn.solrelin.bsxxl.utils.LevelManager;
import cn.solrelin.bsxxl.utils.ModeManager;
import cn.solrelin.bsxxl.utils.SoundManager;

import com.callavex.game.gajxb.R;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameViewCanvas extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Match groups found by clears() in one logic pass; releaseAndCheckSkill() consumes them and
	 * releaseArrRel() empties the list before the next pass.
	 */
	private CopyOnWriteArrayList<ReleaseEntity> arrRel;
	
	public int				iSleepTime			= 20;
	

	boolean					bPause				= false;

	boolean					bTouchMove			= false;

	/**
	 * Keeps freeze-mode tap and drag rules active after the first freeze selection, even when the
	 * scene's freeze flag is off, until the pending exchange finishes.
	 */
	boolean					bStillFreeze		= false;

	/**
	 * Cells of the last swap: start from the selected piece, end from its partner.
	 * releaseAndCheckSkill() uses them to place a new skill, and logic() resets all four to -1
	 * after each release pass.
	 */
	int						starti				= -1;
	int						startj				= -1;
	int						endi				= -1;
	int						endj				= -1;
	public int				iExchangeTime		= 5;

	/**
	 * Number of matching neighbours gathered by checksHor/checksVer for the current clears() start
	 * cell; logic() also tests it together with bRefreshOccured.
	 */
	int						iReleaseCount		= 0;

	/**
	 * Time and score added by addScoreAndTime(); logic() applies them once, when bAdded is false,
	 * and then zeroes them.
	 */
	int						iAddTime			= 0;
	int						iAddScore			= 0;
	/**
	 * Set false when the first skill appears in GetSkill() and set true again by drawFirstSkill().
	 */
	private boolean			bTouchable			= true;
	boolean					bTouchInArea		= false;
	
	/**
	 * Hammer mode: while true, the next tap on a settled diamond uses up prop 3 and releases that
	 * piece in place of selecting it.
	 */
	public boolean			bHit				= false;

	/**
	 * Asks for a board refresh; set when logic() finds no possible move or through setRefresh(),
	 * and cleared only by releaseRefresh().
	 */
	boolean					bRefresh			= false;
	public boolean			bRefreshOccured;										// 是否执行过刷新
	public boolean			bExchangeWithBaoShi;
	public boolean			bScoreAddable		= false;								// 是否可加分
	public boolean			bBaoShiCol			= false;								// 宝石收集后消失
	public boolean			bReleaseBySkill		= false;								// 技能消除后数据重置

	/**
	 * Makes sure a batch of score and time is applied only once; addScoreAndTime() clears it for
	 * each new match group.
	 */
	private boolean			bAdded				= false;

	public boolean			bReleaseFinished	= true;								// 宝石是否消除结束

	public float			fScale				= 1.0f;
	public boolean			bSmall				= true;
	public int				iOccuredSkillCount;									// 已释放的技能数
	
	/**
	 * Scratch lists filled and emptied within each drawSprites() call so that skills and score
	 * numbers are drawn after all plain pieces.
	 */
	private ArrayList<ReleaseEntity.Pos>	arrSkillPos;
	private ArrayList<ReleaseEntity.Pos>	arrScorePos;

	/**
	 * Match groups released since the last resetHitCount(); logic() shows the combo sprite when it
	 * goes past 2.
	 */
	int						iHitCount;

	private ReleaseEntity.Pos	pos;

	private ReleaseEntity	rel;

	private ReleaseEntity relEntity;


	public SelectedSprite	selectedSprite;										// 选中图片

	public GameViewActivity	mAct;

	private float			fTouchX, fTouchY;									// 触摸坐标

	float					fStartX, fStartY;									// 按下时的坐标

	/**
	 * First index i runs down the screen (height Const.iBgSpriteHeight, counted by iColCount) and
	 * second index j runs across (width Const.iBgSpriteWidth, counted by iRowCount), so "col" here
	 * means the vertical index.
	 */
	public Sprite			sprites[][];

	public BgSprite			bgSprites[][];

	float					fMoveX, fMoveY;										// 拖动坐标

	SurfaceHolder			holder;

	public Paint			mPaint;
	public Matrix			matrix;

	/**
	 * Cell state: -1 is outside the board, 0 and 1 are cells still filling or falling
	 * (isDropFinished fails on them), and 2 is a settled cell that can be touched and matched.
	 */
	public int[][]			iTargets;

	public SceneSprite		sceneSprite;
	public ProgressSprite	pbSprite;
	public MapSprite		map;
	/**
	 * Match marks for clears(): -1 is never checked, 0 is free, 1 already belongs to a group in
	 * this pass; resetLinked() puts 1 back to 0.
	 */
	public int[][]			iLinked;
	/**
	 * Per-line value j kept as a maximum by setMaxCol() and recomputed by ResetTarget() from the
	 * count of empty cells.
	 */
	public int[]			iMaxCol;

	public int				iRowCount;
	public int				iColCount;
	public int				iReleasingCount;
	/**
	 * Per line j, the deepest i released since the last ResetTarget(), or -1 when nothing is
	 * pending; ResetTarget() uses it to make pieces above fall.
	 */
	public int[]			iReleaseMaxCol;

	/**
	 * Screen position of the board's top-left cell; touch and freeze-overlay coordinates are
	 * offsets from it.
	 */
	public float			fStartPosX, fStartPosY;								// 棋盘起始坐标
	public AnimResultSprite	resultSprite;
	public boolean			isDrawPbCircle;

	public AnimAchieveSprite	achieveSprite;
	public LevelManager		levelManager;

	GameThread				thread;

	public int				iSkillCount;
	public ArrayList<Integer>		arrBaoShi;
	boolean[]				bBaoShiCollected;									// 宝石收集完成数组
	private boolean			bOnlySkill;
	public AnimTimeUpSprite timeupSprite;
	public float			fScoreSize;
	public HitSprite		hitSprite;
	public boolean			bTriggerHit;
	private boolean			bHelpAble;
	/**
	 * Time of the last interaction; the hint appears 5 s after it, and 0 means timing has not
	 * begun yet.
	 */
	private long			lLastPress;

	public HelpSprite		helpsprite;											// 智能提示
	private int				iCol, iRow;
	private boolean			bFirstSkillIntroduceable;
	private boolean			bFirstSkillIntroduce;
	private ReleaseEntity.Pos	firstSkillPos;
	private boolean			bDrawFirstSkill;
	private int				iFirstSkillRow;
	private float			deltX;
	private float			deltY;
	private boolean			bDrawWarning;
	public boolean			bStoneIntroduceable;
	private boolean			bStoneIntroduce;
	public int				iEndRow;
	public int				iEndCol;
	private boolean			isDrawBg;
	public boolean			bBgBreakable;
	public float			fCornerSpace;
	private boolean			bSkillWarnAble;
	Canvas canvas;

	public void setDrawWarning(boolean flag) {
		bDrawWarning = flag;
	}

	public boolean getSkillWarnAble() {
		return bSkillWarnAble;
	}

	/**
	 * Creates the empty match and drawing lists; the constructor calls it before anything can draw
	 * or match.
	 */
	private void initData() {
		arrRel = new CopyOnWriteArrayList<ReleaseEntity>();
		arrSkillPos = new ArrayList<ReleaseEntity.Pos>();
		arrScorePos = new ArrayList<ReleaseEntity.Pos>();
	}

	/**
	 * The context is cast to GameViewActivity, so this view can only be built by that activity. In
	 * GUANQIA mode, levels above 10 turn on background tiles and make them breakable, and
	 * bSkillWarnAble follows whether prop 1 is unlocked.
	 */
	public GameViewCanvas(Context context) {
		super(context);
		mAct = (GameViewActivity) context;
		holder = this.getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		holder.addCallback(this);
		mPaint = new Paint();
		matrix = new Matrix();
		initData();
		fScoreSize = getResources().getDimension(R.dimen.scoresize);
		levelManager = new LevelManager();

		// surfaceCreated() later replaces this LevelManager with a new one when sprites is still
		// null.
		levelManager.initFlag(this);

		pbSprite = new ProgressSprite(this);
		if (ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode()) {
			if (Level.getInstance().getLv() > 10) {
				isDrawBg = true;
				bBgBreakable = true;
			}
		}
		fCornerSpace = getResources().getDimension(R.dimen.cornerspace);
		if (mAct.app.isPropUnlocked(1)) {
			bSkillWarnAble = true;
		}
	}


	/**
	 * Resumes after the player is revived: it restarts the idle timer, restores the level's full
	 * time if the level is timed (total time nonzero) or else its full step count, and unpauses.
	 */
	public void setFuHuoState() {
		lLastPress = System.currentTimeMillis();
		if (0 != Level.getInstance().getTotalTime()) {
			sceneSprite.setTime(Level.getInstance().getTotalTime());
		} else {
			mAct.mHandler.sendEmptyMessage(GameViewActivity.MSG_UPDATESTEP);
			sceneSprite.setStep(Level.getInstance().getTotalStep());
		}
		bPause = false;
	}

	/**
	 * Copies the scene's current rate into the progress bar length.
	 */
	public void upDatePb() {
		pbSprite.setCurPbLen(sceneSprite.getRate());
	}

	/**
	 * Sends the gem id as arg1 and its line j as arg2 to the activity, then resets the level
	 * manager's added score.
	 */
	public void setBaoShiCollected(int id, int row) {

		Message msg = mAct.mHandler.obtainMessage();
		msg.what = mAct.MSG_COLLECTBAOSHI;
		msg.arg1 = id;
		msg.arg2 = row;
		mAct.mHandler.sendMessage(msg);
		levelManager.resetAddScore();
	}

	/**
	 * Gem ids start at 1, so id 1 marks index 0; the array is allocated only in XUNBAO mode in
	 * surfaceCreated().
	 */
	public void isBaoShiCollFinished(int id) {
		bBaoShiCollected[id - 1] = true;
	}

	public void resetScale() {
		fScale = 1.0f;
		bSmall = true;
	}

	public void resetHitCount() {
		iHitCount = 0;
		hitSprite.resetHitCount();
	}

	/**
	 * Does nothing while a refresh is already pending. Type 1 refreshes at no cost; any other type
	 * uses up prop 2 and tells the activity to update the prop display.
	 */
	public void setRefresh(int type) {
		if (!bRefresh) {
			if (1 == type) {
				bRefresh = true;
			} else {
				bRefresh = true;
				mAct.app.useProp(2);
				mAct.mHandler.sendEmptyMessage(mAct.MSG_UPDATEPROP);
			}
		}
	}

	public void releaseRefresh() {
		bRefresh = false;
	}

	public boolean getRefresh() {
		return bRefresh;
	}

	public boolean getPause() {
		return bPause;
	}

	/**
	 * Stores max - 1 only when it is larger than the current value; for example, with a stored
	 * value of 3, setMaxCol(row, 5) stores 4 and setMaxCol(row, 3) leaves 3.
	 */
	public void setMaxCol(int row, int max) {
		int col = max - 1;
		iMaxCol[row] = (col <= iMaxCol[row] ? iMaxCol[row] : col);
	}

	public int getMaxCol(int row) {
		return iMaxCol[row];
	}

	public void resetMaxCol() {
		for (int i = 0; i <= iRowCount - 1; i++) {
			iMaxCol[i] = 0;
		}
	}

	private boolean isSelectedNull() {
		if (null == selectedSprite || selectedSprite.isNull()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Looks for at least one swap that would make three in a line. It scans each window of three
	 * cells along j and then along i, covering the pattern "two alike plus a piece that can step
	 * in at either end" and the pattern "x_x with a matching piece beside the gap". Every helper
	 * that succeeds also moves helpsprite, so the hint shows the first move found. If no such move
	 * exists, any skill on the board counts as a move and sets bOnlySkill, which hides the hint.
	 */
	private boolean isReleasable() {
		bOnlySkill = false;
		for (int i = 0; i <= iColCount - 1; i++) {
			for (int j = 0; j <= iRowCount - 3; j++) {
				if (isPosInArea(i, j + 0) && isPosInArea(i, j + 1)
						&& isPosInArea(i, j + 2)) {
					// Along j: cells j and j+1 alike, with a neighbour of cell j-1 or j+2 able to
					// bring the same type in; or cells j and j+2 alike, with a piece above or
					// below cell j+1 able to fill the gap.
					if ((isSameType(i, j + 0, i, j + 1) && (j > 0
							&& isLeftRelable(i, j - 1, sprites[i][j].getiType())
							|| (j > 0 && isTopRelable(i, j - 1,
									sprites[i][j].getiType()))
							|| (j > 0 && isDownRelable(i, j - 1,
									sprites[i][j].getiType()))
							|| isRightRelable(i, j + 2, sprites[i][j]
									.getiType())
							|| isTopRelable(i, j + 2, sprites[i][j].getiType()) 
							|| isDownRelable(i, j + 2, sprites[i][j]
									.getiType())) )
							|| (isSameType(i, j + 0, i, j + 2) && (isTopRelable(
									i, j + 1, sprites[i][j].getiType()) || (isDownRelable(
									i, j + 1, sprites[i][j].getiType()))))) {
						return true;
					}
				}
			}

		}
		// The same two patterns along i, for each fixed j.
		for (int j = 0; j <= iRowCount - 1; j++) {
			for (int i = 0; i <= iColCount - 3; i++) {
				if (isPosInArea(i + 0, j) && isPosInArea(i + 1, j)
						&& isPosInArea(i + 2, j)) {
					if ((isSameType(i + 0, j, i + 1, j) && (i > 0
							&& isTopRelable(i - 1, j, sprites[i][j].getiType())
							|| (i > 0 && isLeftRelable(i - 1, j,
									sprites[i][j].getiType()))
							|| (i > 0 && isRightRelable(i - 1, j, sprites[i][j]
									.getiType()))
							|| isDownRelable(i + 2, j, sprites[i][j].getiType())
							|| isLeftRelable(i + 2, j, sprites[i][j].getiType())
							|| isRightRelable(i + 2, j, sprites[i][j]
									.getiType())) )
							|| (isSameType(i + 0, j, i + 2, j) && (isLeftRelable(
									i + 1, j, sprites[i][j].getiType()) || (isRightRelable(i + 1, j, sprites[i][j]
									.getiType()))))) {
						return true;
					}
				}
			}
		}

		for (int i = 0; i < iColCount; i++) {
			for (int j = 0; j < iRowCount; j++) {
				if (isPosInArea(i, j)) {
					if (sprites[i][j] != null) {
						if (sprites[i][j].isSkill()) {
							bOnlySkill = true;
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Only two non-null diamonds of equal type match; skills, gems and empty cells never do.
	 */
	private boolean isSameType(int i, int j, int ii, int jj) {
		if (null == sprites[i][j] || null == sprites[ii][jj]) {
			return false;
		} else {
			if (sprites[i][j].isZuanShi() && sprites[ii][jj].isZuanShi()
					&& (sprites[i][j].getiType() == sprites[ii][jj].getiType())) {
				return true;
			}
		}
		return false;
	}

	private boolean isPosInArea(int i, int j) {
		if (iTargets[i][j] != -1) {
			return true;
		}
		return false;
	}

	/**
	 * @param iType
	 * @return 是否存在可与所选方块同类型相邻
	 */
	private boolean isUsefulMove(int i, int j, int iType) {
		// True when (i, j) holds a diamond of iType that is not fixed and so could be swapped into
		// a neighbouring gap.
		return (null != sprites[i][j] && sprites[i][j].isZuanShi())
				&& !((ZuanShiSprite) sprites[i][j]).isFixed()
				&& ((ZuanShiSprite) sprites[i][j]).getiType() == iType;
	}

	/**
	 * Cell (i, j) is the gap that must be filled: it has to be an unfixed diamond, and its
	 * neighbour at j-1 must hold a movable piece of iType. The hint is placed on (i, j) pointing
	 * left; the Right, Top and Down versions check j+1, i-1 and i+1 in the same way.
	 */
	private boolean isLeftRelable(int i, int j, int iType) {
		if (j > 0 && isPosInArea(i, j) && isPosInArea(i, j - 1)
				&& sprites[i][j].isZuanShi()) {
			if (!((ZuanShiSprite) sprites[i][j]).isFixed()
					&& isUsefulMove(i, j - 1, iType)) {
				helpsprite.setPos(i, j, HelpSprite.DIR_LEFT);
				return true;
			}
		}
		return false;
	}

	private boolean isRightRelable(int i, int j, int iType) {
		if (j < iRowCount - 1 && isPosInArea(i, j) && isPosInArea(i, j + 1)
				&& sprites[i][j].isZuanShi()) {
			if (!((ZuanShiSprite) sprites[i][j]).isFixed()
					&& isUsefulMove(i, j + 1, iType)) {
				helpsprite.setPos(i, j, HelpSprite.DIR_RIGHT);
				return true;
			}
		}
		return false;
	}

	private boolean isTopRelable(int i, int j, int iType) {
		if (i >= 1 && isPosInArea(i, j) && isPosInArea(i - 1, j)
				&& sprites[i][j].isZuanShi()) {
			if (!((ZuanShiSprite) sprites[i][j]).isFixed()
					&& isUsefulMove(i - 1, j, iType)) {
				helpsprite.setPos(i, j, HelpSprite.DIR_TOP);
				return true;
			}
		}
		return false;
	}

	private boolean isDownRelable(int i, int j, int iType) {
		if (i < iColCount - 1 && isPosInArea(i, j) && isPosInArea(i + 1, j)
				&& sprites[i][j].isZuanShi()) {

			if (!((ZuanShiSprite) sprites[i][j]).isFixed()
					&& isUsefulMove(i + 1, j, iType)) {

				helpsprite.setPos(i, j, HelpSprite.DIR_DOWN);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only settled cells (target 2) with a sprite respond to taps.
	 */
	private boolean isPosClickable(int i, int j) {
		if (iTargets[i][j] == 2 && sprites[i][j] != null) { // 若点击位置对应的可移动标志存在
			return true;
		}
		return false;
	}

	public void resetLastPressTime() {
		lLastPress = System.currentTimeMillis();
	}

	/**
	 * Uses raw screen coordinates minus the board origin; the vertical offset gives iCol and the
	 * horizontal offset gives iRow. A first tap selects a piece, a drag of more than 1/8 of a cell
	 * swaps it with the neighbour in the drag direction, and releasing over an adjacent cell swaps
	 * them as a click. Freeze mode and hammer mode change these rules.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		fTouchX = event.getRawX();
		fTouchY = event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// After the prop-unlock screen, the next tap ends the game and pauses the board.
			if (mAct.bUnlockProps) {
				mAct.bUnlockProps = false;
				mAct.mHandler.sendEmptyMessage(GameViewActivity.MSG_GAME_FINISHED);
				bPause = true;
			}
			// During the first-skill tutorial, only a tap on the highlighted skill's cell fires it
			// and resumes play.
			if (bFirstSkillIntroduce && touchSprites(fTouchX, fTouchY)) {
				int iCol = getTouchNo(fTouchY - fStartPosY, 0, Const.iBgSpriteHeight);
				int iRow = getTouchNo(fTouchX - fStartPosX, 0, Const.iBgSpriteWidth);
				if (firstSkillPos.getCol() == iCol
						&& firstSkillPos.getRow() == iRow) {
					bFirstSkillIntroduce = false;
					mAct.mHandler.sendEmptyMessage(mAct.MSG_DISMISSSKILL);
					setPause(false);
					((Skill) sprites[iCol][iRow]).occured();
					bDrawFirstSkill = false;
				}
			}
			// Any tap on the board ends the stone tutorial and starts the level timer.
			if (bStoneIntroduce && touchSprites(fTouchX, fTouchY)) {
				bStoneIntroduce = false;
				mAct.mHandler.sendEmptyMessage(mAct.MSG_DISMISSSTONE);
				setPause(false);
				bTimeStart = true;
			}
			if (!bPause && !mAct.bTimeUp && bTouchable
					&& touchSprites(fTouchX, fTouchY)) {
				lLastPress = System.currentTimeMillis();
				fStartX = fTouchX;
				fStartY = fTouchY;

				iCol = getTouchNo(fTouchY - fStartPosY, 0, Const.iBgSpriteHeight);
				iRow = getTouchNo(fTouchX - fStartPosX, 0, Const.iBgSpriteWidth);

				// A tap selects a cell when hammer mode is off, the cell is settled, it is not a
				// fixed or releasing diamond, and it is not a gem while freeze rules are active.
				if (!bHit && isPosClickable(iCol, iRow)
						&& (!sprites[iCol][iRow].isZuanShi() 
								|| !(((ZuanShiSprite) sprites[iCol][iRow]).isFixed()
								|| ((ZuanShiSprite) sprites[iCol][iRow]).isReleasing()))
						&& (!sceneSprite.getFreeze() && !bStillFreeze ||
								!sprites[iCol][iRow].isBaoShi())) {
					bTouchInArea = true;
					hitSprite.resetHitCount();
					SoundManager.getInstance().playClickSound(mAct);
					// Fires an unfired skill only if it lies deeper than the deepest pending
					// release in its line; iReleaseMaxCol holds -1 when nothing is pending, so any
					// skill then qualifies.
					if (sprites[iCol][iRow].isSkill()
							&& iCol > iReleaseMaxCol[iRow]
							&& !((Skill) sprites[iCol][iRow]).isOccured()) {// 如果是道具移动按钮并没有消除
						clickedSkill(iCol, iRow);
						dismissHelper();

					} else {
						if (!bTouchMove) {									// 当滑动选择的时候，不做处理
							if (!sceneSprite.getFreeze() && !bStillFreeze) {								// 普通状态
								if (isSelectedNull()) {	// 选择一个可以移动的
									selectedSprite = new SelectedSprite(this,
											iCol, iRow);
								} else {
									// A second tap on a cell that is not adjacent moves the
									// selection there. An adjacent second tap keeps the selection
									// so that ACTION_UP performs the swap.
									if (Math.abs(iCol - selectedSprite.getCol())
											+ Math.abs(iRow - selectedSprite.getRow()) != 1) {
										selectedSprite = new SelectedSprite(this,
												iCol, iRow);
									}
								}

							} else {										// 冰冻状态
								if((sceneSprite.getFreeze() || bStillFreeze)){
									// While frozen, a second tap on another cell swaps the two
									// with TYPE_FREEZE_CLICK. Tapping the same cell sets bStillFreeze, so
									// freeze rules keep applying until this exchange ends.
									if(isSelectedNull() || (!isSelectedNull() && selectedSprite.getExchangeType() != SelectedSprite.TYPE_FREEZE_DRAG)){
										if (!isSelectedNull() 
												&& (selectedSprite.getCol() != iCol || selectedSprite.getRow() != iRow)) {
											// 点击不是自己
											selectedSprite.setNext(iCol, iRow);
											starti = selectedSprite.getCol();
											startj = selectedSprite.getRow();
											endi = iCol;
											endj = iRow;
											selectedSprite.startExchange(SelectedSprite.TYPE_FREEZE_CLICK);
											bStillFreeze = false;
										} else { 						// 再点自己
											if (!bStillFreeze) {
												bStillFreeze = true;
											}
											// This branch also runs when nothing is selected, so
											// the first freeze tap starts a selection.
											selectedSprite = new SelectedSprite(this, iCol,
													iRow);
											
										}
									}
								}
							}
						}
					}
				}
				// The !bHit test above keeps this hammer branch and the selection branch from both
				// running on the same tap.
				if (bHit && isPosClickable(iCol, iRow)
						&& sprites[iCol][iRow].isZuanShi()) {
					dismissHelper();
					mAct.app.useProp(3);
					mAct.mHandler.sendEmptyMessage(mAct.MSG_USE_HAMMER);
					mAct.mHandler.sendEmptyMessage(mAct.MSG_UPDATEPROP);
					SoundManager.getInstance().playGameSound(mAct, SoundManager.SND_HAMMERHIT);
					UsedHammer(iCol, iRow);

				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// The cell comes from where the finger went down, not from where it is now, so the
			// drag always starts from the first piece.
			iCol = getTouchNo(fStartY - fStartPosY, 0, Const.iBgSpriteHeight);
			iRow = getTouchNo(fStartX - fStartPosX, 0, Const.iBgSpriteWidth);
			if (bTouchInArea && !mAct.bTimeUp && !isSelectedNull()) {// 触屏区域不为空
				// The drag threshold is 1/8 of a cell; for an 80-pixel-wide cell, the finger must
				// move more than 10 pixels across or more than the same fraction down.
				if (bTouchInArea && !bTouchMove
						&& (Math.abs(fStartX - fTouchX) > Const.iBgSpriteWidth / 8 
								|| Math.abs(fStartY - fTouchY) > Const.iBgSpriteHeight / 8)) {
					bTouchMove = true;
					if (iCol != selectedSprite.getCol() || iRow != selectedSprite.getRow()) {
						selectedSprite = new SelectedSprite(this, iCol, iRow);
					}
				}
				if (bTouchMove) {
					fMoveX = fTouchX; // 滑动时半透明图片跟着手指移动
					fMoveY = fTouchY;
					starti = iCol;
					startj = iRow;
					deltX = fMoveX - fStartX;
					deltY = fMoveY - fStartY;
					if (!sceneSprite.getFreeze() && !bStillFreeze) {
						// The four tests split the plane along the diagonals. For example, deltX =
						// -20 and deltY = 0 meets only this test (left, j-1), while deltX = deltY
						// = 20 meets only the last test (down), so ties go to the vertical
						// direction.
						if (deltY <= -deltX && deltY > deltX) {
							if (iRow > 0 && isPosUseable(iCol, iRow - 1)) {
								selectedSprite.setNext(iCol, iRow - 1);
								endi = iCol;
								endj = iRow - 1;
								selectedSprite.startExchange(SelectedSprite.TYPE_NFREEZE_DRAG);
							}
						}
						if (deltY >= -deltX && deltY < deltX) {
							if (iRow < iRowCount - 1
									&& isPosUseable(iCol, iRow + 1)) {
								selectedSprite.setNext(iCol, iRow + 1);
								endi = iCol;
								endj = iRow + 1;
								selectedSprite.startExchange(SelectedSprite.TYPE_NFREEZE_DRAG);
							}
						}
						if (deltY < -deltX && deltY <= deltX) {
							if (iCol > 0 && isPosUseable(iCol - 1, iRow)) {
								selectedSprite.setNext(iCol - 1, iRow);
								endi = iCol - 1;
								endj = iRow;
								selectedSprite.startExchange(SelectedSprite.TYPE_NFREEZE_DRAG);
							}
						}
						if (deltY > -deltX && deltY >= deltX) {
							if (iCol < iColCount - 1
									&& isPosUseable(iCol + 1, iRow)) {
								selectedSprite.setNext(iCol + 1, iRow);
								endi = iCol + 1;
								endj = iRow;
								selectedSprite.startExchange(SelectedSprite.TYPE_NFREEZE_DRAG);
							}
						}
						// Clearing both flags means one drag gesture starts at most one swap; a
						// new ACTION_DOWN is needed for another.
						bTouchInArea = false;
						bTouchMove = false;
					} else if (sceneSprite.getFreeze() || bStillFreeze) {// 滑动在冰冻状态，判断drag切换，否则作为两次点击处理
						if (!bStillFreeze) {
							bStillFreeze = true;
						}
						selectedSprite.startExchange(SelectedSprite.TYPE_FREEZE_DRAG);
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (bTouchInArea && !mAct.bTimeUp) {// 触屏区域不为空

				iCol = getTouchNo(fTouchY - fStartPosY, 0, Const.iBgSpriteHeight);
				iRow = getTouchNo(fTouchX - fStartPosX, 0, Const.iBgSpriteWidth);
				// Lifting on the selected cell itself turns its highlight on.
				if (!isSelectedNull() && !selectedSprite.getbExchange())	// 触屏位置为选中位置
					if (selectedSprite.getCol() == iCol && selectedSprite.getRow() == iRow)
						selectedSprite.setDrawSelected(true);
				// touchSprites() keeps getTouchNo() from returning -1 here, and the Manhattan
				// distance of 1 limits the swap to the four direct neighbours.
				if (!isSelectedNull() && !selectedSprite.getbExchange()			// 触屏位置为选中位置的邻近位置
						&& touchSprites(fTouchX, fTouchY) && isPosUseable(iCol, iRow) 
						&& Math.abs(iCol - selectedSprite.getCol()) + Math.abs(iRow - selectedSprite.getRow()) == 1) {
					// 可以交换
					selectedSprite.setNext(iCol, iRow);
					starti = selectedSprite.getCol();
					startj = selectedSprite.getRow();
					endi = iCol;
					endj = iRow;
					selectedSprite.startExchange(SelectedSprite.TYPE_NFREEZE_CLICK);
				}

				if (bTouchMove && !isSelectedNull()
						&& selectedSprite.getExchangeType() == SelectedSprite.TYPE_FREEZE_DRAG) {
					ExchangeInFreezeMove(iCol, iRow); 
				}
			}
			bTouchInArea = false;
			break;
		default:
			break;
		}

		// Sleeps for 50 ms after every event on the thread that delivers touches, which spaces out
		// the events this view handles.
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Target test for drag and click swaps. Unlike isPosClickable(), it rejects fixed or releasing
	 * diamonds, and it accepts gems only when freeze rules are not active.
	 */
	private boolean isPosUseable(int i, int j) {
		// 目标位置是可交换的钻石，或非冰冻状态下的宝石
		return iTargets[i][j] == 2
				&& sprites[i][j] != null
				&& (sprites[i][j].isZuanShi()
						&& !((ZuanShiSprite) sprites[i][j]).isFixed()
						&& !((ZuanShiSprite) sprites[i][j]).isReleasing()
				|| !sceneSprite.getFreeze() && !bStillFreeze
						&& sprites[i][j].isBaoShi());
	}

	public void dismissHelper() {
		bHelpAble = false;
		helpsprite.dismiss();
	}

	/**
	 * Freeze drags can end outside the board, so the cell is clamped to it and stored as
	 * iEndCol/iEndRow for selectedSprite.draw(). The swap succeeds when the end cell is a settled,
	 * unfixed diamond, with no adjacency test here; either way the freeze rules end.
	 */
	protected void ExchangeInFreezeMove(int iCol, int iRow) {
		if (iCol < 0) {
			iCol = 0;
		}
		if (iCol > iColCount - 1)
			iCol = iColCount - 1;
		if (iRow < 0) {
			iRow = 0;
		}
		if (iRow > iRowCount - 1) {
			iRow = iRowCount - 1;
		}
		iEndCol = iCol;
		iEndRow = iRow;

		if (isPosClickable(iCol, iRow) 
			&& sprites[iCol][iRow].isZuanShi()
			&& !((ZuanShiSprite) sprites[iCol][iRow]).isFixed()) {
			starti = selectedSprite.getCol();
			startj = selectedSprite.getRow();
			endi = iCol;
			endj = iRow;
			selectedSprite.ExchangeFreezeDragSucces();
			bStillFreeze = false;
		} else {
			selectedSprite.ExchangeFreezeDragFailed();
			bStillFreeze = false;
		}
		bTouchInArea = false;
		bTouchMove = false;
	}

	/**
	 * Leaves hammer mode, drops any selection, releases the piece and records its i as the pending
	 * release for line iRow, so ResetTarget() refills above it.
	 */
	protected void UsedHammer(int iCol, int iRow) {
		bHit = false;
		if (!isSelectedNull())
			clearSelectedSprite();
		((ZuanShiSprite) sprites[iCol][iRow]).release(0);
		iReleaseMaxCol[iRow] = iCol;
	}

	/**
	 * Clearing bTouchInArea stops the following move and up events from treating the skill tap as
	 * a swap.
	 */
	protected void clickedSkill(int iCol, int iRow) {
		if (!isSelectedNull()) {
			clearSelectedSprite();
		}
		((Skill) sprites[iCol][iRow]).occured();
		bTouchInArea = false;
	}

	private void clearSelectedSprite() {
		selectedSprite.clear();
		selectedSprite = null;
	}

	public boolean isCollectedAllBaoShi() {
		int len = bBaoShiCollected.length;
		for (int i = 0; i < len; i++) {
			if (!bBaoShiCollected[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The board spans iRowCount cells across and iColCount cells down; both bounds are inclusive.
	 */
	private boolean touchSprites(float touchx, float touchy) {
		if (touchx >= fStartPosX
				&& touchx <= fStartPosX + iRowCount * Const.iBgSpriteWidth
				&& touchy >= fStartPosY
				&& touchy <= fStartPosY + iColCount * Const.iBgSpriteHeight) {
			return true;
		}
		return false;
	}

	/**
	 * Counts how many whole cell sizes fit before touch, with a shared edge going to the lower
	 * cell. With max 80: 80 gives 0, 80.5 gives 1 and 160 gives 1; negative offsets give -1.
	 */
	public int getTouchNo(float touch, float min, float max) {
		if (touch >= min && touch <= max)
			return 0;
		else {
			if (touch > max) {
				return getTouchNo(touch - max, min, max) + 1;
			} else {
				return -1;
			}
		}
	}

	/**
	 * l + r counts same-type neighbours on both sides, so l = 1 and r = 1 already make three in a
	 * line with (i, j); the vertical check runs only when the horizontal one fails.
	 */
	public boolean isExchangeSucces(int i, int j) {// 判断交换是否是成功的交换
		int l = checkLeft(i, j);
		int r = checkRight(i, j);
		if (l + r >= 2)
			return true;
		int t = checkTop(i, j);
		int b = checkBottom(i, j);
		if (t + b >= 2)
			return true;
		return false;
	}

	/**
	 * Counts matching neighbours in one direction by recursion. A neighbour stops the run if it is
	 * linked, unsettled, not a diamond or releasing. checkBottom bounds i with sprites.length
	 * instead of iColCount.
	 */
	public int checkLeft(int i, int j) {
		if (j > 0)
			if (posCheckable(i, j - 1)
					&& posIsZuanShi(i, j - 1)
					&& sprites[i][j - 1].getiType() == sprites[i][j].getiType())
				return checkLeft(i, j - 1) + 1;
		return 0;
	}

	public int checkRight(int i, int j) {
		if (j < iRowCount - 1)
			if (posCheckable(i, j + 1)
					&& posIsZuanShi(i, j + 1)
					&& sprites[i][j + 1].getiType() == sprites[i][j].getiType())
				return checkRight(i, j + 1) + 1;
		return 0;
	}

	public int checkTop(int i, int j) {
		if (i > 0)
			if (posCheckable(i - 1, j)
					&& posIsZuanShi(i - 1, j)
					&& sprites[i - 1][j].getiType() == sprites[i][j].getiType())
				return checkTop(i - 1, j) + 1;
		return 0;
	}

	public int checkBottom(int i, int j) {
		if (i < sprites.length - 1)
			if (posCheckable(i + 1, j)
					&& posIsZuanShi(i + 1, j)
					&& sprites[i + 1][j].getiType() == sprites[i][j].getiType())
				return checkBottom(i + 1, j) + 1;
		return 0;
	}

	/**
	 * A cell can join a run only while it is unmarked in this pass and settled.
	 */
	private boolean posCheckable(int col, int row) {
		return iLinked[col][row] == 0
				&& iTargets[col][row] == 2;
	}

	private boolean posIsZuanShi(int col, int row) {
		return sprites[col][row].isZuanShi() 
				&&!((ZuanShiSprite) sprites[col][row]).isReleasing();
	}

	/**
	 * Keeps -1 cells excluded and frees every other cell for the next clears() pass.
	 */
	private void resetLinked() {
		for (int i = 0; i < iColCount; i++) {
			for (int j = 0; j < iRowCount; j++) {
				if (iLinked[i][j] != -1)
					iLinked[i][j] = 0;
			}
		}

	}

	/**
	 * Layers, bottom to top: game background, breakable tiles, scene, pieces, freeze overlay,
	 * firing skills, selection, combo, hint, progress bar, tutorial dimming, then one-shot
	 * animations.
	 */
	@Override
	public void draw(Canvas canvas) {
		canvas.drawBitmap(mAct.bmpGameBg, 0, 0, null);
		if (isDrawBg)
			drawBg(canvas);
		sceneSprite.draw(canvas);
		
		
		drawSprites(canvas);

		
		if (sceneSprite.getFreeze()) {
			drawFreeze(canvas);
		}
		if (iOccuredSkillCount > 0)
			drawSkill(canvas);

		// Draws the selection frame only while no exchange is running and the selection is not a
		// normal drag, matching the rule in drawSprites().
		if (!isSelectedNull() && selectedSprite.getExchangeType() != SelectedSprite.TYPE_NFREEZE_DRAG
				&& !selectedSprite.getbExchange()) {
			selectedSprite.drawSelected(canvas);
		}
		
		if (!isSelectedNull()) {
			selectedSprite.draw(canvas, fMoveX, fMoveY, iEndCol, iEndRow);
		}
		if (bTriggerHit && hitSprite.isDrawable()) {
			hitSprite.draw(canvas);
		}
		
		if (bHelpAble && !bOnlySkill) {
			helpsprite.draw(canvas);
		}

		
		pbSprite.draw(canvas);
		
		if (bDrawWarning)
			pbSprite.drawAnim(canvas);
		if (bFirstSkillIntroduce) {
			drawTransparent(canvas);
			drawFirstSkill(canvas);
		}
		if (bStoneIntroduce) {
			drawTransparent(canvas);
			drawStoneIntroduce(canvas);
		}
		// Each one-shot animation is dropped as soon as it reports finished, so it is drawn at
		// most until then.
		if (null != achieveSprite && !achieveSprite.getFinish()) {
			achieveSprite.draw(canvas);
			if (achieveSprite.getFinish()) {
				achieveSprite = null;
			}
		}
		if (timeupSprite != null && !timeupSprite.getFinish()) {
			timeupSprite.draw(canvas);
			if (timeupSprite.getFinish()) {
				timeupSprite = null;
			}
		}
		if (resultSprite != null && !resultSprite.getFinish()) {
			resultSprite.draw(canvas);
			if (resultSprite.getFinish()) {
				resultSprite = null;
			}
		}

	}

	/**
	 * Redraws a block of cells over the dim overlay: i 3..5 and j 3..5 on level 11, and i 4..6 and
	 * j 5..7 on any other level.
	 */
	protected void drawStoneIntroduce(Canvas canvas) {
		int top = 3;
		int left = 3;
		int right = 5;
		int bottom = 5;
		if (11 != Level.getInstance().getLv()) {
			top = 4;
			left = 5;
			right = 7;
			bottom = 6;
		}
		for (int i = top; i <= bottom; i++) {
			for (int j = left; j <= right; j++) {
				if (bgSprites[i][j] != null) {
					bgSprites[i][j].draw(canvas);
				}
				if (sprites[i][j] != null) {
					sprites[i][j].draw(canvas);
				}
			}
		}

	}

	/**
	 * Redraws the tutorial skill above the dim layer and gives back the touch input that
	 * GetSkill() disabled.
	 */
	private void drawFirstSkill(Canvas canvas) {
		sprites[firstSkillPos.getCol()][firstSkillPos.getRow()].draw(canvas);
		if (!bTouchable) {
			bTouchable = true;
		}
	}


	/**
	 * One step of game logic, skipped entirely while paused. The order is: idle hint check, timer,
	 * sprite movement, tutorials, level manager and selection upkeep. Matching then runs only when
	 * the board is idle. After that come drop completion, score application and the refresh check.
	 */
	public void logic() {
		if (!bPause) {
			long tick = System.currentTimeMillis();
			checkHelpable(tick);
			// The timer runs only after bTimeStart is set, except in SHENGCUN mode where it always
			// runs.
			if (bTimeStart || ModeManager.MODE_SHENGCUN == ModeManager.getInstance().getMode()) {
				sceneSprite.logic();
			}
			SpritesMyLogic();
			if (bFirstSkillIntroduceable) {
				if (isCheckable()) {
					startFirstSkillIntroduce();
				}
			}
			if (bStoneIntroduceable) {
				if (isCheckable()) {
					startFirstStoneIntroduce();
				}
			}
			levelManager.logic();
			if (!isSelectedNull()) {
				// A selected cell that is no longer settled, for example because it started to
				// fall, loses its selection.
				if (iTargets[selectedSprite.getCol()][selectedSprite.getRow()] != 2) {
					selectedSprite.clear();
				} else {
					selectedSprite.logic();
				}

			}
			boolean introduceGone;
			// Matching waits until no tutorial is pending or showing.
			if ((mAct.bFirstSkillGone || !bFirstSkillIntroduceable && !bFirstSkillIntroduce)
				&& !bStoneIntroduceable && !bStoneIntroduce) {
				introduceGone = true;
			}else{
				introduceGone = false;
			}
			boolean bCheckable = isCheckable();
			if (introduceGone && bCheckable && !sceneSprite.getFreeze()) {
				clears();
				// The marks must be cleared after each pass, or cells found now would be skipped
				// when checking for cascades later.
				resetLinked();
				// At time-up, leftover skills fire and the game ends once nothing remains to
				// release.
				if (mAct.bTimeUp && mAct.bAutoReleaseable) {
					autoReleaseSprites();
				}
				if (arrRel.size() > 0) {
					releaseAndCheckSkill();
					if (bExchangeWithBaoShi) {	// 交换宝石消除
						bExchangeWithBaoShi = false;
					}
					starti = -1;
					startj = -1;
					endi = -1;
					endj = -1;
					releaseArrRel();
				}
				if (mAct.bTimeUp && mAct.bAutoReleaseable) {

					mAct.mHandler.sendEmptyMessage(GameViewActivity.MSG_HANDLER_UPSCORE);
				}

			}
			// Once every cell has settled, the per-line fill bookkeeping is reset, and the idle
			// timer starts if it had not started yet.
			if (isDropFinished()) {
				levelManager.resetAddCol();
				resetMaxCol();
				if (lLastPress == 0)
					lLastPress = System.currentTimeMillis();
			}
			if (0 == iReleasingCount) {
				bReleaseFinished = true;
			} else {
				bReleaseFinished = false;
			}
			// Because && binds tighter than ||, this runs when a skill release has fully ended,
			// when a gem was collected, when releasing has stopped with score pending, or after a
			// refresh with no pending matches.
			if (0 == iOccuredSkillCount && 0 == iReleasingCount
					&& bReleaseBySkill || bBaoShiCol || iReleasingCount == 0
					&& bScoreAddable || bRefreshOccured && iReleaseCount == 0) {
				if (!bAdded) {
					// More than two groups since the last reset, for example three groups in one
					// cascade, show the combo sprite.
					if (iHitCount > 2) {
						bTriggerHit = true;
						hitSprite.addHitCount(iHitCount);
					}
					bAdded = true;
					if (iAddTime > 0) {
						sceneSprite.earnTime(iAddTime);
						iAddTime = 0;
					}
					Level.getInstance().addScore(iAddScore);
					levelManager.setAddScore(iAddScore);
					iAddScore = 0;
				} else {
					if (0 == iOccuredSkillCount) {
						bReleaseBySkill = false;
					}
				}
				// Collected gems in the last line i are removed and their cells set to empty, so
				// ResetTarget() lets the pieces above fall into them.
				if (bBaoShiCol) {
					bBaoShiCol = false;
					for (int i = 0; i < iRowCount; i++) {
						if (sprites[iColCount - 1][i] != null
								&& sprites[iColCount - 1][i].isBaoShi()) {
							sprites[iColCount - 1][i] = null;
							iTargets[iColCount - 1][i] = 0;
							iReleaseMaxCol[i] = iColCount - 1;
						}
					}

				}
				if (bRefreshOccured) {
					bRefreshOccured = false;
				}
				ResetTarget();
			}
			

			// With an idle board and no possible move, a refresh is requested.
			if (isCheckable() && !isReleasable()) {
				bRefresh = true;
			}

		}// 非暂停结束
	}

	/**
	 * When nothing is left to release and no unfired skill remains, the game ends. In GUANQIA mode
	 * after a pass, levels 1 to 4 unlock the prop of the same number and level 21 unlocks prop 5
	 * unless it is already unlocked. For example, level 3 unlocks prop 3 and level 8 goes straight
	 * to the end. All unfired skills are then fired.
	 */
	protected void autoReleaseSprites() {
		if (0 == arrRel.size() && !isSkillHaved()) {
			if (mAct.bPass && ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode()) {
				int lv = Level.getInstance().getLv();
				if (lv > 4 && lv != 21) {
					mAct.mHandler.sendEmptyMessage(GameViewActivity.MSG_GAME_FINISHED);
					bPause = true;
				} else {					// 解锁本关对应的道具
					int index = (lv > 4) ? 5 : lv;
					if (!mAct.app.isPropUnlocked(index)) {
						mAct.mHandler.sendEmptyMessage(GameViewActivity.MSG_SHOW_UNLOCKPROP);
						mAct.app.unlockProp(index);
					} else {
						mAct.mHandler.sendEmptyMessage(GameViewActivity.MSG_GAME_FINISHED);
						bPause = true;
					}
				}
			} else {
				mAct.mHandler.sendEmptyMessage(GameViewActivity.MSG_GAME_FINISHED);
				bPause = true;
			}
		}
		for (int i = 0; i < iColCount; i++) {
			for (int j = 0; j < iRowCount; j++) {
				if (sprites[i][j] != null) {
					if (sprites[i][j].isSkill()) {
						if (!((Skill) sprites[i][j]).isOccured()) {
							((Skill) sprites[i][j]).occured();
						}
					}
				}
			}
		}
		
	}

	protected void startFirstStoneIntroduce() {
		bStoneIntroduce = true;
		bStoneIntroduceable = false;
		setPause(true);
		mAct.mHandler.sendEmptyMessage(mAct.MSG_SHOWSTONE);
	}

	protected void startFirstSkillIntroduce() {
		bFirstSkillIntroduce = true;
		bFirstSkillIntroduceable = false;
		getFirstSkillPos();
		bDrawFirstSkill = true;
		setPause(true);
		mAct.mHandler.sendEmptyMessage(mAct.MSG_SHOWSKILL);
	}

	/**
	 * The hint appears when the last press is at least 5000 ms old; for example, a press at t
	 * shows the hint from t + 5000 unless the time is up or only skills are left.
	 */
	protected void checkHelpable(long tick) {
		if (!bHelpAble && !mAct.bTimeUp && lLastPress != 0
				&& tick - lLastPress >= 5 * 1000 && !bOnlySkill) {

			bHelpAble = true;
		}
		if (mAct.bTimeUp) {
			bHelpAble = false;
		}
	}

	/**
	 * If more than one cell in line iFirstSkillRow holds the first skill, the deepest i wins
	 * because later matches overwrite the result.
	 */
	private void getFirstSkillPos() {
		for (int i = 0; i <= iColCount - 1; i++) {
			if (iTargets[i][iFirstSkillRow] != -1
					&& sprites[i][iFirstSkillRow] != null
					&& sprites[i][iFirstSkillRow].isSkill()
					&& ((Skill) sprites[i][iFirstSkillRow]).isFirstSkill()) {
				firstSkillPos = new ReleaseEntity.Pos(i, iFirstSkillRow);
			}
		}
	}

	/**
	 * For each line with a pending release, it walks from the deepest released i up to 0. A piece
	 * above the line's last in-area cell gets its fall target recomputed, and an empty cell sets
	 * iMaxCol from the number of empty cells from there down. The pending value then goes back to
	 * -1, and the level manager is allowed to add pieces.
	 */
	protected void ResetTarget() {
		for (int j = 0; j <= iRowCount - 1; j++) {
			if (iReleaseMaxCol[j] >= 0) {
				for (int i = iReleaseMaxCol[j]; i >= 0; i--) {
					boolean bNull = true;
					if (null != sprites[i][j]) {
						if (i < getLastCol(j)) {
							sprites[i][j].resetTarget();
							bNull = false;
						}
					}
					if (bNull) {
						iMaxCol[j] = getTotalColInRow((i), j);
					}
				}
				iReleaseMaxCol[j] = -1;
			}
		}
		levelManager.bSpriteAddable = true;
	}

	/**
	 * Deepest empty (target 0) cell in line row, or -1 if there is none.
	 */
	private int getTarget(int row) {
		for (int i = iColCount - 1; i >= 0; i--) {
			if (iTargets[i][row] == 0) {
				return i;
			}
		}
		return -1;
	}

	private boolean isSkillHaved() {
		for (int i = 0; i < iColCount; i++) {
			for (int j = 0; j < iRowCount; j++) {
				if (sprites[i][j] != null) {
					if (sprites[i][j].isSkill() && !((Skill) sprites[i][j]).isOccured()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Number of empty (target 0) cells from col to the bottom of the line.
	 */
	private int getTotalColInRow(int col, int row) {
		int count = 0;
		for (int i = col; i <= iColCount - 1; i++) {
			if (iTargets[i][row] == 0) {
				count++;
			}
		}

		return count;
	}

	/**
	 * False while any cell is still empty or falling (target 0 or 1).
	 */
	public boolean isDropFinished() {
		for (int i = 0; i <= iColCount - 1; i++) {
			for (int j = 0; j <= iRowCount - 1; j++) {
				if (iTargets[i][j] == 0
						|| iTargets[i][j] == 1) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Starts from iMaxCol[0], so at least one line must exist.
	 */
	public int getMaxInMaxCol() {
		int max = iMaxCol[0];
		for (int i = 0; i < iRowCount; i++) {
			if (iMaxCol[i] > max) {
				max = iMaxCol[i];
			}
		}
		return max;
	}

	private int getLastCol(int j) {
		for (int i = iColCount - 1; i >= 0; i--) {
			if (iTargets[i][j] != -1) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns true as soon as a scanned line's first in-area cell is not settled, which means that
	 * line still has pieces to fill.
	 */
	public boolean checkDropable() {
		for (int j = 0; j < iRowCount - 1; j++) {
			if (iTargets[getFirstCol(j)][j] != 2) {
				return true;
			}
		}
		return false;
	}

	private int getFirstCol(int j) {
		for (int i = 0; i < iColCount; i++) {
			if (iTargets[i][j] != -1) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	
	}

	/**
	 * Both helpers dereference selectedSprite, so callers check isSelectedNull() first.
	 */
	private boolean isSpriteSelected(int i, int j) {
		return selectedSprite.getCol() == i && selectedSprite.getRow() == j;
	}

	private boolean isSpriteInExchanging(int i, int j) {
		return selectedSprite.isInExchanging(i, j);
	}

	/**
	 * Pieces are drawn from the highest first index down. Skills are drawn after all pieces and
	 * score numbers after that, so both sit on top. The selected piece is drawn highlighted here
	 * only when it is not exchanging and the type is not TYPE_NFREEZE_DRAG; otherwise selectedSprite.draw
	 * handles it.
	 */
	private void drawSprites(Canvas canvas) {

			for (int i = iColCount - 1; i >= 0; i--) {
				for (int j = 0; j <= iRowCount - 1; j++) {
					// Cells outside the board and empty cells are skipped.
					if(iTargets[i][j] == -1 || sprites[i][j] == null)
						continue;
					if (sprites[i][j].isSkill()) {
						arrSkillPos.add(new ReleaseEntity.Pos(i, j));
					} else if (!isSelectedNull()
							&& (isSpriteInExchanging(i, j) || isSpriteSelected(
									i, j))) {
						// The exchanging pair is drawn by selectedSprite.draw() from draw(); here
						// only a still selection outside a normal drag is drawn, highlighted.
						if(!isSelectedNull() && selectedSprite.getExchangeType() != SelectedSprite.TYPE_NFREEZE_DRAG
								&& !isSpriteInExchanging(i, j) && isSpriteSelected(i, j)){
							sprites[i][j].drawInSelected(canvas);
							if (sprites[i][j] != null
									&& sprites[i][j].isZuanShi()
									&& ((ZuanShiSprite) sprites[i][j])
											.isReleasing()) {

								arrScorePos.add(new ReleaseEntity.Pos(i, j));
							}
						}
					} else {
						sprites[i][j].draw(canvas);
						if (sprites[i][j] != null
								&& sprites[i][j].isZuanShi()
								&& ((ZuanShiSprite) sprites[i][j])
										.isReleasing()) {

							arrScorePos.add(new ReleaseEntity.Pos(i, j));
						}
					}
				}
			}

			int len = arrSkillPos.size();
			for (int i = 0; i < len; i++) {
				pos = arrSkillPos.get(i);
				int col = pos.getCol();
				int row = pos.getRow();
				// Until the first-skill tutorial has run, that skill is hidden here and
				// drawFirstSkill() draws it instead.
				if (mAct.bFirstSkillGone) {
					sprites[col][row].draw(canvas);
				} else {
					if (!((Skill) sprites[col][row]).isFirstSkill()
							&& !bDrawFirstSkill) {
						sprites[col][row].draw(canvas);
					}
				}
			}
			arrSkillPos.clear();

			// Score numbers of releasing diamonds are drawn last so that no piece covers them.
			len = arrScorePos.size();
			for (int i = 0; i < len; i++) {
				pos = arrScorePos.get(i);
				int col = pos.getCol();
				int row = pos.getRow();
				((ZuanShiSprite) sprites[col][row]).drawScore(canvas);
			}
			arrScorePos.clear();

	}

	private void releaseArrRel() {
		if (!arrRel.isEmpty())
			arrRel.clear();
	}

	/**
	 * Each group adds one to the combo count. Every piece in a group of count pieces shows (count
	 * - 3) * 20 + 20 points, so 3 gives 20, 4 gives 40 and 5 gives 60. iReleaseMaxCol keeps the
	 * deepest released i per line.
	 */
	private void releaseAndCheckSkill() {
		iAddTime = 0;
		int len = arrRel.size();
		for (int i = 0; i < len; i++) {
			iHitCount++;
			SoundManager.getInstance().playReleaseSound(mAct);
			relEntity = arrRel.get(i);
			int count = relEntity.getLen();
			int score = (count - 3) * 20 + 20;
			for (int j = 0; j < count; j++) {
				ReleaseEntity.Pos pos = relEntity.getPos(j);
				iReleaseMaxCol[pos.getRow()] = pos.getCol() > iReleaseMaxCol[pos
						.getRow()] ? pos.getCol() : iReleaseMaxCol[pos.getRow()];
				if (sprites[pos.getCol()][pos.getRow()].isZuanShi()) {
					((ZuanShiSprite) sprites[pos.getCol()][pos.getRow()])
							.release(0);
					((ZuanShiSprite) sprites[pos.getCol()][pos.getRow()])
								.setScore(score);
				}
			}
			addScoreAndTime(count);
			// A group of four or more, except on GUANQIA level 1, leaves a skill. It is placed on
			// the swapped start cell or end cell if that cell is in the group, otherwise on the
			// group's last recorded cell, and iReleasingCount goes down by one.
			if (count >= 4) {
				if (!(ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode() && Level.getInstance().getLv() == 1)) {
					int iCol;
					int iRow;
					if(isInPos(starti, startj, i)){
						iCol = starti;
						iRow = startj;
					}else if(isInPos(endi, endj, i)){
						iCol = endi;
						iRow = endj;
					}else {
						iCol = relEntity.getPos(count-1).getCol();
						iRow = relEntity.getPos(count-1).getRow();
					}
					GetSkill(iCol, iRow);

					iReleasingCount--;
				} 
				// Groups of five or more report achievement 16, and groups of six or more also
				// report 17.
				if (count >= 5) {
					checkAchieve(count); // 检查成就
				}
			}
			lLastPress = System.currentTimeMillis();
		}
	}

	/**
	 * Cells at -1, meaning there was no swap, never match; the cell must also have the group's
	 * type and appear among the group's positions.
	 */
	private boolean isInPos(int i, int j, int index) {
		if(i < 0 || j < 0)
			return false;
		int len = arrRel.get(index).getLen();
		for(int ii = 0; ii < len; ii++){
			if(arrRel.get(index).getType() == sprites[i][j].getiType() && arrRel.get(index).getPos(ii).getCol() == i
					&& arrRel.get(index).getPos(ii).getRow() == j)
				return true;
			}
		return false;
	}

	/**
	 * A group of len pieces adds gain * len points and len - 2 seconds. For example, len 4 gives
	 * gain 40, so 160 points and 2 seconds, and len 3 gives 60 points and 1 second.
	 */
	protected void addScoreAndTime(int len) {
		bAdded = false;
		bScoreAddable = false;
		int gain = (len - 3) * 20 + 20;
		iAddScore += gain * len;
		iAddTime += len - 2;
	}

	/**
	 * Scans from the deepest i upward and starts a group at each settled, unmarked, non-releasing
	 * diamond. checksHor and checksVer gather connected runs of three or more. A group is kept
	 * when at least two neighbours join; for example, a centred run of three gives l = 1 and r =
	 * 1, so 2, and adding the start cell makes 3.
	 */
	public void clears() {
		for (int i = iColCount - 1; i >= 0; i--) {
			for (int j = 0; j <= iRowCount - 1; j++) {
				if (posCheckable(i, j) && posIsZuanShi(i, j)) {
					iReleaseCount = 0;
					rel = new ReleaseEntity();
					checksHor(i, j); // 横向检测
					checksVer(i, j); // 纵向检测
					if (iReleaseCount >= 2) {
						iReleaseCount++;
						rel.addPos(i, j); // 把本身也记录
						rel.setType(sprites[i][j].getiType());
						arrRel.add(rel);
					} else {
						rel = null;
					}
				}
			}
		}

	}

	/**
	 * Each report is sent only while the activity reports that achievement as
	 * ACHIEVE_STATE_UNABLE.
	 */
	protected void checkAchieve(int len) {

		if (mAct.app.getAchieveState(16) == mAct.app.ACHIEVE_STATE_UNABLE) {
			Message msg = mAct.mHandler.obtainMessage();
			msg.what = GameViewActivity.MSG_UPDATE_ACHIEVE;
			msg.arg1 = 16;
			mAct.mHandler.sendMessage(msg);
		}

		if (len >= 6) {
			if (mAct.app.getAchieveState(17) == mAct.app.ACHIEVE_STATE_UNABLE) {
				Message msg = mAct.mHandler.obtainMessage();
				msg.what = GameViewActivity.MSG_UPDATE_ACHIEVE;
				msg.arg1 = 17;
				mAct.mHandler.sendMessage(msg);
			}
		}

	}

	/**
	 * Marks each neighbour as linked before recursing into checksVer, so checkTop/checkBottom skip
	 * marked cells and the mutual recursion stops.
	 */
	private void checksHor(int i, int j) {
		int l = checkLeft(i, j);
		int r = checkRight(i, j);
		if (l + r >= 2) {
			iReleaseCount += l + r;
			int k = 0;
			for (k = 1; k <= l; k++) {
				iLinked[i][j - k] = 1;
				rel.addPos(i, j - k);
			}
			for (k = 1; k <= r; k++) {
				iLinked[i][j + k] = 1;
				rel.addPos(i, j + k);
			}
			for (k = 1; k <= l; k++) {
				checksVer(i, j - k);
			}
			for (k = 1; k <= r; k++) {
				checksVer(i, j + k);
			}
		}
	}

	private void checksVer(int i, int j) {
		int t = checkTop(i, j);
		int b = checkBottom(i, j);
		if (t + b >= 2) {
			iReleaseCount += t + b;
			int k = 0;
			for (k = 1; k <= t; k++) {
				iLinked[i - k][j] = 1;
				rel.addPos(i - k, j);
			}
			for (k = 1; k <= b; k++) {
				iLinked[i + k][j] = 1;
				rel.addPos(i + k, j);
			}
			for (k = 1; k <= t; k++) {
				checksHor(i - k, j);
			}
			for (k = 1; k <= b; k++) {
				checksHor(i + k, j);
			}
		}
	}

	/**
	 * Replaces the cell's sprite with a new skill and sets the cell to empty (0) until it settles
	 * again. In GUANQIA mode, the first skill ever made is flagged for the tutorial and blocks
	 * touch input. A selection on this cell is cleared, because the cell no longer holds the
	 * selected piece.
	 */
	public void GetSkill(int i, int j) {
		iTargets[i][j] = 0;
		int kind = getCurAvailableSkillType();
		sprites[i][j] = Skill.createSkillByType(this, kind);
		if (!mAct.bFirstSkillGone
			&& ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode()) {
				((Skill) sprites[i][j]).setFirstSkill();
				bFirstSkillIntroduceable = true;
				bTouchable = false;
				iFirstSkillRow = j;
				mAct.app.setFirstSkillIntroduceUsed();
				mAct.bFirstSkillGone = true;
			}
		sprites[i][j].setPosition(i, j);
		if (!isSelectedNull()) {
			if (i == selectedSprite.getCol() && j == selectedSprite.getRow()) {
				selectedSprite.clear();
				selectedSprite = null;
			}
		}
		iSkillCount++;
	}

	/**
	 * GUANQIA levels map to skill types as follows: below 3 gives 1, 3 to 6 gives 2, 7 to 11 gives
	 * 3, 12 to 14 gives 4, and 15 or more gives 5. For example, level 8 gives 3; all other modes
	 * give 5.
	 */
	protected int getCurAvailableSkillType() {
		int type = 1;
		if (ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode()) {
			int curLv = Level.getInstance().getLv();
			if (curLv >= 3) {
				if (curLv < 7) {
					type = 2;
				} else if (curLv < 12) {
					type = 3;
				} else if (curLv < 15) {
					type = 4;
				} else {
					type = 5;
				}
			}
		} else {
			type = 5;
		}
		return type;
	}

	/**
	 * The board is idle when no exchange is running, the level manager allows touch, every cell
	 * has settled, no diamond is releasing and no gem waits in the last line.
	 */
	private boolean isCheckable() {
		if (!isSelectedNull() && selectedSprite.getbExchange()){
			return false;
		}else if(!levelManager.getTouchable() || !isDropFinished() || isReleasing() || isBaoShiInLastCol()){
			return false;
		} 
		return true;
	}


	/**
	 * Only XUNBAO mode has gems waiting in the last line i to be collected.
	 */
	private boolean isBaoShiInLastCol() {
		if (ModeManager.MODE_XUNBAO == ModeManager.getInstance().getMode()) {
			for (int i = 0; i <= iRowCount - 1; i++) {
				if (sprites[iColCount - 1][i] != null
						&& sprites[iColCount - 1][i].isBaoShi()) {

					return true;
				}

			}
		}
		return false;
	}

	public boolean isReleasing() {
		for (int i = 0; i < iColCount; i++) {
			for (int j = 0; j < iRowCount; j++) {
				if (iTargets[i][j] != -1) {
					if (sprites[i][j] != null && sprites[i][j].isZuanShi()) {
						if (((ZuanShiSprite) sprites[i][j]).isReleasing()) {

							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Walks from the deepest i upward. A finished skill frees its cell, lowers both skill counts
	 * and raises the line's pending release. Any other sprite moves, and if it has stopped at its
	 * target while an empty cell lies deeper in the line, its target is recomputed so it keeps
	 * falling.
	 */
	protected void SpritesMyLogic() {
		for (int i = iColCount - 1; i >= 0; i--) {
			for (int j = 0; j <= iRowCount - 1; j++) {
				if (sprites[i][j] != null) {
					if (sprites[i][j].isSkill()
							&& ((Skill) sprites[i][j]).bFinish) {
						sprites[i][j] = null;
						iOccuredSkillCount--;
						iSkillCount--;
						iTargets[i][j] = 0;
						iReleaseMaxCol[j] = iReleaseMaxCol[j] > i ? iReleaseMaxCol[j]
								: i;
					} else {

						sprites[i][j].logic();
						if (sprites[i][j].getTargetCol() == i
								&& i < getTarget(j)) {
							sprites[i][j].resetTarget();
							levelManager.bSpriteAddable = true;
						}
					}
				}
			}
		}
	
	}

	/**
	 * Draws the ice image over each unfixed diamond; x comes from j and y from i.
	 */
	private void drawFreeze(Canvas canvas) {

		for (int i = 0; i < iColCount; i++) {
			for (int j = 0; j < iRowCount; j++) {
				if (iTargets[i][j] != -1 && sprites[i][j] != null
						&& sprites[i][j].isZuanShi()) {
					if (!((ZuanShiSprite) sprites[i][j]).isFixed()) {
						canvas.drawBitmap(mAct.bmpFreeze, fStartPosX + Const.iBgSpriteWidth
								* j, fStartPosY + Const.iBgSpriteHeight * i,
								mPaint);
					}
				}
			}
		}

	}

	/**
	 * Set when a tap ends the stone tutorial; until then logic() runs the scene timer only in
	 * SHENGCUN mode.
	 */
	public boolean bTimeStart;

	private void drawSkill(Canvas canvas) {
		for (int i = iColCount - 1; i >= 0; i--) {
			for (int j = 0; j <= iRowCount - 1; j++) {
				if (iTargets[i][j] != -1 && sprites[i][j] != null
						&& sprites[i][j].isSkill()
						&& ((Skill) sprites[i][j]).isOccured()) {
					((Skill) sprites[i][j]).drawSkill(canvas);
				}
			}
		}
	}

	/**
	 * Covers the screen in black at alpha 160 of 255. Only the alpha is restored afterwards, so
	 * the shared paint stays black.
	 */
	private void drawTransparent(Canvas canvas) {
		mPaint.setARGB(160, 0, 0, 0);
		canvas.drawRect(0, 0, Const.iScreenWidth, Const.iScreenHeight, mPaint);
		mPaint.setAlpha(255);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A null board means the level has not been built yet. arrBaoShi must be set by then in
		// XUNBAO mode, because the collected flags are sized from it.
		if (null ==  sprites){
			// 首次创建时初始化关卡数据
			levelManager = new LevelManager();
			levelManager.initLv(this);
			
			if (ModeManager.MODE_XUNBAO == ModeManager.getInstance().getMode()) {
				bBaoShiCollected = new boolean[arrBaoShi.size()];
			}
		}

		if ((ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode() && Level.getInstance().getLv() <= 20)
				|| ModeManager.MODE_SHENGCUN == ModeManager.getInstance().getMode()) {
			isDrawPbCircle = true;
		}
		// A new GameThread is started each time the surface is created.
		thread = new GameThread(this, this.getHolder());
		thread.start();
	}

	public void setThreadFlag(boolean b) {
		thread.bThreadFlag = b;
	}

	/**
	 * Drops the board, thread and tile references; the thread object is not stopped here.
	 */
	public void release() {
		sprites = null;
		thread = null;
		bgSprites = null;
	}

	/**
	 * Only clears the thread's flag; the old reference stays until surfaceCreated() replaces it.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		thread.bThreadFlag = false;
	}

	private void drawBg(Canvas canvas) {
		for (int i = 0; i <= iColCount - 1; i++) {
			for (int j = 0; j <= iRowCount - 1; j++) {
				// Only tiles of type 1 or more are painted.
				if (null != bgSprites[i][j] && bgSprites[i][j].getiType() >= 1) {
					bgSprites[i][j].draw(canvas);
				}
			}
		}
	}

	/**
	 * Also restarts the idle timer so the hint does not appear right after a resume, and mirrors
	 * the state into the global Const.STATE_GAME.
	 */
	public void setPause(boolean bPause) {
		lLastPress = System.currentTimeMillis();
		this.bPause = bPause;
		if (bPause) {
			Const.STATE_GAME = Const.STATE_GAME_PAUSE;

		} else {
			Const.STATE_GAME = Const.STATE_GAME_RUNNING;
		}
	}

	public void saveData() {

	}

}
