/*
 * Plays short effects from a SoundPool and background tracks from looping MediaPlayers, all behind
 * one process-wide instance. loadResource must run first: it fills the pool in SOUND_RESOURCE_IDS
 * order and creates five tracks. Effects and background starts sound only while the XiaoApp music
 * flag, read from the application context, is on.
 */
package cn.solrelin.bsxxl.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.callavex.game.gajxb.R;

/**
 * 声音管理类
 * 
 */
public class SoundManager {
	/** singleton instance */
	private static SoundManager instance;
	public int iStreamID;
	/**
	 * Effect ids are 1-based positions in SOUND_RESOURCE_IDS, since playGameSound subtracts one.
	 * Their order must match that array.
	 */
	public static final int SND_CLICK1 = 1;
	public static final int SND_CLICK2 = 2;
	public static final int SND_RELEASE1 = 3;
	public static final int SND_RELEASE2 = 4;
	public static final int SND_RELEASE3 = 5;
	public static final int SND_COLLECTED = 6;
	public static final int SND_SHANDIAN = 7;
	public static final int SND_SUCCESS = 8;
	public static final int SND_FAILED = 9;
	public static final int SND_DAOJISHI = 10;
	public static final int SND_ADDTIME = 11;
	public static final int SND_FREEZE = 12;
	public static final int SND_REFRESH = 13;
	public static final int SND_HAMMERHIT = 14;
	public static final int SND_BTN_CLICK = 15;
	public static final int SND_FIREWORKS1 = 16;
	public static final int SND_FIREWORKS2 = 17;
	public static final int SND_FIREWORKS3 = 18;
	public static final int SND_WARNING = 19;
	public static final int SND_TIMEOUT = 20;
	
	/**
	 * These 100-series codes are not positions in mpBg. playBgSound indexes mpBg directly with 0
	 * to 4, in the load order below.
	 */
	public static final int SND_MAIN = 100; // 主菜单背景音乐
	public static final int SND_MODE_1_BG = 101; // 关卡模式游戏背景音乐
	public static final int SND_MODE_2_BG = 102; // 寻宝模式游戏背景音乐
	public static final int SND_MODE1_CHOICELV_BG = 103; // 关卡模式选择关卡背景音乐
	public static final int SND_MODE2_CHOICELV_BG = 104; // 寻宝模式选择关卡背景音乐
	
	private int[] SOUND_RESOURCE_IDS = { 
			R.raw.clickfuwen1, R.raw.clickfuwen2, 
			R.raw.fuwenrelease1, R.raw.fuwenrelease2, R.raw.fuwenrelease3, 
			R.raw.collected, R.raw.shandian, R.raw.win, R.raw.lose,
			R.raw.daojishi, R.raw.addtime, R.raw.freeze,
			R.raw.refresh, R.raw.hammerhit, R.raw.clickbtn,
			R.raw.fireworks_01, R.raw.fireworks_02, R.raw.fireworks_03,
			R.raw.sfx_timewarning, R.raw.timeout };
	
	private MediaPlayer[] mpBg; // 游戏背景音乐，由MediaPlayer播放
	private SoundPool sp; // 游戏音效，由SoundPool播放
	private int[] arrSound; // 已加载的音效ID
	private int iCount = 0;
	private boolean bPlayClick1 = false;
	
	private XiaoApp app;

	// private constructor
	private SoundManager() {}

	/** return singleton instance */
	public static SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	public void loadResource(Context mContext) {
		loadSound(mContext);
		loadBgSound(mContext);
	}

	/**
	 * The pool allows at most 12 effects at once. It is built only while sp is null, so repeated
	 * loads reuse it.
	 */
	private void loadSound(Context mContext) {
		// 加载游戏音效
		if (sp == null) {
			/* 创建指定池大小的SoundPool */
			sp = new SoundPool(12, AudioManager.STREAM_MUSIC, 100);
			/* 创建数组 */
			arrSound = new int[SOUND_RESOURCE_IDS.length];
			/* 加载音乐并设置播放时的优先级 */
			int i = 0;
			for (int id : SOUND_RESOURCE_IDS) {
				// sp.load returns a sample id and loads in the background. arrSound keeps these
				// ids at the same positions as the resource array.
				arrSound[i] = sp.load(mContext, id, 1);
				i++;
			}
		}
	}

