/*
 * Runs one game screen from loading to result. onCreate picks a layout by the ModeManager mode,
 * records screen metrics, creates the GameViewCanvas and starts a loading thread that decodes and
 * scales every bitmap the game draws. When that thread posts MSG_FINISHLOADING, initView builds
 * the mode-specific views on the main thread. From then on, the canvas and this class drive play
 * by posting message codes to mHandler, which refreshes the clock, score and prop counts, shows
 * intro overlays and runs the end flow. That flow is MSG_GAME_FINISHED, then either a win
 * animation or a paid countdown panel, then result animations gated by bResultAnimable and
 * bResultWinAnimable, and finally ResultActivity. State shared beyond one instance lives in
 * Const.STATE_GAME, the static bStartGame and the static instance returned by getInstance.
 */
package cn.solrelin.bsxxl.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solrelin.bsxxl.canvas.GameViewCanvas;
import cn.solrelin.bsxxl.sprite.AnimAchieveSprite;
import cn.solrelin.bsxxl.sprite.AnimResultSprite;
import cn.solrelin.bsxxl.sprite.AnimTimeUpSprite;
import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.Level;
import cn.solrelin.bsxxl.utils.ModeManager;
import cn.solrelin.bsxxl.utils.ShowAchieve;
import cn.solrelin.bsxxl.utils.SoundManager;
import cn.solrelin.bsxxl.utils.XiaoApp;

import com.callavex.game.gajxb.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/** 游戏公共处理*/
public class GameViewActivity extends Activity {
	/**
	 * Message codes that mHandler switches on in one switch, so each must differ from every other
	 * code listed here. The public static ones are meant to be posted from outside this class.
	 */
	public static final int MSG_SHOW_TARGET = 100;
	public static final int MSG_SHOW_UNLOCKPROP = 111;
	public final int MSG_GAME_DESTROY = 201;
	public static final int MSG_GAME_FINISHED = 301;
	public static final int MSG_RESULTANIM_FINISH = 3001;
	public static final int MSG_TIMEUPANIM_FINISH = 3002;
	public static final int MSG_ACHIEVEANIM_FINISH = 3003;
	public static final int MSG_UPDATE_SKILLCOUNT = 4001;
	public static final int MSG_UPDATE_ACHIEVE = 4002;
	public static final int MSG_UPDATE_HIGHSCORE = 4003;
	
	public static final int MSG_LOADFIREWORKS = 5001;
	public static final int MSG_WIN = 10;
	public static final int MSG_LOSE = 11;
	public static final int MSG_HANDLER_UPTIME = 2000;
	public static final int MSG_HANDLER_UPSCORE = 2001;
	public static final int MSG_UPDATESTEP = 12;
	/**
	 * View tags read back in onClick. onClick blocks any tag at or below TAG_BTN_SETTING (7) while
	 * the canvas is paused or time is up, so prop buttons and the settings button must keep tags
	 * of 7 or less. Dialog buttons such as continue, replay and the coin button must stay above 7.
	 */
	final int TAG_BTN1 = 1;
	final int TAG_BTN2 = 2;
	final int TAG_BTN3 = 3;
	final int TAG_BTN4 = 4;
	final int TAG_BTN5 = 5;//关卡模式第5个道具
	final int TAG_BTN_SETTING = 7;
	final int TAG_BTN_GOON = 15;
	final int TAG_BTN_REPLAY = 16;
	final int TAG_BTN_BACK = 17;
	final int TAG_BTN_MUSIC = 18;
	final int TAG_BTN_TARGET = 101;
	final int TAG_BTN_NEWPROP = 222;
	final int TAG_BTN_FUHUO_COIN = 999;
	/**
	 * Set in onCreate. Cleared by MSG_GAME_DESTROY, and by onDestroy only while it still points at
	 * the instance being destroyed.
	 */
	private static GameViewActivity instance;
	/**
	 * Sizes the sprite, light-sprite and bomb arrays in loadImg. With 6, the sprite resources
	 * wood1_1 to wood6_1 and the bomb frames wood10001 to wood60005 are loaded.
	 */
	public int iZuanShiCount = 6;
	/**
	 * Divisor that turns sceneSprite's time into the whole units shown. With 1000, a time of 10000
	 * shows as 10.
	 */
	public int iTimeLen = 1000;
	public final int MSG_PAUSE = 13;
	public final int MSG_UPDATEPROP = 14;
	public final int MSG_FINISHLOADING = 15;
	public final int MSG_COLLECTBAOSHI = 16;
	public final int MSG_USE_HAMMER = 40;
	public final int MSG_ACHIEVETARGET = 400;
	public final int MSG_SHOWSKILL = 501;
	public final int MSG_DISMISSSKILL = 502;
	public final int MSG_SHOWSTONE = 511;
	public final int MSG_DISMISSSTONE = 512;
	private final int MSG_SHOW_ANIM_WIN = 701;
	private final int MSG_SHOW_ANIM_LOSE = 702;
	GameViewCanvas mCanvas;
	/**
	 * Gates both the back-key pause and the pause overlay shown when focus returns. It is cleared
	 * while the unlock panel, intros or the end flow are on screen.
	 */
	private boolean bPauseable = true;
	/**
	 * Static, so it spans instances. Set once the player dismisses the target panel (or right
	 * after loading in MODE_SHENGCUN). replay, nextLevel, the result step and onDestroy clear it.
	 */
	static boolean bStartGame;
	/**
	 * Set when the result animation finishes. After that, gaining focus no longer resumes the
	 * game.
	 */
	private boolean bEndGame;
	/**
	 * Volatile because FuHuoThread reads it on its own thread. While it is set, the countdown
	 * stops decrementing and the next focus gain refreshes counts and unpauses the canvas.
	 */
	volatile boolean bGotoShop;
	/**
	 * Written by MSG_WIN and MSG_LOSE. Read at MSG_GAME_FINISHED to choose between the win path
	 * and the countdown, and at MSG_RESULTANIM_FINISH to choose the result screen.
	 */
	public boolean bPass ;//是否通过游戏
	//是否可以开始撤退动画
	private boolean bResultAnimable;
	//赢的动画控制
	private boolean bResultWinAnimable;
	//是否为时时调用GC
	public boolean bAutoReleaseable = false;
	public boolean bAchieveAnimimg;
	private AnimationSet animationset;
	private TranslateAnimation translateAnim;
	private ScaleAnimation scaleAnim;
	private AnimationDrawable adhand;
	/**
	 * Starts as the inverse of app.firstSkillIntroduceable(), as read in onCreate.
	 */
	public boolean bFirstSkillGone = false;
	/**
	 * This flag and bShowStone record which intro overlay is up. Both share imgv_introduce, so the
	 * back key can hide the right one.
	 */
	private boolean bShowSkill = false;
	private boolean bShowStone = false;
	//数据获取控制器
	public XiaoApp app; 
	//分辨率相关
	public int iSpriteWidth;
	public int iSpriteHeight;
	/**
	 * Scratch matrix for loadImg. loadImg resets it at the end, so it is identity once loading
	 * completes.
	 */
	public Matrix matrix;
	//UI相关
	RelativeLayout rlgame;
	RelativeLayout rlpause;
	RelativeLayout rltarget;
	private RelativeLayout rlPropIntroduce;
	RelativeLayout rlgroove;
	RelativeLayout rl_all;
	private RelativeLayout rl_loading;
	private RelativeLayout rlUnlockprop;
	private RelativeLayout rlFuHuo;
	
	TextView tv_needscore;
	TextView tv_score;
	
	//关卡和寻宝都有
	TextView tv_time;
	TextView tv_timeback;
	Button btn_back;
	Button btn_goon;
	Button btn_replay;
	Button btn_music;
	Button btn_setting;
	
	TextView tv_lv;
	//寻宝使用的控件
	TextView tv_coin;
	
	/**
	 * Groove centres in slot order. Slot n, counted from 1, is at index n-1.
	 */
	ArrayList<CenterPos> list;
	/**
	 * Centre of the groove group. initXunbaoMode computes it before initGroove offsets each slot
	 * from it.
	 */
	private float fCenterY;
	private float fCenterX;
	/**
	 * Scale read from the xunbaoscale resource for this level's fragment count. The collect
	 * animation grows a fragment to this size.
	 */
	private float fGrooveScale;//放大倍数
	/**
	 * One-shot guard so the time-out or step-out animation starts only once per run. fuHuo clears
	 * it so a revived game can run out again.
	 */
	private boolean bTimeOut;
	/**
	 * Set by MSG_WIN and MSG_LOSE and cleared after a paid revive. While set, it blocks prop and
	 * settings clicks and the back key, and it turns off the low-time warning.
	 */
	public boolean bTimeUp;
	private volatile boolean bFuHuoThreadFlag = true;
	/**
	 * Counts 100 ms ticks. 59 ticks are about 5.9 s, and the label shows 59/10 = 5 s. The same
	 * value is the progress bar's maximum.
	 */
	private int iFuHuoTime = 59;
	private final int MSG_UPDATEFUHUOUI = 990;
	ProgressBar progress_fuhuo;
	boolean bFuHuo;
	
	/**
	 * These bitmaps are filled by loadImg on the loading thread and freed in recycleAll or at the
	 * end of the result animation. They are public so other drawing code can read them.
	 */
	public Bitmap bmpBaoShiGroove;//groove图片
	public Bitmap[] bmpBaoShiSprites;//宝石碎片
	public Bitmap[] bmpBgSprites;//背景图片
	public Bitmap bmpTimeUp;
	public Bitmap bmpStepUp;
	public Bitmap bmpPbBg;
	public Bitmap bmpBottomBg;
	public Bitmap bmpPbFrame;
	public Bitmap bmpPbInner;
	public Bitmap bmpPbCircle;
	public Bitmap bmpPbWarn;
	public Bitmap bmpBtnWarn;
	public Bitmap bmpAchieve;
	public Bitmap[] bmpSprites;
	public Bitmap[] bmpSpritesLight;
	public Bitmap bmpSpriteFixed;
	public Bitmap[][] bmpSpritesBombs;//爆炸图片
	public Bitmap bmpGameBg;//背景图片
	public Bitmap bmpFreeze;
	public Bitmap bmpFrameHor;
	public Bitmap bmpFrameVer;
	public Bitmap bmpFrame_lb;
	public Bitmap bmpFrame_lt;
	public Bitmap bmpFrame_rb;
	public Bitmap bmpFrame_rt;
	public Bitmap bmpFrame_lb_inner;
	public Bitmap bmpFrame_lt_inner;
	public Bitmap bmpFrame_rb_inner;
	public Bitmap bmpFrame_rt_inner;
	public Bitmap bmpSelected;
	public Bitmap[] bmpHit;
	public Bitmap[] bmpSkillOnes;
	public Bitmap[] bmpSkillFours;
	public Bitmap bmpSkillIcon;
	public Bitmap[] bmpSkillIconAnim1;
	public Bitmap[] bmpSkillIconAnim2;
	public Bitmap[] bmpSkillIconAnim3;
	public Bitmap[] bmpSkillIconAnim4;
	public Bitmap[] bmpSkillIconAnim5;
	/**
	 * Soft references keyed "00" to "17". getBmpByIndex decodes a frame again if the collector has
	 * cleared it.
	 */
	public HashMap<String, SoftReference<Bitmap>> bmpFireworks;
	public Bitmap bmpWin;
	public Bitmap bmpLose;
	public Bitmap bmpHelper;
	Typeface type;
	
	
	//道具四个按钮
	Button btn_prop1;
	Button btn_prop2;
	Button btn_prop3;
	Button btn_prop4;
	//道具数量
	TextView tv_prop1_count;
	TextView tv_prop1_countbg;
	TextView tv_prop2_count;
	TextView tv_prop2_countbg;
	TextView tv_prop3_count;
	TextView tv_prop3_countbg;
	TextView tv_prop4_count;
	TextView tv_prop4_countbg;
	
	ImageView imgHitFrame;
	Resources res;
	public boolean bUnlockProps = false;
	
	/**
	 * Loads one bitmap per slot, named prefix + (i+offset) + "_" + second, then scales it by
	 * fscale and recycles the unscaled copy. For example, prefix "wood", offset 1, second 2 and i
	 * 0 give "wood1_2". %01d sets only a minimum width, so 10 gives "wood10_2".
	 */
	private void decodeArrBmp(Bitmap[] arrBmp, String sPrefix, int offset, int second, float fscale){
		int iCount = arrBmp.length;
		for(int i = 0; i < iCount; i++){
			String sID = String.format("%s%01d_%01d", sPrefix, i+offset, second);
			int iRes = res.getIdentifier(sID, "drawable", getPackageName());
			arrBmp[i] = BitmapFactory.decodeResource(res, iRes);
			arrBmp[i] = scaleBitmap(arrBmp[i], fscale, true);
		}
	}
	/**
	 * Same as decodeArrBmp but with no suffix. For example, "wood2000" with offset 1 and i 2 gives
	 * "wood20003".
	 */
	private void decodeArrBombBmp(Bitmap[] arrBmp, String sPrefix, int offset, float fscale){
		int iCount = arrBmp.length;
		for(int i = 0; i < iCount; i++){
			String sID = String.format("%s%01d", sPrefix, i+offset);
			int iRes = res.getIdentifier(sID, "drawable", getPackageName());
			arrBmp[i] = BitmapFactory.decodeResource(res, iRes);
			arrBmp[i] = scaleBitmap(arrBmp[i], fscale, true);
		}
	}
	