	private void loadBgSound(Context mContext) {
		// 加载游戏背景音乐 并设置循环播放

		app = (XiaoApp) mContext.getApplicationContext();
		// MediaPlayer.create returns null on failure, hence the null checks here and in the play
		// and pause methods.
		mpBg = new MediaPlayer[5];
		mpBg[0] = MediaPlayer.create(mContext, R.raw.mainmenubg);
		// 关卡模式选择关卡背景音乐
		mpBg[1] = MediaPlayer.create(mContext, R.raw.guanqiachocelvbg);
		// 寻宝模式选择关卡背景音乐
		mpBg[2] = MediaPlayer.create(mContext, R.raw.xunbaochocelvbg);
		// 关卡模式游戏背景音乐
		mpBg[3] = MediaPlayer.create(mContext, R.raw.guanqiamodebg);
		// 寻宝模式游戏背景音乐
		mpBg[4] = MediaPlayer.create(mContext, R.raw.xunbaomodebg);
		for(int i=0;i<mpBg.length;i++){
			if(mpBg[i] != null){
				mpBg[i].setLooping(true);
			}
		}
	}
	
	public void playBgSound(Context context, int bgSndIndex) {
		app = (XiaoApp)context.getApplicationContext();
		if(app.getMusicFlag() && mpBg != null && mpBg[bgSndIndex] != null ){
			// Starting only a player that is not playing resumes a paused track from where
			// pauseBgSound left it.
			if(!mpBg[bgSndIndex].isPlaying()){
				mpBg[bgSndIndex].start();
			}
		}
	}
	
	public void pauseBgSound(int bgSndIndex) {
		if(mpBg != null && mpBg[bgSndIndex] != null ){
			if(mpBg[bgSndIndex].isPlaying()){
				mpBg[bgSndIndex].pause();
			}
		}
	}

	/**
	 * 播放游戏音效
	 * 
	 * @param iIndex
	 *            音效 ID
	 */
	public int playGameSound(Context context, int iIndex) {
		app = (XiaoApp)context.getApplicationContext();
		int streamID = -1;
		// Returns -1 when music is off or the pool is not loaded. Ids must be 1 to 20, or the
		// array index fails.
		if (app.getMusicFlag()) {
			if (sp != null) {
				try {
					iIndex -= 1;
					Thread.sleep(1);
					// Plays at full volume on both channels, priority 0, no repeat and normal
					// rate. SoundPool returns 0 if it cannot play.
					streamID = sp.play(arrSound[iIndex], 1, 1, 0, 0, 1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return streamID;
	}

	public void playReleaseSound(Context context) {
		// Cycles through the three release effects: iCount 0, 1 and 2 map to ids 3, 4 and 5, and 3
		// wraps back to 0.
		playGameSound(context, SND_RELEASE1 + iCount);
		iCount++;
		iCount = iCount > 2 ? 0 : iCount;
	}
	
	public void playClickSound(Context context) {
		// bPlayClick1 starts false, so the first click plays CLICK2, and later calls alternate.
		if (bPlayClick1) {			
			playGameSound(context, SND_CLICK1);
		} else {
			playGameSound(context, SND_CLICK2);
		}
		bPlayClick1 = !bPlayClick1;
	}

	/**
	 * Releases all players and drops the singleton. The next instance plays nothing until
	 * loadResource runs again.
	 */
	public void stopAllSound() {
		if (sp != null) {
			sp.release();
			sp = null;
		}
		// Must follow loadResource, because mpBg is not null-checked here.
		for(int i=0;i<mpBg.length;i++){
			if(mpBg[i] != null){
				mpBg[i].release();
				mpBg[i] = null;
			}
		}
		instance = null;
	}
	
	/**
	 * Only drops the singleton. The pool and players stay with the old object and are not
	 * released.
	 */
	public void destory() {
		instance = null;
	}
}