	/**
	 * Zero-pads the number to two digits, so "fragment" with offset 1 loads fragment01 upward.
	 * These bitmaps are not scaled.
	 */
	private void decodeBaoShiBmp(Bitmap[] arrBmp, String sPrefix, int offset){
		int len = arrBmp.length;
		for(int i = 0; i < len; i++){
			String sId = String.format("%s%02d", sPrefix, i+offset);
			int iRes = res.getIdentifier(sId, "drawable", getPackageName());
			arrBmp[i] = BitmapFactory.decodeResource(res, iRes);
		}
	}
	/**
	 * A scale of exactly 1.0 returns the source untouched. Otherwise a scaled copy is built
	 * without filtering, and the source is recycled only when createBitmap returned a different
	 * object, so the result is never a recycled bitmap.
	 */
	private Bitmap scaleBitmap(Bitmap src, float fscale, boolean isRecycle){
		if(fscale != 1.0f){
			int w = src.getWidth();
			int h = src.getHeight();
			Matrix matrix = new Matrix();
			matrix.setScale(fscale, fscale);
			Bitmap dst = Bitmap.createBitmap(src, 0, 0, w, h, matrix, false);
			if(isRecycle && dst!=src){
				src.recycle();
			}
			src = dst;
			matrix.reset();
		}
		
		return src;
	}
	
	/**
	 * 加载游戏中用到的图片，在加载线程中执行
	 */
	private void loadImg(){
		// Runs on the loading thread. It reads res and mCanvas, so onCreate must assign both
		// before thread.start().
		matrix = new Matrix();
		float fscale = 1.0f;
		// In MODE_XUNBAO fscale stays 1.0, so board sprites keep their resource size; only the
		// groove is scaled. With 13 fragments the scale comes from the string resource
		// "xunbaoscale13".
		if(ModeManager.MODE_XUNBAO == ModeManager.getInstance().getMode()){
			//宝石碎片和凹槽
			bmpBaoShiSprites = new Bitmap[14];
			decodeBaoShiBmp(bmpBaoShiSprites, "fragment", 1);
			int count = getTotalBaoShi();
			String str = String.format("xunbaoscale%02d", count);
			int id = res.getIdentifier(str, "string", getPackageName());
			float fScale = Float.valueOf(res.getString(id));
			matrix.setScale(fScale, fScale);
			bmpBaoShiGroove = BitmapFactory.decodeResource(res, R.drawable.groove);
			bmpBaoShiGroove = Bitmap.createBitmap(bmpBaoShiGroove, 0, 0,
					bmpBaoShiGroove.getWidth(), bmpBaoShiGroove.getHeight(), matrix, false);
			matrix.reset();
		}
		else {
			// Other modes draw board art at 0.875 of the resource size.
			fscale = 0.875f;
			matrix.setScale(0.875f, 0.875f);
		}
		bmpHelper = BitmapFactory.decodeResource(res, R.drawable.helper);
		bmpHelper = scaleBitmap(bmpHelper, fscale, true);
		bmpSprites = new Bitmap[iZuanShiCount];
		decodeArrBmp(bmpSprites, "wood", 1, 1, fscale);
		bmpSpritesLight = new Bitmap[iZuanShiCount];
		decodeArrBmp(bmpSpritesLight, "wood", 1, 2, fscale);
		bmpSpriteFixed = BitmapFactory.decodeResource(res, R.drawable.wood_lock);
		bmpSpriteFixed = scaleBitmap(bmpSpriteFixed, fscale, true);
		bmpFreeze = BitmapFactory.decodeResource(res, R.drawable.freeze);
		bmpFreeze = scaleBitmap(bmpFreeze, fscale, true);
		//爆炸图片，每种5帧
		bmpSpritesBombs = new Bitmap[iZuanShiCount][5];
		Const.iBombWidths = new int[iZuanShiCount];
		Const.iBombHeights = new int[iZuanShiCount];
		for(int i = 0; i < iZuanShiCount; i++){
			String str = String.format("wood%01d000", i + 1);
			decodeArrBombBmp(bmpSpritesBombs[i], str, 1, fscale);
			Const.iBombWidths[i] = bmpSpritesBombs[i][0].getWidth();
			Const.iBombHeights[i] = bmpSpritesBombs[i][0].getHeight();
		}
		// Sprite cell size comes from the first sprite after scaling, so it follows fscale.
		iSpriteWidth = bmpSprites[0].getWidth();
		iSpriteHeight = bmpSprites[0].getHeight();
		bmpSelected = BitmapFactory.decodeResource(res, R.drawable.selected);
		bmpSelected = scaleBitmap(bmpSelected, fscale, true);
		// readBgBmp stretches to Const.iScreenWidth and iScreenHeight, which initData set in
		// onCreate before the thread started.
		bmpGameBg = readBgBmp();
		bmpBgSprites = new Bitmap[2];
		bmpBgSprites[0] = BitmapFactory.decodeResource(res, R.drawable.bg_1);
		bmpBgSprites[0] = scaleBitmap(bmpBgSprites[0], fscale, true);
		bmpBgSprites[1] = BitmapFactory.decodeResource(res, R.drawable.bg_2);
		bmpBgSprites[1] = scaleBitmap(bmpBgSprites[1], fscale, true);
		// Cell size shared through Const. startCollectAnim uses it to find where a fragment starts
		// moving.
		Const.iBgSpriteWidth = bmpBgSprites[0].getWidth();
		Const.iBgSpriteHeight = bmpBgSprites[0].getHeight();
		//边框
		bmpFrameHor = BitmapFactory.decodeResource(res, R.drawable.game_frame_hor);
		bmpFrameHor = scaleBitmap(bmpFrameHor, fscale, true);
		bmpFrameVer = BitmapFactory.decodeResource(res, R.drawable.game_frame_ver);
		bmpFrameVer = scaleBitmap(bmpFrameVer, fscale, true);
		bmpFrame_lb = BitmapFactory.decodeResource(res, R.drawable.game_frame_lb);
		bmpFrame_lb = scaleBitmap(bmpFrame_lb, fscale, true);
		bmpFrame_lt = BitmapFactory.decodeResource(res, R.drawable.game_frame_lt);
		bmpFrame_lt = scaleBitmap(bmpFrame_lt, fscale, true);
		bmpFrame_rb = BitmapFactory.decodeResource(res, R.drawable.game_frame_rb);
		bmpFrame_rb = scaleBitmap(bmpFrame_rb, fscale, true);
		bmpFrame_rt = BitmapFactory.decodeResource(res, R.drawable.game_frame_rt);
		bmpFrame_rt = scaleBitmap(bmpFrame_rt, fscale, true);
		bmpFrame_lb_inner = BitmapFactory.decodeResource(res, R.drawable.game_frame_lb_inner);
		bmpFrame_lb_inner = scaleBitmap(bmpFrame_lb_inner, fscale, true);
		bmpFrame_lt_inner = BitmapFactory.decodeResource(res, R.drawable.game_frame_lt_inner);
		bmpFrame_lt_inner = scaleBitmap(bmpFrame_lt_inner, fscale, true);
		bmpFrame_rb_inner = BitmapFactory.decodeResource(res, R.drawable.game_frame_rb_inner);
		bmpFrame_rb_inner = scaleBitmap(bmpFrame_rb_inner, fscale, true);
		bmpFrame_rt_inner = BitmapFactory.decodeResource(res, R.drawable.game_frame_rt_inner);
		bmpFrame_rt_inner = scaleBitmap(bmpFrame_rt_inner, fscale, true);
		//技能
		bmpSkillOnes = new Bitmap[3];
		for(int i = 0; i < 3; i++){
			String s = String.format("skill1000%01d", i + 1);
			int id = res.getIdentifier(s, "drawable", getPackageName());
			bmpSkillOnes[i] = BitmapFactory.decodeResource(res, id);
		}
		bmpSkillFours = new Bitmap[4];
		for(int i = 0; i < 4; i++){
			String s = String.format("skill4000%01d", i + 1);
			int id = res.getIdentifier(s, "drawable", getPackageName());
			bmpSkillFours[i] = BitmapFactory.decodeResource(res, id);
		}
		bmpSkillIcon = BitmapFactory.decodeResource(res, R.drawable.skillicon);
		bmpSkillIcon = scaleBitmap(bmpSkillIcon, fscale, true);
		// From here skill icon frames use 0.9 of the board scale. That is 0.875 × 0.9 = 0.7875
		// outside MODE_XUNBAO, and 0.9 inside it.
		matrix.postScale(0.9f, 0.9f);
		fscale *= 0.9f;
		bmpSkillIconAnim1 = new Bitmap[3];
		decodeArrBombBmp(bmpSkillIconAnim1, "skillicon1000", 1, fscale);
		//横向图标由纵向图标旋转得到
		bmpSkillIconAnim2 = new Bitmap[3];
		// Rotated copies keep their sources, because bmpSkillIconAnim1 still uses them.
		bmpSkillIconAnim2[0] = rotateBitmap(bmpSkillIconAnim1[0], 90, false);
		bmpSkillIconAnim2[1] = rotateBitmap(bmpSkillIconAnim1[1], 90, false);
		bmpSkillIconAnim2[2] = rotateBitmap(bmpSkillIconAnim1[2], 90, false);
		bmpSkillIconAnim3 = new Bitmap[3];
		decodeArrBombBmp(bmpSkillIconAnim3, "skillicon3000", 1, fscale);
		bmpSkillIconAnim4 = new Bitmap[3];
		decodeArrBombBmp(bmpSkillIconAnim4, "skillicon4000", 1, fscale);
		bmpSkillIconAnim5 = new Bitmap[9];
		decodeArrBombBmp(bmpSkillIconAnim5, "skillicon5000", 1, fscale);
		bmpFireworks = new HashMap<String, SoftReference<Bitmap>>();
		decodeFireworksBmp();
		matrix.reset();
		bmpHit = new Bitmap[3];
		bmpHit[0] = BitmapFactory.decodeResource(res, R.drawable.good);
		bmpHit[1] = BitmapFactory.decodeResource(res, R.drawable.verygood);
		bmpHit[2] = BitmapFactory.decodeResource(res, R.drawable.wonderful);
		bmpWin = BitmapFactory.decodeResource(res, R.drawable.win);
		bmpLose = BitmapFactory.decodeResource(res, R.drawable.lose);
		bmpAchieve = BitmapFactory.decodeResource(res, R.drawable.finishtarget);
		bmpTimeUp = BitmapFactory.decodeResource(res, R.drawable.img_timeout);
		bmpStepUp = BitmapFactory.decodeResource(res, R.drawable.img_stepout);
		bmpPbBg = BitmapFactory.decodeResource(res, R.drawable.pbbg_lv);
		// Progress bar art depends on mode and level. MODE_GUANQIA up to level 20 and
		// MODE_SHENGCUN get a time bar with a circle. MODE_GUANQIA above level 20 gets a step bar,
		// and MODE_XUNBAO its own frame, both with no circle. bmpPbCircle can therefore stay null,
		// which recycleAll checks.
		if(ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode()){
			bmpBottomBg = BitmapFactory.decodeResource(res, R.drawable.bottombg_lv);
			if(Level.getInstance().getLv() <= 20){
				bmpPbFrame = BitmapFactory.decodeResource(res, R.drawable.pbframe_lv);
				bmpPbInner = BitmapFactory.decodeResource(res, R.drawable.pbtime_inner);
				bmpPbCircle = BitmapFactory.decodeResource(res, R.drawable.pbtime_circle);
			}
			else {
				bmpPbFrame = BitmapFactory.decodeResource(res, R.drawable.pbframe_lvsetp);
				bmpPbInner = BitmapFactory.decodeResource(res, R.drawable.pbstep_inner);
			}
		}
		else if(ModeManager.MODE_SHENGCUN == ModeManager.getInstance().getMode()){
			bmpBottomBg = BitmapFactory.decodeResource(res, R.drawable.bottombg_lv);
			bmpPbFrame = BitmapFactory.decodeResource(res, R.drawable.pbframe_lv);
			bmpPbInner = BitmapFactory.decodeResource(res, R.drawable.pbtime_inner);
			bmpPbCircle = BitmapFactory.decodeResource(res, R.drawable.pbtime_circle);
		}
		else {
			bmpBottomBg = BitmapFactory.decodeResource(res, R.drawable.bottombg_xunbao);
			bmpPbFrame = BitmapFactory.decodeResource(res, R.drawable.pbframe_xunbao);
			bmpPbInner = BitmapFactory.decodeResource(res, R.drawable.pbtime_inner);
		}
		bmpPbWarn = BitmapFactory.decodeResource(res, R.drawable.warning);
		bmpBtnWarn = BitmapFactory.decodeResource(res, R.drawable.warning_skill);
		// Called last, after every bitmap the progress sprite may read is loaded.
		mCanvas.pbSprite.initPos();
	}
	
	/**
	 * Decodes the background as RGB_565, 2 bytes per pixel instead of 4 for ARGB_8888, then
	 * stretches it to the full screen without keeping its aspect ratio.
	 */
	private Bitmap readBgBmp(){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		int index = getBgIndex();
		String str = String.format("game_bg%01d", index);
		int id = res.getIdentifier(str, "drawable", getPackageName());
		Bitmap bmp = BitmapFactory.decodeResource(res, id, options);
		//拉伸到全屏
		return scaleBitmap(bmp, Const.iScreenWidth, Const.iScreenHeight, true);
	}
	
	/**
	 * 根据模式和关卡选择背景图序号1~4
	 */
	protected int getBgIndex(){
		// In MODE_GUANQIA the index is (lv-1)/10+1 capped at 4, so levels 1-10 give 1, 11-20 give
		// 2, 21-30 give 3 and 31 and up give 4. For example, level 25 gives 24/10 = 2, plus 1,
		// which is 3. MODE_XUNBAO uses bands ending at 10, 20 and 25. Any other mode keeps 1.
		int index = 1;
		switch (ModeManager.getInstance().getMode()) {
		case ModeManager.MODE_GUANQIA:
			index = (Level.getInstance().getLv() - 1) / 10 + 1;
			if(index >= 4){
				index = 4;
			}
			break;
		case ModeManager.MODE_XUNBAO:
			if(Level.getInstance().getLv() <= 10){
				index = 1;
			}
			else if(Level.getInstance().getLv() <= 20){
				index = 2;
			}
			else if(Level.getInstance().getLv() <= 25){
				index = 3;
			}
			else {
				index = 4;
			}
			break;
		default:
			break;
		}
		return index;
	}
	
	/**
	 * Scales x and y separately to hit the exact size. For example, 480x800 into 720x1280 uses 1.5
	 * and 1.6. If the size already matches, the source is returned as is.
	 */
	private Bitmap scaleBitmap(Bitmap src, int dstW, int dstH, boolean isRecycle){
		int width = src.getWidth();
		int height = src.getHeight();
		if(dstW != width || dstH != height){
			Matrix matrix = new Matrix();
			float fscaleX = (float)dstW / width;
			float fscaleY = (float)dstH / height;
			matrix.setScale(fscaleX, fscaleY);
			Bitmap dst = Bitmap.createBitmap(src, 0, 0, width, height, matrix, false);
			if(isRecycle && dst!=src){
				src.recycle();
			}
			src = dst;
			matrix.reset();
		}
		return src;
	}
	
	/**
	 * Any multiple of 360 returns the source unchanged. A 90-degree turn swaps the width and
	 * height of the result.
	 */
	private Bitmap rotateBitmap(Bitmap src, int degrees, boolean isRecycle){
		if(degrees % 360 != 0){
			int w = src.getWidth();
			int h = src.getHeight();
			Matrix matrix = new Matrix();
			matrix.setRotate(degrees);
			Bitmap dst = Bitmap.createBitmap(src, 0, 0, w, h, matrix, false);
			if(isRecycle && dst!=src){
				src.recycle();
			}
			src = dst;
			matrix.reset();
		}
		return src;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置不锁屏
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		app = (XiaoApp) this.getApplicationContext();
		// A mode outside 1..3 falls back to the one the application object last stored.
		if(ModeManager.getInstance().getMode() <= 0 || ModeManager.getInstance().getMode() > 3){
			ModeManager.getInstance().setMode(app.getCurMode());
		}
		if(ModeManager.MODE_XUNBAO == ModeManager.getInstance().getMode()){
			setContentView(R.layout.gameview_xunbao);
		}
		else {
			setContentView(R.layout.gameview_guanqia);
		}
		// Screen size and density must be in Const before loading starts, because background
		// scaling and view placement use them.
		initData();
		bFirstSkillGone = !app.firstSkillIntroduceable();
		Level.getInstance().resetScore();
		// The game state stays paused until the target panel is dismissed, or MSG_SHOW_TARGET in
		// MODE_SHENGCUN sets it running. upDateTime does not drain the clock while paused.
		Const.STATE_GAME = Const.STATE_GAME_PAUSE;
		mCanvas = new GameViewCanvas(this);
		res = getResources();
		// 获取成就链接
		ShowAchieve.getInstance(this.getApplicationContext()).setAct(this);
		instance = this;
        // Started last so loadImg finds mCanvas and res assigned. This Thread object can be
        // started only once, so onCreate is its only starter.
        thread.start();
	}
	/**
	 * Publishes the display size in pixels and the density factor to Const. Later code converts dp
	 * offsets with it, for example 8 dp at density 1.5 is 12 px.
	 */
	protected void initData(){
		Display display = getWindowManager().getDefaultDisplay();  
		Const.iScreenWidth = display.getWidth();  
		Const.iScreenHeight = display.getHeight();
		
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Const.fDensity = dm.density;
	}
	//加载图片，至少显示3秒加载界面
	private Thread thread= new Thread(){
		public void run() {
			long start=System.currentTimeMillis();
			loadImg();
			long end=System.currentTimeMillis();
			int dur=(int)(end-start);
			if(dur<2000){
				try {
					Thread.sleep(3000-dur);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mHandler.sendEmptyMessage(MSG_FINISHLOADING);
			super.run();
		};
	};
	/**
	 * Reads the string resource xunbaolevel_NN for the current level and returns its second
	 * comma-separated field. Level 7 reads xunbaolevel_07. A string with fewer than two fields
	 * throws ArrayIndexOutOfBoundsException, and a non-numeric field throws NumberFormatException.
	 */
	private int getTotalBaoShi(){
		String sName = String.format("xunbaolevel_%02d", Level.getInstance().getLv());
		int id = res.getIdentifier(sName, "string", getPackageName());
		String[] data = res.getString(id).split(",");
		return Integer.valueOf(data[1]);
	}
	/**
	 * Slot positions come from xunbaogroovepos for the fragment count, as "x,y" pairs separated by
	 * ";" in groove-size units from the group centre. For example, a 40x40 groove, centre
	 * (320,700) and pair "-1,0.5" give a slot centre of (280,720). It needs bmpBaoShiGroove from
	 * loadImg.
	 */
	private void initGroove(){
		list = new ArrayList<CenterPos>();
		//关卡,附带把放大倍数赋值
		int count = getTotalBaoShi();
		String str = String.format("xunbaoscale%02d", count);
		int id = res.getIdentifier(str,"string",getPackageName());
		fGrooveScale = Float.valueOf(res.getString(id));
		float width = bmpBaoShiGroove.getWidth();
		float height = bmpBaoShiGroove.getHeight();
		str = String.format("xunbaogroovepos%02d", count);
		id = res.getIdentifier(str, "string", getPackageName());
		String[] pos = res.getString(id).split(";");
		// With 13 fragments the whole group is laid out a quarter groove height lower. The shift
		// is undone after the loop, so fCenterY is unchanged for later use.
		if(13 == count){
			fCenterY += height * 0.25f;
		}
		for(int i = 0; i < pos.length; i++){
			String[] fpos = pos[i].split(",");
			float x = Float.valueOf(fpos[0]);
			float y = Float.valueOf(fpos[1]);
			list.add(new CenterPos(fCenterX+x*width, fCenterY+y*height));
		}
		if(13 == count){
			fCenterY -= height * 0.25f;
		}
		for(int i = 0; i < list.size(); i++){
			init_img(list.get(i).getX(), list.get(i).getY());
		}
	}
	/**
	 * Adds one empty groove view centred on (x,y). Its width and height come from the scaled
	 * groove bitmap, so the drawable is stretched to that size.
	 */
	private void init_img(int x, int y) {
		ImageView imgv = new ImageView(this);
		imgv.setBackgroundResource(R.drawable.groove);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				bmpBaoShiGroove.getWidth(), bmpBaoShiGroove.getHeight());
		params.leftMargin = x - bmpBaoShiGroove.getWidth()/2;
		params.topMargin = y - bmpBaoShiGroove.getHeight()/2;
		rlgroove.addView(imgv, params);
	}
	
	/**
	 * 位置1,2,3...NCount
	 */
	private void startCollectAnim(final int slot, final int row){
		// slot is 1-based, and row times the cell width gives the start x. The moving
		// view has no margins, so it sits at rlgroove's origin and the absolute TranslateAnimation
		// offsets act as positions inside rlgroove.
		final ImageView img = new ImageView(this);
		// The start size is that of the unscaled fragment bitmap. The scale animation then grows
		// it by fGrooveScale to groove size.
		int width = bmpBaoShiSprites[0].getWidth();
		int height = bmpBaoShiSprites[0].getHeight();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width, height);
		// Slot 3 loads fragment03, the same resource numbering decodeBaoShiBmp uses.
		String sName = String.format("fragment%02d", slot);
		int id = res.getIdentifier(sName, "drawable", getPackageName());
		img.setBackgroundResource(id);
		rlgroove.addView(img, params);
		
		
		animationset=new AnimationSet(true);
		//放大动画
		// The scale pivots at the view's top-left corner, which is why the targets below subtract
		// half the groove size to land on the slot's top-left corner.
		scaleAnim = new ScaleAnimation(1.0f, fGrooveScale, 1.0f, fGrooveScale);  
        // Both parts run 700 ms. AnimationSet(true) makes them share one interpolator, so growth
        // and travel finish together.
        scaleAnim.setDuration(700); 
        //位移动画
        float fromX, toX, fromY, toY;
        // For example, fStartPosX 20, cell width 50 and row 2 give a start x of 120. The start y
        // is fStartPosY plus iColCount cell heights.
        fromX = mCanvas.fStartPosX + Const.iBgSpriteWidth * row;
        toX = list.get(slot-1).getX()-bmpBaoShiGroove.getWidth()/2;
        fromY = mCanvas.fStartPosY + Const.iBgSpriteHeight * mCanvas.iColCount;	
        toY = list.get(slot-1).getY()-bmpBaoShiGroove.getHeight()/2;
        translateAnim=new TranslateAnimation(fromX,toX,
        		fromY,toY);
        translateAnim.setDuration(700);
        animationset.addAnimation(scaleAnim);
        animationset.addAnimation(translateAnim);
        // Keeps the end state drawn until the listener removes the view, so there is no flicker
        // back to the start before the permanent fragment appears.
        animationset.setFillAfter(true);
        animationset.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The permanent fragment is added before the moving copy is removed, so the slot
				// is never shown empty in between.
				setCollected(slot, row);
				animationset=null;
				rlgroove.removeView(img);
			}
		});
		img.startAnimation(animationset);
	}
	
	/**
	 * 位置1,2,3...NCount
	 */
	private void setCollected(int slot, int row){
		// The permanent fragment takes the groove's size; the canvas is then told that this slot is
		// filled.
		ImageView imgv = new ImageView(this);
		String sName = String.format("fragment%02d", slot);
		int id = res.getIdentifier(sName, "drawable", getPackageName());
		imgv.setBackgroundResource(id);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				bmpBaoShiGroove.getWidth(), bmpBaoShiGroove.getHeight());
		// Margins centre the fragment on the slot, the same way init_img placed the empty groove.
		params.leftMargin = list.get(slot-1).getX() - bmpBaoShiGroove.getWidth()/2;
		params.topMargin = list.get(slot-1).getY() - bmpBaoShiGroove.getHeight()/2;
		rlgroove.addView(imgv, params);
		mCanvas.isBaoShiCollFinished(slot);
	}
	/**
	 * Every branch writes tv_score. tv_needscore is only looked up for MODE_GUANQIA levels up to
	 * 10, so that is the only branch that writes it.
	 */
	private void updateScore(){
		if(ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode()){
			if(Level.getInstance().getLv() <= 10){
				tv_score.setText(String.valueOf(Level.getInstance().getScore()));
				tv_needscore.setText(String.valueOf(Level.getInstance().getNeedScore()));
			}
			else {
				tv_score.setText(String.valueOf(Level.getInstance().getScore()));
			}
		}
		else if(ModeManager.MODE_XUNBAO == ModeManager.getInstance().getMode()){
			tv_score.setText(String.valueOf(Level.getInstance().getScore()));
		}
		else {
			tv_score.setText(String.valueOf(Level.getInstance().getScore()));
		}
	}
	/**
	 * Returns null before onCreate runs and after this game is destroyed.
	 */
	public static GameViewActivity getInstance() {
		return instance;
	}
	private void setPauseable(boolean flag){
		bPauseable = flag;
	}
	/**
	 * Step levels reuse the clock labels to show remaining steps. When the count reaches 0, the
	 * step-out animation starts once; bTimeOut blocks repeats on later step updates.
	 */
	protected void upDateStep(){
		setTime(mCanvas.sceneSprite.getStep());
		updateScore();
		if(mCanvas.sceneSprite.getStep() == 0 && !bTimeOut){
			bTimeOut = true;
			mCanvas.timeupSprite = new AnimTimeUpSprite(mCanvas, AnimTimeUpSprite.TYPE_STEPUP);
			startStepOutAnim();
		}
	}
	/**
	 * Each MSG_HANDLER_UPTIME tick drops 100 from sceneSprite's time while running and shows
	 * time/iTimeLen. At 10000 the shown value is 10 and 10000 % 1000 is 0, so the warning turns
	 * on. The warning sound plays at 10000, 9000 and so on down to 0, up to 11 times. MODE_XUNBAO
	 * skips setTime because its layout never assigns tv_time.
	 */
	protected void upDateTime() {
		if (Const.STATE_GAME == Const.STATE_GAME_RUNNING) {
			mCanvas.sceneSprite.dropTime(100);
			int time = mCanvas.sceneSprite.getTime();
			time = time/iTimeLen;
			if(ModeManager.MODE_XUNBAO != ModeManager.getInstance().getMode()){
				setTime(time);
			}
			updateScore();
			if(time == 10 &&
					mCanvas.sceneSprite.getTime() % iTimeLen == 0
					&& !bTimeUp){
				mCanvas.setDrawWarning(true);
			}
			if(time <= 10 && !bTimeUp
					&& mCanvas.sceneSprite.getTime() % iTimeLen == 0){
				SoundManager.getInstance().playGameSound(this, SoundManager.SND_WARNING);
			}
			if(bTimeUp || time>10){
				mCanvas.setDrawWarning(false);
			}
			if(mCanvas.sceneSprite.getTime() == 0 && !bTimeOut){
				bTimeOut = true;
				mCanvas.timeupSprite = new AnimTimeUpSprite(mCanvas, AnimTimeUpSprite.TYPE_TIMEUP);
				startTimeOutAnim();
			}	
			// Pausing at zero stops later ticks from taking more time, while the ticks themselves
			// keep being scheduled.
			if(mCanvas.sceneSprite.getTime() == 0){
				Const.STATE_GAME = Const.STATE_GAME_PAUSE;
			}		
		} else if (Const.STATE_GAME == Const.STATE_GAME_FREEZE){
			int time = mCanvas.sceneSprite.getTime();
			time = time/iTimeLen;
			if(ModeManager.MODE_XUNBAO != ModeManager.getInstance().getMode()){
				setTime(time);
			}
			updateScore();
			if(bTimeUp || time>10){
				mCanvas.setDrawWarning(false);
			}
		}
		// Reposts itself while Const.STATE_GAME is not 9003; onDestroy removes any pending ticks.
		if (Const.STATE_GAME != Const.STATE_GAME_END) {
			mHandler.sendEmptyMessageDelayed(MSG_HANDLER_UPTIME, 100);
		}
	}
	/**
	 * Both this and startStepOutAnim keep bResultAnimable false until MSG_TIMEUPANIM_FINISH, so a
	 * lose or win animation waits for the time-up animation.
	 */
	private void startTimeOutAnim(){
		mCanvas.setDrawWarning(false);
		bResultAnimable = false;
		SoundManager.getInstance().playGameSound(this, SoundManager.SND_TIMEOUT);
	}
	/**
	 * Same steps as startTimeOutAnim. Both play SND_TIMEOUT.
	 */
	private void startStepOutAnim(){
		mCanvas.setDrawWarning(false);
		bResultAnimable = false;
		SoundManager.getInstance().playGameSound(this, SoundManager.SND_TIMEOUT);
	}
	/**
	 * Level 11 passes 1 and other levels pass 2, which loads img_stoneintroduce1 or
	 * img_stoneintroduce2 into the view shared with the skill intro.
	 */
	private void showStoneIntroduce(int index){
		ImageView imgv = (ImageView) findViewById(R.id.imgv_introduce);
		String str = String.format("img_stoneintroduce%01d", index);
		int id = res.getIdentifier(str, "drawable", getPackageName());
		imgv.setImageResource(id);
		imgv.setVisibility(View.VISIBLE);
		bShowStone = true;
	}
	private void dismissStoneIntroduce(){
		ImageView imgv = (ImageView) findViewById(R.id.imgv_introduce);
		imgv.setVisibility(View.GONE);
		bShowStone = false;
	}
	/**
	 * Sets no image, so the view shows whatever content it already holds. Public, because the
	 * intro can be opened directly as well as through MSG_SHOWSKILL.
	 */
	public void showSkillIntroduce(){
		ImageView imgv = (ImageView) findViewById(R.id.imgv_introduce);
		imgv.setVisibility(View.VISIBLE);
		bShowSkill = true;
	}
	public void dismissSkillIntroduce(){
		ImageView imgv = (ImageView) findViewById(R.id.imgv_introduce);
		imgv.setVisibility(View.GONE);
		bShowSkill = false;
	}
	/**
	 * 解锁道具
	 */
	private void unlockProp(){
		ImageView imgicon = (ImageView) findViewById(R.id.imgvunlockpropicon);
		ImageView imgname = (ImageView) findViewById(R.id.imgvunlockpropname);
		ImageView imgintro = (ImageView) findViewById(R.id.imgvunlockpropintro);
		int lv = Level.getInstance().getLv();
		if(lv >4){
			lv = 5;
		}
		String str = String.format("propicon%01d", lv);
		imgicon.setBackgroundResource(res.getIdentifier(str, "drawable", getPackageName()));
		str = String.format("unlockpropname%01d", lv);
		imgname.setBackgroundResource(res.getIdentifier(str, "drawable", getPackageName()));
		str = String.format("unlockpropintro%01d", lv);
		imgintro.setBackgroundResource(res.getIdentifier(str, "drawable", getPackageName()));
		rlUnlockprop.setVisibility(View.VISIBLE);
		bUnlockProps = true;
	}
	/**
	 * 更新道具显示
	 */
	private void updatePropCount(){
		if(ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode() && Level.getInstance().getLv() > 20){
			tv_prop1_count.setText(String.valueOf(app.getPropCount(4)));
			tv_prop1_countbg.setText(String.valueOf(app.getPropCount(4)));
		}
		else {
			tv_prop1_count.setText(String.valueOf(app.getPropCount(0)));
			tv_prop1_countbg.setText(String.valueOf(app.getPropCount(0)));
		}
		tv_prop2_count.setText(String.valueOf(app.getPropCount(1)));
		tv_prop2_countbg.setText(String.valueOf(app.getPropCount(1)));
		tv_prop3_count.setText(String.valueOf(app.getPropCount(2)));
		tv_prop3_countbg.setText(String.valueOf(app.getPropCount(2)));
		tv_prop4_count.setText(String.valueOf(app.getPropCount(3)));
		tv_prop4_countbg.setText(String.valueOf(app.getPropCount(3)));
	}
	/**
	 * Picks the screen that restarts the current level. MODE_GUANQIA levels 1, 2, 3, 7, 11, 12 and
	 * 15 open guide pages 0 to 6. MODE_XUNBAO level 1 opens page 7, and MODE_SHENGCUN always opens
	 * page 8. Everything else goes through TempActivity. Callers finish this screen afterwards.
	 */
	private void replay(){
		bStartGame = false;
		Intent intent = new Intent(this, TempActivity.class);
		if(ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode()){
			switch (Level.getInstance().getLv()) {
			case 1:
				intent = new Intent(this, GuideActivity.class);
				intent.putExtra("guide", 0);
				break;
			case 2:
				intent = new Intent(this, GuideActivity.class);
				intent.putExtra("guide", 1);
				break;
			case 3:
				intent = new Intent(this, GuideActivity.class);
				intent.putExtra("guide", 2);
				break;
			case 7:
				intent = new Intent(this, GuideActivity.class);
				intent.putExtra("guide", 3);
				break;
			case 11:
				intent = new Intent(this, GuideActivity.class);
				intent.putExtra("guide", 4);
				break;
			case 12:
				intent = new Intent(this, GuideActivity.class);
				intent.putExtra("guide", 5);
				break;
			case 15:
				intent = new Intent(this, GuideActivity.class);
				intent.putExtra("guide", 6);
				break;
			default:
				break;
			}
		}
		else if(ModeManager.MODE_XUNBAO == ModeManager.getInstance().getMode()){
			if(Level.getInstance().getLv() == 1){
				intent = new Intent(this, GuideActivity.class);
				intent.putExtra("guide", 7);
			}
		}
		else if(ModeManager.MODE_SHENGCUN == ModeManager.getInstance().getMode()){
			intent = new Intent(this, GuideActivity.class);
			intent.putExtra("guide", 8);
		}
		startActivity(intent);
	}
	/**
	 * Raises the level and stores it in the application object before choosing the next screen.
	 * Next MODE_GUANQIA levels 2, 3, 7, 11, 12 and 15 get guide pages 1 to 6, the same mapping
	 * replay uses. Other modes always use TempActivity.
	 */
	private void nextLevel(){
		bStartGame = false;
		Intent intent = new Intent(this, TempActivity.class);
		Level.getInstance().setLv(Level.getInstance().getLv() + 1);
		app.setCurLv(Level.getInstance().getLv());
		int nextlv = Level.getInstance().getLv();
		if(ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode()){
			if(nextlv == 2){
				intent = new Intent(this, GuideActivity.class);
				intent.putExtra("guide", 1);
			}
			else if(nextlv == 3){
				intent = new Intent(this, GuideActivity.class);
				intent.putExtra("guide", 2);
			}
			else if(nextlv == 7){
				intent = new Intent(this, GuideActivity.class);
				intent.putExtra("guide", 3);
			}
			else if(nextlv == 11){
				intent = new Intent(this, GuideActivity.class);
				intent.putExtra("guide", 4);
			}
			else if(nextlv == 12){
				intent = new Intent(this, GuideActivity.class);
				intent.putExtra("guide", 5);
			}
			else if(nextlv == 15){
				intent = new Intent(this, GuideActivity.class);
				intent.putExtra("guide", 6);
			}
			else {
				intent = new Intent(this, TempActivity.class);
			}
		}
		startActivity(intent);
	}
	/**
	 * Runs on the main thread after loading, because the layout code reads loaded bitmap sizes
	 * such as bmpPbFrame and bmpBottomBg. It wires every button with its tag, applies locks in
	 * MODE_GUANQIA, fills the counts and then hides the loading overlay.
	 */
	private void initView(){
		type = Typeface.createFromAsset(getAssets(), "fonts/Chalkboard.ttc");
		if(ModeManager.MODE_XUNBAO == ModeManager.getInstance().getMode()){
			initXunbaoMode();
		}
		else {
			initCommon();
			if(ModeManager.getInstance().getMode() == ModeManager.MODE_SHENGCUN){
				initShenCunMode();
			}else {
				initGuanqiaMode();
				tv_score.setTypeface(type);
				tv_lv =  (TextView) findViewById(R.id.tvlevel_lv);
				tv_lv.setVisibility(View.VISIBLE);
				tv_lv.setTypeface(type);
				tv_lv.setText(String.valueOf(Level.getInstance().getLv()));
			}
			
			
			
		}
		initFuHuo();
		// On MODE_GUANQIA levels above 20, the first button becomes the step prop, with tag 5 and
		// its own icon. Both onClick and updatePropCount follow this choice.
		if(ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode() && Level.getInstance().getLv() > 20){
			btn_prop1.setTag(TAG_BTN5);
			btn_prop1.setBackgroundResource(R.drawable.btn_propicon5_selector);
		}
		else {
			btn_prop1.setTag(TAG_BTN1);
		}
		btn_prop1.setOnClickListener(onClick);
		btn_prop2.setTag(TAG_BTN2);
		btn_prop2.setOnClickListener(onClick);
		btn_prop3.setTag(TAG_BTN3);
		btn_prop3.setOnClickListener(onClick);
		btn_prop4.setTag(TAG_BTN4);
		btn_prop4.setOnClickListener(onClick);
		if(ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode()){
			initPropState();
		}
		updateScore();
		updatePropCount();
		rl_loading.setVisibility(View.GONE);
		btn_setting.setTag(TAG_BTN_SETTING);
		btn_setting.setOnClickListener(onClick);
		btn_goon.setTag(TAG_BTN_GOON);
		btn_goon.setOnClickListener(onClick);
		btn_replay.setTag(TAG_BTN_REPLAY);
		btn_replay.setOnClickListener(onClick);
		btn_back.setTag(TAG_BTN_BACK);
		btn_back.setOnClickListener(onClick);
		btn_music.setTag(TAG_BTN_MUSIC);
		btn_music.setOnClickListener(onClick);
		if(app.getMusicFlag()){
			btn_music.setBackgroundResource(R.drawable.btn_pause_musicon_selector);
		}else {
			btn_music.setBackgroundResource(R.drawable.btn_pause_musicoff_selector);
		}
	}
	/**
	 * Used for MODE_GUANQIA and MODE_SHENGCUN. It attaches the canvas and places the clock label
	 * 30 dp square. The label's left edge sits at the centred bar frame plus 14 dp on levels 21
	 * and up, or plus 8 dp otherwise. For example, screen 480, frame 400 and density 1.5 give 40 +
	 * 12 = 52 px.
	 */
	protected void initCommon() {
		rl_all = (RelativeLayout) findViewById(R.id.rl_all_lv);
		rlgame = (RelativeLayout) findViewById(R.id.rlgame_lv);
		rlgame.addView(mCanvas);
		rlpause = (RelativeLayout) findViewById(R.id.rl_pauselv);
		btn_prop1 = (Button) findViewById(R.id.btnprop1_lv);
		btn_prop2 = (Button) findViewById(R.id.btnprop2_lv);
		btn_prop3 = (Button) findViewById(R.id.btnprop3_lv);
		imgHitFrame = (ImageView) findViewById(R.id.imgvselected);
		btn_prop4 = (Button) findViewById(R.id.btnprop4_lv);
		tv_prop1_count = (TextView) findViewById(R.id.tvprop1no_lv);
		tv_prop1_countbg = (TextView) findViewById(R.id.tvprop1nolvback);
		initTypeFace(R.id.tvprop1nolvback, R.id.tvprop1no_lv,2);
		tv_prop2_count = (TextView) findViewById(R.id.tvprop2no_lv);
		tv_prop2_countbg = (TextView) findViewById(R.id.tvprop2nolvback);
		initTypeFace(R.id.tvprop2nolvback, R.id.tvprop2no_lv,2);
		tv_prop3_count = (TextView) findViewById(R.id.tvprop3no_lv);
		tv_prop3_countbg = (TextView) findViewById(R.id.tvprop3nolvback);
		initTypeFace(R.id.tvprop3nolvback, R.id.tvprop3no_lv,2);
		tv_prop4_count = (TextView) findViewById(R.id.tvprop4no_lv);
		tv_prop4_countbg = (TextView) findViewById(R.id.tvprop4nolvback);
		initTypeFace(R.id.tvprop4nolvback, R.id.tvprop4no_lv,2);
		
		btn_back = (Button) findViewById(R.id.btn_back_lvpause);
		btn_goon = (Button) findViewById(R.id.btn_goon_lvpause);
		btn_replay = (Button) findViewById(R.id.btn_replay_lvpause);
		btn_music = (Button) findViewById(R.id.btnmusiclv);
		btn_setting = (Button) findViewById(R.id.btnsetting);
		
		
		rl_loading = (RelativeLayout) findViewById(R.id.rl_loading_lv);
		
		tv_timeback = (TextView) findViewById(R.id.tvtimelvback);
		tv_time = (TextView) findViewById(R.id.tvtime_lv);
		
		initTypeFace(R.id.tvtimelvback, R.id.tvtime_lv, 3);
		TextView tv = (TextView) findViewById(R.id.tvtimelvback);
		int width = (int)(30*Const.fDensity);
		int height = (int)(30*Const.fDensity);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		int left = (Const.iScreenWidth - mCanvas.mAct.bmpPbFrame.getWidth())/2;
			if(ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode() && Level.getInstance().getLv() >= 21){
				left += 14*Const.fDensity;
			}
			else {
				left += 8*Const.fDensity;
			}
			params.leftMargin = left;
		params.bottomMargin =  (int)(82*Const.fDensity);
		tv.setLayoutParams(params);
		// Moves the first prop button to 48 dp right of the centred bottom background and 21 dp
		// above the bottom. initPropState may later swap its background.
		Button btn =  (Button)findViewById(R.id.btnprop1_lv);
		left = (Const.iScreenWidth - mCanvas.mAct.bmpBottomBg.getWidth())/2;
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params1.leftMargin = (int)(left+48*Const.fDensity);
		params1.bottomMargin = (int)(21*Const.fDensity);
		btn.setLayoutParams(params1);
	}
	
	/**
	 * Writes both the outline copy and the filled copy, so the two stay in step.
	 */
	private void setTime(int len){
		tv_timeback.setText(String.valueOf(len));
		tv_time.setText(String.valueOf(len));
	}
	/**
	 * Gives both views the game font. It switches the back view's paint to stroke with the given
	 * width, so that view draws only an outline of its text.
	 */
	private void initTypeFace(int backid, int id, int strokeWidth){
		TextView tvback = (TextView) findViewById(backid);
		tvback.setTypeface(type);
		Paint paint = tvback.getPaint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		TextView tv = (TextView) findViewById(id);
		tv.setTypeface(type);
	}
	/**
	 * Reuses the needed-score view to show the stored highest score in a highest-score frame. It
	 * moves the score background to 16 dp from the top and 30 dp from the left, and hides the
	 * level badge.
	 */
	protected void initShenCunMode(){
		tv_score = (TextView) findViewById(R.id.tvcurscore_lv);
		tv_score.setVisibility(View.VISIBLE);
		tv_highestScore = (TextView) findViewById(R.id.tvneedscore_lv);
		tv_highestScore.setVisibility(View.VISIBLE);
		tv_highestScore.setText(String.valueOf(app.getHighestScoreInEndless()));
		setTime(Level.getInstance().getTotalTime());
		ImageView img =  (ImageView) findViewById(R.id.imgvlvcurscorebg);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = (int)(16*Const.fDensity);
		params.leftMargin = (int)(30*Const.fDensity);
		img.setLayoutParams(params);
		img.setVisibility(View.VISIBLE);
		ImageView img1 =  (ImageView) findViewById(R.id.imgvlevellvbg);
		img1.setVisibility(View.INVISIBLE);
		tv_lv =  (TextView) findViewById(R.id.tvlevel_lv);
		tv_lv.setVisibility(View.INVISIBLE);
		ImageView img2 =  (ImageView) findViewById(R.id.imgvlvneedscorebg);
		img2.setVisibility(View.VISIBLE);
		img2.setBackgroundResource(R.drawable.highestscoreframe);
		tv_score.setTypeface(type);
		tv_highestScore.setTypeface(type);
	}
	TextView tv_highestScore;
	/**
	 * Only reached from MSG_SHOW_TARGET outside MODE_SHENGCUN. MODE_GUANQIA levels up to 10 show
	 * the needed score and time, 11-20 show the time, and above 20 show the total steps.
	 * MODE_XUNBAO shows the fragment count and time. Times get an "S" suffix.
	 */
	private void initTargetView(){
		if(ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode()){
			if(Level.getInstance().getLv() <= 10){
				TextView tvscoreback = (TextView) findViewById(R.id.tv_target1back);
				TextView tvscore = (TextView) findViewById(R.id.tv_target1);
				TextView tvtimeback = (TextView) findViewById(R.id.tv_target2back);
				TextView tvtime = (TextView) findViewById(R.id.tv_target2);
				tvscoreback.setText(String.valueOf(Level.getInstance().getNeedScore()));
				tvscore.setText(String.valueOf(Level.getInstance().getNeedScore()));
				tvtimeback.setText(String.valueOf(Level.getInstance().getTotalTime()) + "S");
				tvtime.setText(String.valueOf(Level.getInstance().getTotalTime()) + "S");
			}
			else if(Level.getInstance().getLv() <= 20){
				TextView tvtimeback = (TextView) findViewById(R.id.tv_target_centerback);
				TextView tvtime = (TextView) findViewById(R.id.tv_target_center);
				tvtimeback.setText(String.valueOf(Level.getInstance().getTotalTime()) + "S");
				tvtime.setText(String.valueOf(Level.getInstance().getTotalTime()) + "S");
			}
			else {
				TextView tvstepback = (TextView) findViewById(R.id.tv_target_centerback);
				TextView tvstep = (TextView) findViewById(R.id.tv_target_center);
				tvstepback.setText(String.valueOf(Level.getInstance().getTotalStep()));
				tvstep.setText(String.valueOf(Level.getInstance().getTotalStep()));
			}
		}
		else {
			TextView tvnoback = (TextView) findViewById(R.id.tv_target1back_xunbao);
			TextView tvno = (TextView) findViewById(R.id.tv_target1_xunbao);
			TextView tvtimeback = (TextView) findViewById(R.id.tv_target2back_xunbao);
			TextView tvtime = (TextView) findViewById(R.id.tv_target2_xunbao);
			tvnoback.setText(String.valueOf(Level.getInstance().getTotalBaoShi()));
			tvno.setText(String.valueOf(Level.getInstance().getTotalBaoShi()));
			tvtimeback.setText(String.valueOf(Level.getInstance().getTotalTime()) + "S");
			tvtime.setText(String.valueOf(Level.getInstance().getTotalTime()) + "S");
		}
	}
	/**
	 * Scratch reference reused while styling several back labels.
	 */
	Paint paint;
	/**
	 * Styles and shows only the views for the level's band. Their numbers are filled later by
	 * initTargetView, when the panel is shown.
	 */
	private void initGuanQiaTargetIntroduce(){
		rltarget = (RelativeLayout) findViewById(R.id.rl_targetintroduce);
		TextView tvlvback = (TextView) findViewById(R.id.tv_target_lvbg);
		paint = tvlvback.getPaint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3.0f);
		tvlvback.setTypeface(type);
		TextView tvlv = (TextView) findViewById(R.id.tv_target_lv);
		tvlv.setTypeface(type);
		ImageView imgintroduce = (ImageView) findViewById(R.id.imgv_targetintroduce);
		tvlvback.setText(String.valueOf(Level.getInstance().getLv()));
		tvlv.setText(String.valueOf(Level.getInstance().getLv()));
		Button btn = (Button) findViewById(R.id.btn_target);
		btn.setTag(TAG_BTN_TARGET);
		btn.setOnClickListener(onClick);
		if(Level.getInstance().getLv() <= 10){
			imgintroduce.setBackgroundResource(R.drawable.lvtarget_score);
			ImageView imgicon1 = (ImageView) findViewById(R.id.imgv_targeticon1);
			ImageView imgicon2 = (ImageView) findViewById(R.id.imgv_targeticon2);
			imgicon1.setVisibility(View.VISIBLE);
			imgicon2.setVisibility(View.VISIBLE);
			TextView tv_target1back = (TextView) findViewById(R.id.tv_target1back);
			TextView tv_target1 = (TextView) findViewById(R.id.tv_target1);
			TextView tv_target2back = (TextView) findViewById(R.id.tv_target2back);
			TextView tv_target2 = (TextView) findViewById(R.id.tv_target2);
			tv_target1back.setTypeface(type);
			paint = tv_target1back.getPaint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			tv_target1.setTypeface(type);
			tv_target2back.setTypeface(type);
			paint = tv_target2back.getPaint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			tv_target2.setTypeface(type);
			tv_target1back.setVisibility(View.VISIBLE);
			tv_target1.setVisibility(View.VISIBLE);
			tv_target2back.setVisibility(View.VISIBLE);
			tv_target2.setVisibility(View.VISIBLE);
		}
		else if(Level.getInstance().getLv() <= 20){
			imgintroduce.setBackgroundResource(R.drawable.lvtarget_stone);
			ImageView img = (ImageView) findViewById(R.id.imgv_targeticon_center);
			img.setBackgroundResource(R.drawable.lvtargettimebg);
			img.setVisibility(View.VISIBLE);
			TextView tvback = (TextView) findViewById(R.id.tv_target_centerback);
			tvback.setTypeface(type);
			paint = tvback.getPaint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			tvback.setVisibility(View.VISIBLE);
			TextView tv = (TextView) findViewById(R.id.tv_target_center);
			tv.setTypeface(type);
			tv.setVisibility(View.VISIBLE);
		}
		else {
			imgintroduce.setBackgroundResource(R.drawable.lvtarget_step);
			ImageView img = (ImageView) findViewById(R.id.imgv_targeticon_center);
			img.setBackgroundResource(R.drawable.lvtargetstepbg);
			img.setVisibility(View.VISIBLE);
			TextView tvback = (TextView) findViewById(R.id.tv_target_centerback);
			tvback.setTypeface(type);
			paint = tvback.getPaint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			tvback.setVisibility(View.VISIBLE);
			TextView tv = (TextView) findViewById(R.id.tv_target_center);
			tv.setTypeface(type);
			tv.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * The score view differs by band. Levels up to 10 use tvcurscore_lv with a needed-score view,
	 * and later levels use tvcurscore1_lv. Step levels start the clock labels at the total step
	 * count instead of the total time.
	 */
	protected void initGuanqiaMode(){
		initGuanQiaTargetIntroduce();
		
		rlPropIntroduce = (RelativeLayout) findViewById(R.id.rl_newprop);
		rlUnlockprop = (RelativeLayout) findViewById(R.id.rl_unlockprops);
		
		if(Level.getInstance().getLv() <= 10){
			tv_score =  (TextView) findViewById(R.id.tvcurscore_lv);
			tv_score.setVisibility(View.VISIBLE);
			tv_needscore = (TextView) findViewById(R.id.tvneedscore_lv);
			tv_needscore.setTypeface(type);
			tv_needscore.setVisibility(View.VISIBLE);
			setTime(Level.getInstance().getTotalTime());
			ImageView img =  (ImageView) findViewById(R.id.imgvlvcurscorebg);
			img.setVisibility(View.VISIBLE);
			ImageView img1 =  (ImageView) findViewById(R.id.imgvlvneedscorebg);
			img1.setVisibility(View.VISIBLE);
		}
		else if(Level.getInstance().getLv() <= 20){
			tv_score =  (TextView) findViewById(R.id.tvcurscore1_lv);
			tv_score.setVisibility(View.VISIBLE);
			setTime(Level.getInstance().getTotalTime());
			ImageView img =  (ImageView) findViewById(R.id.imgvlvcurscore1bg);
			img.setVisibility(View.VISIBLE);
		}
		else {
			tv_score =  (TextView) findViewById(R.id.tvcurscore1_lv);
			tv_score.setVisibility(View.VISIBLE);
			ImageView img =  (ImageView) findViewById(R.id.imgvlvcurscore1bg);
			img.setVisibility(View.VISIBLE);
			setTime(Level.getInstance().getTotalStep());
		}
	}
	/**
	 * Below level 5, every prop after the unlocked count is locked. For example, 2 unlocked locks
	 * props 3 and 4. Level 21 locks the step prop while fewer than 5 are unlocked. Other levels
	 * lock nothing.
	 */
	private void initPropState(){
		int lv = Level.getInstance().getLv();
		int curUnlocked = app.getCurUnlockedProps();
		if(lv < 5){
			for(int i = curUnlocked+1; i <= 4;i++){
				lockprop(i);
			}
		}
		else {
			if((lv == 21) && curUnlocked < 5){
				lockprop(5);
			}
		}
	}
	/**
	 * 锁住道具：显示锁图标并换成灰色图标，5表示第一个位置的步数道具
	 */
	private void lockprop(int index){
		// Index 5 resolves to imgvprop1lock, btnprop1_lv and propicon5_pressed. These ids exist
		// only in the MODE_GUANQIA layout. A non-clickable button never reaches onClick.
		String str;
		//关卡，索引号改变
		boolean bStep = false;
		if(index == 5){
			bStep = true;
			index = 1;
		}
		str = String.format("imgvprop%01dlock", index);
		ImageView img = (ImageView) findViewById(res.getIdentifier(str, "id", getPackageName()));
		img.setVisibility(View.VISIBLE);
		//改成灰色图标
		str = String.format("btnprop%01d_lv", index);
		Button btn  = (Button) findViewById(res.getIdentifier(str, "id", getPackageName()));
		if(bStep){
			str = String.format("propicon%01d_pressed", 5);
		}
		else {
			str = String.format("propicon%01d_pressed", index);
		}
		btn.setBackgroundResource(res.getIdentifier(str, "drawable", getPackageName()));
		btn.setClickable(false);
	}
	
	/**
	 * Same styling as the MODE_GUANQIA target panel, using the MODE_XUNBAO ids. Its numbers are
	 * filled by initTargetView.
	 */
	private void initXunBaoTargetIntroduce(){
		rltarget = (RelativeLayout) findViewById(R.id.rl_targetintroduce_xunbao);
		TextView tvlvback = (TextView) findViewById(R.id.tv_target_lvbg_xunbao);
		paint = tvlvback.getPaint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3.0f);
		tvlvback.setTypeface(type);
		TextView tvlv = (TextView) findViewById(R.id.tv_target_lv_xunbao);
		tvlv.setTypeface(type);
		tvlvback.setText(String.valueOf(Level.getInstance().getLv()));
		tvlv.setText(String.valueOf(Level.getInstance().getLv()));
		TextView tvback = (TextView) findViewById(R.id.tv_target1back_xunbao);
		tvback.setTypeface(type);
		paint = tvback.getPaint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		TextView tv = (TextView) findViewById(R.id.tv_target1_xunbao);
		tv.setTypeface(type);
		TextView tvback1 = (TextView) findViewById(R.id.tv_target2back_xunbao);
		tvback1.setTypeface(type);
		paint = tvback1.getPaint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		TextView tv1 = (TextView) findViewById(R.id.tv_target2_xunbao);
		tv1.setTypeface(type);
		Button btn = (Button) findViewById(R.id.btn_target_xunbao);
		btn.setTag(TAG_BTN_TARGET);
		btn.setOnClickListener(onClick);
	}
	
	/**
	 * Does not call initCommon. It looks up its own copies of the shared views and never assigns
	 * tv_time or the needed-score view, which is why upDateTime and updateScore skip them in this
	 * mode.
	 */
	protected void initXunbaoMode(){
		initXunBaoTargetIntroduce();
		ImageView imgv = (ImageView) findViewById(R.id.imgvxunbaolvbg);
		int left = (Const.iScreenWidth - mCanvas.mAct.bmpBottomBg.getWidth())/2;
		int bottom = mCanvas.mAct.bmpBottomBg.getHeight();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int)(left+21*Const.fDensity);
		params.topMargin = (int)(Const.iScreenHeight - bottom + 8*Const.fDensity);
		imgv.setLayoutParams(params);
		
		rl_all = (RelativeLayout) findViewById(R.id.rl_all_xunbao);
		rlgame = (RelativeLayout) findViewById(R.id.rlgame_xunbao);
		rlgame.addView(mCanvas);
		rlpause = (RelativeLayout) findViewById(R.id.rl_pausexunbao);
		rlgroove = (RelativeLayout) findViewById(R.id.rlgroove_xunbao);
		btn_prop1 = (Button) findViewById(R.id.btnprop1_xunbao);
		btn_prop2 = (Button) findViewById(R.id.btnprop2_xunbao);
		btn_prop3 = (Button) findViewById(R.id.btnprop3_xunbao);
		imgHitFrame = (ImageView) findViewById(R.id.imgvselected_xunbao);
		btn_prop4 = (Button) findViewById(R.id.btnprop4_xunbao);
		tv_prop1_count = (TextView) findViewById(R.id.tvprop1no_xunbao);
		tv_prop1_countbg = (TextView)	findViewById(R.id.tvprop1noxunbaoback);
		initTypeFace(R.id.tvprop1noxunbaoback, R.id.tvprop1no_xunbao,2);
		tv_prop2_count = (TextView) findViewById(R.id.tvprop2no_xunbao);
		tv_prop2_countbg = (TextView)	findViewById(R.id.tvprop2noxunbaoback);
		initTypeFace(R.id.tvprop2noxunbaoback, R.id.tvprop2no_xunbao,2);
		tv_prop3_count = (TextView) findViewById(R.id.tvprop3no_xunbao);
		tv_prop3_countbg = (TextView) findViewById(R.id.tvprop3noxunbaoback);
		initTypeFace(R.id.tvprop3noxunbaoback, R.id.tvprop3no_xunbao,2);
		tv_prop4_count = (TextView) findViewById(R.id.tvprop4no_xunbao);
		tv_prop4_countbg = (TextView) findViewById(R.id.tvprop4noxunbaoback);
		initTypeFace(R.id.tvprop4noxunbaoback, R.id.tvprop4no_xunbao,2);
		btn_back = (Button) findViewById(R.id.btn_back_xunbaopause);
		btn_goon = (Button) findViewById(R.id.btn_goon_xunbaopause);
		btn_replay = (Button) findViewById(R.id.btn_replay_xunbaopause);
		btn_music = (Button) findViewById(R.id.btnmusicxunbao);
		tv_lv = (TextView) findViewById(R.id.tvlv_xunbao);
		tv_coin = (TextView) findViewById(R.id.tvcoin_xunbao);
		tv_score = (TextView) findViewById(R.id.tvscore_xunbao);
		btn_setting =  (Button) findViewById(R.id.btnsetting_xunbao);
		
		tv_lv.setText(String.valueOf(Level.getInstance().getLv()));
		upDateCoinNum();
		
		tv_lv.setTypeface(type);
		tv_coin.setTypeface(type);
		tv_score.setTypeface(type);
		rl_loading = (RelativeLayout) findViewById(R.id.rl_loading_xunbao);
		//计算群组坐标
		fCenterX = Const.iScreenWidth * 320 / 480;
		fCenterY = Const.iScreenHeight - 76 * Const.fDensity;
		initGroove();
	}
	/**
	 * tv_coin exists only in MODE_XUNBAO, so callers check the mode first.
	 */
	protected void upDateCoinNum() {
		tv_coin.setText(String.valueOf(app.getTotalCoin()));
		
	}
	/**
	 * Only MODE_GUANQIA levels 3, 4 and 5 show an intro, for props 1, 2 and 3, and only until each
	 * is marked introduced.
	 */
	private boolean isPropNeedIntroduce(){
		boolean bNeed = false;
		if(ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode()){
			int lv = Level.getInstance().getLv();
			if(((lv == 3) && (!app.isPropIntroduced(1)))
					|| ((lv == 4) && (!app.isPropIntroduced(2)))
					|| ((lv == 5) && (!app.isPropIntroduced(3)))){
				bNeed = true;
			}
		}
		return bNeed;
	}
	/**
	 * For level 3 this loads newpropintro1 and prophl1 and highlights btnprop2_lv. It runs after
	 * the layout pass, so getLeft and getTop are real positions. The highlight sits 15 px up and
	 * left of the prop button, and the looping hand animation sits beside it.
	 */
	private void initPropIntroduce(){
		ImageView img = (ImageView) findViewById(R.id.imgvnewpropintro);
		int lv = Level.getInstance().getLv();
		String str = String.format("newpropintro%01d", lv - 2);
		img.setBackgroundResource(res.getIdentifier(str, "drawable", getPackageName()));
		
		Button btn = new Button(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		str = String.format("btnprop%01d_lv", lv -1);
		Button btnprop = (Button)findViewById(res.getIdentifier(str, "id", getPackageName()));
		
		str = String.format("prophl%01d", lv -2);
		btn.setBackgroundResource(res.getIdentifier(str, "drawable", getPackageName()));
		btn.setTag(TAG_BTN_NEWPROP);
		btn.setOnClickListener(onClick);
		params.leftMargin = btnprop.getLeft()-15;
		params.topMargin = btnprop.getTop()-15;
		rlPropIntroduce.addView(btn, params);
		
		ImageView imghand = new ImageView(this);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params1.leftMargin = btnprop.getLeft()+15;
		params1.topMargin = btnprop.getTop()-20;
		rlPropIntroduce.addView(imghand, params1);
		imghand.setBackgroundResource(R.anim.anim_propintroduce);
		adhand = (AnimationDrawable) imghand.getBackground();
		adhand.setOneShot(false);
		adhand.start();
		rlPropIntroduce.setVisibility(View.VISIBLE);
	}
	//复活倒计时，每100毫秒减一
	private class FuHuoThread extends Thread {

		@Override
		public void run() {
			while (bFuHuoThreadFlag) {
				try {
					if(!bGotoShop){
						Thread.sleep(100);
						iFuHuoTime--;
						mHandler.sendEmptyMessage(MSG_UPDATEFUHUOUI);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.run();
		}
	}

	/**
	 * Replaced with a new instance on each failure once the last one has ended, because a Thread
	 * can be started only once.
	 */
	private FuHuoThread fuhuoThread;

	/**
	 * fuhuoThread must be assigned first, as MSG_GAME_FINISHED does. The flag is raised before
	 * start, so the new loop does not exit at once.
	 */
	private void showFuHuo(){
		rlFuHuo.setVisibility(View.VISIBLE);
		bFuHuoThreadFlag = true;
		if(!fuhuoThread.isAlive()){
			fuhuoThread.start();
		}
	}
	/**
	 * Closes the win gate until MSG_ACHIEVEANIM_FINISH. In MODE_XUNBAO it also closes the result
	 * gate, which that same message reopens.
	 */
	private void initAchieveTargetAnim(){
		bResultWinAnimable = false;
		if(ModeManager.MODE_XUNBAO == ModeManager.getInstance().getMode()){
			bResultAnimable = false;
			bAutoReleaseable = false;
		}
	}
	
	/**
	 * Sends pass=false with the mode and level under the "game" extra. ShowSuccess builds the same
	 * bundle with pass=true.
	 */
	private void LoseAndFailedFuHuo(){
		Intent intent = new Intent(this, ResultActivity.class);
		Bundle bundle = new Bundle();
		SoundManager.getInstance().playGameSound(this, SoundManager.SND_FAILED);
		bundle.putBoolean("pass", false);
		bundle.putInt("mode", ModeManager.getInstance().getMode());
		bundle.putInt("level", Level.getInstance().getLv());
		intent.putExtra("game", bundle);
		startActivity(intent);
	}
	private void ShowSuccess(){
		Intent intent = new Intent(this, ResultActivity.class);
		Bundle bundle = new Bundle();
		SoundManager.getInstance().playGameSound(this, SoundManager.SND_SUCCESS);
		bundle.putBoolean("pass", true);
		bundle.putInt("mode", ModeManager.getInstance().getMode());
		bundle.putInt("level", Level.getInstance().getLv());
		intent.putExtra("game", bundle);
		startActivity(intent);
	}
	/**
	 * Wires the coin button with a tag above 7, so it stays clickable while time is up. The
	 * progress maximum is the starting tick count.
	 */
	private void initFuHuo(){
		Button btn =  (Button) findViewById(R.id.btn_fuhuo);
		if(ModeManager.MODE_XUNBAO == ModeManager.getInstance().getMode()){
			rlFuHuo = (RelativeLayout) findViewById(R.id.rl_fuhuoxunbao);
			btn = (Button) findViewById(R.id.btn_fuhuo_xunbao);
			initTypeFace(R.id.tvfuhuotimeback_xunbao, R.id.tvfuhuotime_xunbao,2);
			tv_fuhuotimeback = (TextView) findViewById(R.id.tvfuhuotimeback_xunbao);
			tv_fuhuotime = (TextView) findViewById(R.id.tvfuhuotime_xunbao);
			progress_fuhuo = (ProgressBar) findViewById(R.id.pb_fuhuo_xunbao);
		}
		else {
			rlFuHuo = (RelativeLayout) findViewById(R.id.rl_fuhuolv);
			initTypeFace(R.id.tvfuhuotimeback, R.id.tvfuhuotime,2);
			tv_fuhuotimeback = (TextView) findViewById(R.id.tvfuhuotimeback);
			tv_fuhuotime = (TextView) findViewById(R.id.tvfuhuotime);
			progress_fuhuo = (ProgressBar) findViewById(R.id.pb_fuhuo);
		}
		btn.setBackgroundResource(R.drawable.btn_fuhuo_coin_selector);
		btn.setClickable(true);
		btn.setOnClickListener(onClick);
		btn.setTag(TAG_BTN_FUHUO_COIN);
		progress_fuhuo.setMax(iFuHuoTime);
	}
	TextView tv_fuhuotimeback;
	TextView tv_fuhuotime;
	
	/**
	 * Takes whole seconds, already divided by the caller.
	 */
	private void updateFuHuoTime(int time){
		tv_fuhuotimeback.setText(String.valueOf(time) + "s");
		tv_fuhuotime.setText(String.valueOf(time) + "s");
	}
	
	/**
	 * Setting bGotoShop holds the countdown and makes the next focus gain refresh prop counts and
	 * unpause the canvas.
	 */
	protected void GotoShop(){
		bGotoShop = true;
		Intent intent = new Intent(this, ShopActivity.class);
		intent.putExtra("game", 1);
		startActivity(intent);
	}
	
	/**
	 * Syncs the icon and background music with the stored flag.
	 */
	private void setMusicState(){
		if(app.getMusicFlag()){
			btn_music.setBackgroundResource(R.drawable.btn_pause_musicon_selector);
			SoundManager.getInstance().playBgSound(this, 0);
		}else {
			btn_music.setBackgroundResource(R.drawable.btn_pause_musicoff_selector);
			SoundManager.getInstance().pauseBgSound(0);
		}
	}
	/**
	 * For example, a paused game with tag 2 is ignored, tag 15 (continue) still works, and after
	 * time-up tag 999 still works. bClickable is reset on every click.
	 */
	private View.OnClickListener onClick =	new View.OnClickListener() {
		 boolean bClickable;
		@Override
		public void onClick(View v) {
			bClickable = true;
			if(mCanvas.getPause() && !bTimeUp
					&& (Integer)v.getTag() <= TAG_BTN_SETTING){
				bClickable = false;
			}
			if(bTimeUp){
				if((Integer)v.getTag() <= TAG_BTN_SETTING){
					bClickable = false;
				}
			}
			if(!bClickable){
				return ;
			}
			SoundManager.getInstance().playGameSound(GameViewActivity.this, SoundManager.SND_BTN_CLICK);
			switch ((Integer)v.getTag()) {
			// A count of 1 or more uses the prop, and exactly 0 opens the shop. On MODE_GUANQIA
			// levels above 20 this tag is not assigned, and the level check also refuses it.
			case TAG_BTN1:	//时钟
				if((!mCanvas.getPause())&&
						(!(ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode() && (Level.getInstance().getLv() > 20)))){
					if(app.getPropCount(0) >= 1){
						mCanvas.sceneSprite.addTime();
					}
					else if(app.getPropCount(0) == 0){
						GotoShop();
					}
				}
				break;
			case TAG_BTN2:	//冰冻
				if(!mCanvas.getPause()){
					if(app.getPropCount(1) >= 1){
						mCanvas.sceneSprite.setFreeze();
					}else if(app.getPropCount(1) == 0){
						GotoShop();
					}
			}
				break;
			case TAG_BTN3: //刷新
				if(!mCanvas.getPause()){
					if(app.getPropCount(2) >= 1){
						mCanvas.setRefresh(2);
					}else if(app.getPropCount(2) == 0){
						GotoShop();
					}
			}
				break;
			// Each press toggles the hammer. It shows or hides the hit frame, swaps the icon and
			// sets the canvas's bHit. MSG_USE_HAMMER resets the frame and icon after a hit.
			case TAG_BTN4: //砸锤
				if(!mCanvas.getPause()){
					if(app.getPropCount(3) >= 1){
						if(!mCanvas.bHit){
							imgHitFrame.setVisibility(View.VISIBLE);
							btn_prop4.setBackgroundResource(R.drawable.propicon4_pressed);
							mCanvas.bHit = true;
						}
						else {
							imgHitFrame.setVisibility(View.GONE);
							btn_prop4.setBackgroundResource(R.drawable.propicon4);
							mCanvas.bHit = false;
						}
					}
					else if(app.getPropCount(3) == 0){
						GotoShop();
					}
				}
				break;
			case TAG_BTN5://关卡20移动步数
				if((!mCanvas.getPause())&&
						((ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode() && (Level.getInstance().getLv() > 20)))){
					if(app.getPropCount(4) >= 1){
						mCanvas.sceneSprite.addStep();
					}
					else if(app.getPropCount(4) == 0){
						GotoShop();
					}
				}
				break;
			case TAG_BTN_SETTING://设置
				setPause();
				break;
			case TAG_BTN_GOON://继续游戏
				rlpause.setVisibility(View.GONE);
				mCanvas.resetLastPressTime();
				mCanvas.setPause(false);
				break;
			case TAG_BTN_REPLAY://重新游戏
				replay();
				finish();
				break;
			case TAG_BTN_MUSIC://声音开关
				app.setMusicFlag(!app.getMusicFlag());
				setMusicState();
				break;
			// Closing the target panel either opens a prop intro or starts play. On MODE_GUANQIA
			// levels 11 and 21, while a stone intro is pending, the canvas flag is raised and
			// STATE_GAME stays paused, so the clock does not run.
			case TAG_BTN_TARGET:
				mCanvas.resetLastPressTime();
				rltarget.setVisibility(View.GONE);
				if(isPropNeedIntroduce()){
					initPropIntroduce();
				}else {
					mCanvas.setPause(false);
					bStartGame = true;
					if(ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode()){
						if(Level.getInstance().getLv() == 11 && app.firstStoneIntroduceable(1)){
							mCanvas.bStoneIntroduceable = true;
						}
						else if(Level.getInstance().getLv() == 21 && app.firstStoneIntroduceable(2)){
							mCanvas.bStoneIntroduceable = true;
						}else {
							Const.STATE_GAME = Const.STATE_GAME_RUNNING;
							mCanvas.bTimeStart = true;
						}
					}else {
						Const.STATE_GAME = Const.STATE_GAME_RUNNING;
						mCanvas.setPause(false);
						mCanvas.bTimeStart = true;
						bStartGame = true;
					}
				}
				break;
			// The introduced prop is applied at once: level 3 freezes, level 4 refreshes and level
			// 5 arms the hammer. The intro is marked done as lv-2, so it is not shown again.
			case TAG_BTN_NEWPROP://新道具提示
				Const.STATE_GAME = Const.STATE_GAME_RUNNING;
				//动画停止
				adhand.stop();
				rlPropIntroduce.setVisibility(View.GONE);
				//新道具使用
				int lv = Level.getInstance().getLv();
				//设置新道具提示以后不再显示
				app.setPropIntroduced(lv -2);
				mCanvas.setPause(false);
				mCanvas.bTimeStart = true;
				bStartGame = true;
				mCanvas.resetLastPressTime();
				switch (lv) {
				case 3://冰冻
					mCanvas.sceneSprite.setFreeze();
					break;
				case 4://刷新
					mCanvas.setRefresh(2);
					break;
				case 5://砸锤
					imgHitFrame.setVisibility(View.VISIBLE);
					btn_prop4.setBackgroundResource(R.drawable.propicon4_pressed);
					mCanvas.bHit = true;
					break;
				}
				break;
			// A revive costs 100 coins. With 150 the player pays, 50 remain, the countdown stops
			// and fuHuo resumes play. With 99 the shop opens, bGotoShop holds the countdown, and
			// returning resets it to 59 ticks.
			case TAG_BTN_FUHUO_COIN:
				if(app.getTotalCoin() >= 100){
					setPauseable(true);
					app.castCoin(100);
					if(ModeManager.MODE_XUNBAO == ModeManager.getInstance().getMode()){
						upDateCoinNum();
					}
					//复活
					bFuHuoThreadFlag = false;
					rlFuHuo.setVisibility(View.GONE);
					
					fuHuo();
					bTimeUp = false;
					mCanvas.sceneSprite.setTimeAddable(true);
					mCanvas.setFuHuoState();
				}
				else {
					//引导到商店
					bGotoShop = true;
					Intent intent = new Intent(GameViewActivity.this ,ShopActivity.class);
					startActivity(intent);
				}
				break;
			case TAG_BTN_BACK://返回
				finish();
				break;
			}
		}
	};
	/**
	 * Built on the main thread, so every case may touch views. Worker threads reach the UI only by
	 * posting here.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GAME_DESTROY://游戏结束
				Const.STATE_GAME = Const.STATE_GAME_END;
				instance = null;
				mCanvas.setThreadFlag(false);
				finish();
				break;
			// The canvas is paused and pausing is locked. A win hides the unlock panel and starts
			// the win poll. A loss reuses a running countdown thread or makes a new one before
			// showing the panel. Queued duplicates of this message are dropped.
			case MSG_GAME_FINISHED:
				mCanvas.setPause(true);
				setPauseable(false);
				if(bPass){//通关了
					if(rlUnlockprop != null){
						rlUnlockprop.setVisibility(View.GONE);
					}
					mHandler.sendEmptyMessage(MSG_SHOW_ANIM_WIN);
				}
				else {//失败了
					// Back from the shop the game ends again while the countdown still runs: a
					// second thread would make it count twice as fast.
					if(fuhuoThread == null || !fuhuoThread.isAlive()){
						fuhuoThread = new FuHuoThread();
					}
					showFuHuo();
				}
				mHandler.removeMessages(MSG_GAME_FINISHED);
				break;
			// Stops the canvas thread before recycling the bitmaps it draws. Fireworks are
			// cleared, then the result screen is started and the map is nulled.
			case MSG_RESULTANIM_FINISH://撤退动画结束
				mCanvas.setThreadFlag(false);
				recycle(bmpSpritesBombs);
				bmpFireworks.clear();
				recycle(bmpSkillFours);
				recycle(bmpSkillOnes);
				recycle(bmpSkillIconAnim1);
				recycle(bmpSkillIconAnim2);
				recycle(bmpSkillIconAnim3);
				recycle(bmpSkillIconAnim4);
				recycle(bmpSkillIconAnim5);
				if(!bPass){//是否通关
					LoseAndFailedFuHuo();
				}
				else {//通关
					ShowSuccess();
				}
				bmpFireworks = null;
				bEndGame = true;
				bStartGame = false;
				break;
			// Opens the result gate that MSG_SHOW_ANIM_LOSE and MSG_SHOW_ANIM_WIN poll.
			case MSG_TIMEUPANIM_FINISH:
				bResultAnimable = true;
				bAutoReleaseable = true;
				break;
			case MSG_ACHIEVEANIM_FINISH:
				bResultWinAnimable = true;
				if(ModeManager.MODE_XUNBAO == ModeManager.getInstance().getMode()){
					bResultAnimable = true;
					bAutoReleaseable = true;
				}
				break;
			// Win and loss both block further prop use and stop time being added. Only bPass
			// differs.
			case MSG_WIN:
				bTimeUp = true;
				mCanvas.sceneSprite.setTimeAddable(false);
				bPass = true;
				break;
			case MSG_LOSE:
				bTimeUp = true;
				mCanvas.sceneSprite.setTimeAddable(false);
				bPass = false;
				break;
			case MSG_HANDLER_UPTIME:
				upDateTime();
				break;
			case MSG_HANDLER_UPSCORE:
				updateScore();
				break;
			case MSG_UPDATESTEP:
				upDateStep();
				break;
			case MSG_UPDATEPROP:
				updatePropCount();
				break;
			// MODE_SHENGCUN has no target panel, so play counts as started as soon as the views
			// are built.
			case MSG_FINISHLOADING:
				if(ModeManager.MODE_SHENGCUN == ModeManager.getInstance().getMode()){
					bStartGame = true;
				}
				initView();
				break;
			// arg1 carries the slot, counted from 1, and arg2 the row for the start position.
			case MSG_COLLECTBAOSHI:
				startCollectAnim(msg.arg1, msg.arg2);
				break;
			case MSG_USE_HAMMER:
				imgHitFrame.setVisibility(View.GONE);
				btn_prop4.setBackgroundResource(R.drawable.propicon4);
				break;
			case MSG_ACHIEVETARGET://初始化完成，开始目标动画
				mCanvas.achieveSprite = new AnimAchieveSprite(mCanvas);
				initAchieveTargetAnim();
				break;
			case MSG_SHOW_TARGET:
				if(ModeManager.MODE_SHENGCUN != ModeManager.getInstance().getMode()){
					initTargetView();
					rltarget.setVisibility(View.VISIBLE);
					mCanvas.setPause(true);
				}
				else {
					Const.STATE_GAME = Const.STATE_GAME_RUNNING;
				}
				break;
			case MSG_SHOW_UNLOCKPROP:
				mCanvas.setPause(true);
				unlockProp();
				setPauseable(false);
				break;
			case MSG_SHOWSKILL:
				showSkillIntroduce();
				setPauseable(false);
				break;
			case MSG_DISMISSSKILL:
				dismissSkillIntroduce();
				setPauseable(true);
				break;
			// Level 11 shows stone intro 1, and any other level shows 2. The intro is marked used
			// before display, so it is shown once.
			case MSG_SHOWSTONE:
				int index;
				if(Level.getInstance().getLv() == 11){
					index = 1;
					app.setFirstStoneIntroduceUsed(1);
				}
				else {
					index = 2;
					app.setFirstStoneIntroduceUsed(2);
				}
				showStoneIntroduce(index);
				setPauseable(false);
				break;
			case MSG_DISMISSSTONE:
				dismissStoneIntroduce();
				setPauseable(true);
				break;
			// Polls every 200 ms until the time-up animation has opened the gate. If that
			// animation ends 600 ms later, about three re-posts happen before the lose sprite is
			// built.
			case MSG_SHOW_ANIM_LOSE:
				if(bResultAnimable){
					mCanvas.resultSprite = new AnimResultSprite(mCanvas, AnimResultSprite.TYPE_LOSE);
				}
				else {
					mHandler.sendEmptyMessageDelayed(MSG_SHOW_ANIM_LOSE, 200);
				}
				break;
			// Waits for both the time-up gate and the achieve-animation gate.
			case MSG_SHOW_ANIM_WIN://显示赢的动画
				if(bResultAnimable && bResultWinAnimable){
					mCanvas.resultSprite = new AnimResultSprite(mCanvas, AnimResultSprite.TYPE_WIN);
				}
				else {
					mHandler.sendEmptyMessageDelayed(MSG_SHOW_ANIM_WIN, 200);
				}
				break;
			case MSG_UPDATEFUHUOUI:
				// A tick the thread posted before the countdown ended or the player revived is
				// dropped, so the lose animation starts once.
				if(!bFuHuoThreadFlag){
					break;
				}
				// For example, 59 shows "5s" with progress 59, 9 shows "0s", and 0 closes the
				// panel and starts the lose animation.
				if(0 >= iFuHuoTime ){
					bFuHuoThreadFlag = false;
					rlFuHuo.setVisibility(View.GONE);
					mHandler.sendEmptyMessage(MSG_SHOW_ANIM_LOSE);
				}
				else{
					updateFuHuoTime(iFuHuoTime/10);
					progress_fuhuo.setProgress(iFuHuoTime);
				}
				break;
			// Persistence is left to the application object. These three cases only forward arg1.
			case MSG_UPDATE_SKILLCOUNT:
				app.addSkillUsedNum(msg.arg1);
				break;
			case MSG_UPDATE_ACHIEVE:
				app.saveAchieveState(msg.arg1, app.ACHIEVE_STATE_ABLE);
				break;
			case MSG_UPDATE_HIGHSCORE:
				app.setScoreInEndless(msg.arg1);
				break;
			}
		}
	};

	/**
	 * Loads 18 frames, indices 0 to 17, from fireworks10001 to fireworks10018.
	 */
	protected void decodeFireworksBmp() {
		putBmpByIndex(0);
		putBmpByIndex(1);
		putBmpByIndex(2);
		putBmpByIndex(3);
		putBmpByIndex(4);
		putBmpByIndex(5);
		putBmpByIndex(6);
		putBmpByIndex(7);
		putBmpByIndex(8);
		putBmpByIndex(9);
		putBmpByIndex(10);
		putBmpByIndex(11);
		putBmpByIndex(12);
		putBmpByIndex(13);
		putBmpByIndex(14);
		putBmpByIndex(15);
		putBmpByIndex(16);
		putBmpByIndex(17);
		
	}
	/**
	 * Index 9 is stored under key "09" and loads fireworks10010. The key counts from 0 and the
	 * resource number counts from 1.
	 */
	protected void putBmpByIndex(int index){
		String str = String.format("fireworks100%02d", index + 1);
		int id = getResources().getIdentifier(str, "drawable", getPackageName());
		Bitmap bmp =  BitmapFactory.decodeResource(getResources(), id);
		String name = String.format("%02d", index);
		bmpFireworks.put(name, new SoftReference<Bitmap>(bmp));
	}
	/**
	 * The index must be 0 to 17, and bmpFireworks must still be non-null. A cleared reference is
	 * decoded again and stored in place of the old one.
	 */
	public Bitmap getBmpByIndex(int index) {
		String name = String.format("%02d", index);
		String str = String.format("fireworks100%02d", index + 1);
		SoftReference<Bitmap> bmp = bmpFireworks.get(name);
		Bitmap localbmp = bmp.get();
		if (localbmp == null) {
			Resources res = getResources();
			localbmp = BitmapFactory.decodeResource(res,
					res.getIdentifier(str, "drawable", getPackageName()));
			bmpFireworks.remove(name);
			bmpFireworks.put(name, new SoftReference<Bitmap>(localbmp));
		}
		return localbmp;
	}
	@Override	
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDestroy() {
		// A non-null bmpFrameHor shows loading got far enough to recycle. Earlier destruction
		// skips recycling.
		if(bmpFrameHor != null){
			recycleAll();
		}
		// A replay or next level is created before this screen is destroyed: only the current game
		// may end the shared state, or the new game's clock would stop at its first tick.
		if (instance == this) {
			Const.STATE_GAME = Const.STATE_GAME_END;
			instance = null;
		}
		// The revive countdown would go on posting to the views released below.
		bFuHuoThreadFlag = false;
		mHandler.removeMessages(MSG_HANDLER_UPTIME);
		bStartGame = false;
		// Views and the canvas are dropped, and pending messages removed, so late messages cannot
		// touch a destroyed screen.
		mCanvas = null;
		tv_coin = null;
		tv_fuhuotime = null;
		tv_fuhuotimeback = null;
		tv_highestScore = null;
		tv_lv = null;
		tv_needscore = null;
		tv_prop1_count = null;
		tv_prop1_countbg = null;
		tv_prop2_count = null;
		tv_prop2_countbg = null;
		tv_prop3_count = null;
		tv_prop3_countbg = null;
		tv_prop4_count = null;
		tv_prop4_countbg = null;
		tv_score = null;
		tv_time = null;
		tv_timeback = null;
		imgHitFrame = null;
		btn_back = null;
		btn_goon = null;
		btn_music = null;
		btn_prop1 = null;
		btn_prop2 = null;
		btn_prop3 = null;
		btn_prop4 = null;
		btn_replay = null;
		btn_setting = null;
		animationset = null;
		
		rl_all = null;
		rl_loading = null;
		rlFuHuo = null;
		rlgame = null;
		rlgroove = null;
		rlpause = null;
		rlPropIntroduce = null;
		rltarget = null;
		rlUnlockprop = null;
		
		mHandler.removeMessages(MSG_ACHIEVETARGET);
		mHandler.removeMessages(MSG_COLLECTBAOSHI);
		mHandler.removeMessages(MSG_DISMISSSKILL);
		mHandler.removeMessages(MSG_DISMISSSTONE);
		mHandler.removeMessages(MSG_FINISHLOADING);
		mHandler.removeMessages(MSG_GAME_DESTROY);
		mHandler.removeMessages(MSG_GAME_FINISHED);
		mHandler.removeMessages(MSG_HANDLER_UPSCORE);
		mHandler.removeMessages(MSG_HANDLER_UPTIME);
		mHandler.removeMessages(MSG_LOSE);
		mHandler.removeMessages(MSG_PAUSE);
		mHandler.removeMessages(MSG_SHOW_ANIM_LOSE);
		mHandler.removeMessages(MSG_SHOW_ANIM_WIN);
		mHandler.removeMessages(MSG_SHOW_TARGET);
		mHandler.removeMessages(MSG_SHOW_UNLOCKPROP);
		mHandler.removeMessages(MSG_SHOWSKILL);
		mHandler.removeMessages(MSG_SHOWSTONE);
		mHandler.removeMessages(MSG_UPDATEFUHUOUI);
		mHandler.removeMessages(MSG_UPDATEPROP);
		mHandler.removeMessages(MSG_UPDATESTEP);
		mHandler.removeMessages(MSG_USE_HAMMER);
		mHandler.removeMessages(MSG_WIN);
		
		// Swaps in a minimal layout, so the old view tree detaches before the collector runs.
		setContentView(R.layout.null_layout);
		System.gc();
		Runtime.getRuntime().runFinalization();
		super.onDestroy();
	}

	/**
	 * Nearly every bitmap is recycled unconditionally. Those loaded only in some modes or levels,
	 * such as the groove, fragments and circle, or set to null by the result step, are checked
	 * first.
	 */
	private void recycleAll() {
		bmpFrameHor.recycle();
		bmpFrameVer.recycle();
		bmpSpriteFixed.recycle();
		bmpFreeze.recycle();
		bmpGameBg.recycle();
		bmpFrame_lb.recycle();bmpFrame_lt.recycle();bmpFrame_rb.recycle();bmpFrame_rt.recycle();
		bmpSelected.recycle();
		if(ModeManager.MODE_XUNBAO == ModeManager.getInstance().getMode() && bmpBaoShiGroove != null){
			bmpBaoShiGroove.recycle();
			recycle(bmpBaoShiSprites);
		}
		recycle(bmpBgSprites);
		recycle(bmpSprites);
		recycle(bmpSpritesLight);
		bmpSkillIcon.recycle();
		if(bmpSkillOnes != null){
			recycle(bmpSkillOnes);
		}
		if(bmpSkillFours != null){
			recycle(bmpSkillFours);
		}
		if(bmpSkillIconAnim1 != null){
			recycle(bmpSkillIconAnim1);
		}
		if(bmpSkillIconAnim2 != null){
			recycle(bmpSkillIconAnim2);
		}
		if(bmpSkillIconAnim3 != null){
			recycle(bmpSkillIconAnim3);
		}
		if(bmpSkillIconAnim4 != null){
			recycle(bmpSkillIconAnim4);
		}
		if(bmpSkillIconAnim5 != null){
			recycle(bmpSkillIconAnim5);
		}if(bmpHit != null){
			recycle(bmpHit);
		}if(bmpSpritesLight != null){
			recycle(bmpSpritesBombs);
		}if(bmpFireworks != null){
			bmpFireworks.clear();
			bmpFireworks = null;
		}
		bmpWin.recycle();
		bmpLose.recycle();
		bmpAchieve.recycle();
		bmpTimeUp.recycle();
		bmpStepUp.recycle();
		bmpPbBg.recycle();
		if(bmpPbCircle != null){
			bmpPbCircle.recycle();
		}bmpPbFrame.recycle();
		bmpPbInner.recycle();bmpPbWarn.recycle();bmpBtnWarn.recycle();
	}
	
	/**
	 * Recycled slots are set to null, so a later call skips them. Nulling arrbmp changes only the
	 * parameter; the caller's field keeps the array, now holding nulls.
	 */
	private void recycle(Bitmap[][] arrbmp){
		if(arrbmp != null){
			int size = arrbmp.length;
			for(int i = 0; i < size; i++){
				int len = arrbmp[i].length;
				for(int j = 0; j < len; j++){
					if(arrbmp[i][j] != null){
						arrbmp[i][j].recycle();
						arrbmp[i][j] = null;
					}
				}
			}
			arrbmp = null;
		}
	}
	private void recycle(Bitmap[] arrbmp){
		if(arrbmp != null){
			int len = arrbmp.length;
			for(int i = 0; i < len; i++){
				if(arrbmp[i] != null){
					arrbmp[i].recycle();
					arrbmp[i] = null;
				}
			}
			arrbmp = null;
		}
	}
	/**
	 * Pauses the canvas and shows the pause overlay. Continue hides it again.
	 */
	private void setPause(){
		mCanvas.setPause(true);
		rlpause.setVisibility(View.VISIBLE);
	}

	/**
	 * Back acts only during play before time-up. It hides any open intro and pauses if pausing is
	 * allowed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(bStartGame && !bTimeUp){
				if(bShowSkill){
					dismissSkillIntroduce();
				}
				if(bShowStone){
					dismissStoneIntroduce();
				}
				if(bPauseable){
					setPause();
				}
			}
			break;
		}
		return false;
	}

	/**
	 * On focus gain after a shop visit, it refreshes counts and coins, unpauses and resets the
	 * countdown to 59. Otherwise it shows the pause overlay if allowed. On focus loss it pauses
	 * the canvas if allowed and stops the music.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			SoundManager.getInstance().playBgSound(this, 0);
			if (bStartGame && !bEndGame) {
				mCanvas.resetLastPressTime();
				if (bGotoShop) {
					updatePropCount();
					if(ModeManager.MODE_XUNBAO == ModeManager.getInstance().getMode()){
						upDateCoinNum();
					}
					mCanvas.setPause(false);
					bGotoShop = false;
					iFuHuoTime = 59;
				}
				else {
					if (bPauseable){
						rlpause.setVisibility(View.VISIBLE);
					}
				}
			}
		} else {
			if (bStartGame) {
				if (!bEndGame) {

					if(bPauseable){
						mCanvas.setPause(true);
					}
					mCanvas.resetLastPressTime();
				} else {
					if(bPauseable){
						mCanvas.setPause(true);
					}
				}
			}
			SoundManager.getInstance().pauseBgSound(0);
		}
		super.onWindowFocusChanged(hasFocus);

	}
	
	/**
	 * Releases the activity registered with ShowAchieve in onCreate.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		ShowAchieve.getInstance(this.getApplicationContext()).releaseAct();
	}
	
	/**
	 * Const.GAME_STATE carries a request set elsewhere. It is reset to GAME_STATE_NULL before
	 * acting, so each request runs once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		switch (Const.GAME_STATE) {
		case Const.GAME_STATE_BACK:
			Const.GAME_STATE = Const.GAME_STATE_NULL;
            finish();
			break;
		case Const.GAME_STATE_NEXT:
			Const.GAME_STATE = Const.GAME_STATE_NULL;
			nextLevel();
			finish();
			break;
		case Const.GAME_STATE_REPLAY:
			Const.GAME_STATE = Const.GAME_STATE_NULL;
			replay();
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 复活
	 */
	private void fuHuo(){
		app.useFuHuo();
		
		iFuHuoTime = 59;
		Const.STATE_GAME = Const.STATE_GAME_RUNNING;
		bStartGame = true;
		bEndGame = false;
		bTimeOut = false;
		bResultAnimable = false;
		bAutoReleaseable = false;
	}
	
	/**
	 * Stores float positions and truncates them to int pixels on read. For example, 280.7 reads as
	 * 280.
	 */
	static class CenterPos{
		private float x;
		private float y;
		
		public CenterPos(float x, float y) {
			this.x = x;
			this.y = y;
		}
		public int getX(){
			return (int)x;
		}
		public int getY(){
			return (int)y;
		}
	}
}
