/*
 * Shows one tutorial page chosen by the integer "guide" extra, and leaves for GameViewActivity
 * when the screen is touched. Pages 0, 4 and 7 run a looping demo: view animations move wood
 * tiles, and the end of one listened move queues timed messages on mHandler. The handler swaps the
 * tiles for frame-by-frame explosion drawables, stops them, and starts the next move, so the cycle
 * repeats until the activity is destroyed. Page 8 shows text with the tile views hidden, and the
 * other pages show a title, a description and a skill icon. The index field, the ad array and the
 * shared params field are read across these steps, so the init methods must finish before any
 * handler message arrives.
 */
package cn.solrelin.bsxxl.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint.Style;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.SoundManager;

import com.callavex.game.gajxb.R;

public class GuideActivity extends Activity {
	/**
	 * Page number from the "guide" extra, 0 when the extra is absent; it picks the layout branch,
	 * the string array entries and which animation chain runs.
	 */
	int index;
	/**
	 * tv holds the fill copy of a text and tvback the outline copy drawn under it; both are reused
	 * in turn for each of three text pairs.
	 */
	TextView tv, tvback;
	ImageView imgviconbg, imgvicon;
	// 爆炸
	ImageView imgv1, imgv2, imgv3, imgv4, imgv5, imgv6, imgvBaoShi, imgvHand;
	/**
	 * Background images used only on page 4, looked up in initBg.
	 */
	ImageView imgvbg1, imgvbg2, imgvbg3, imgvbg4;
	/**
	 * Pixel sizes of one tile bitmap and one explosion frame, measured in initView and used to lay
	 * tiles side by side and to center explosions on them.
	 */
	int ibmpWidth, ibmpHeight, ibmpBombWidth, ibmpBombHeight;
	/**
	 * Sized 3 for pages 0 and 4 and 6 for page 7, one slot per explosion drawable started in a
	 * bomb step; stays null on every other page.
	 */
	AnimationDrawable[] ad;// 用来倒入爆炸动画

	// 动画
	RelativeLayout rlAnim;
	/**
	 * Scratch layout params rebuilt for each view in the positioning methods; a new object is made
	 * per view because each view keeps the params object it was given.
	 */
	RelativeLayout.LayoutParams params;
	Animation animMoveLeft, animMoveRight, animDrop, animMoveDown, animMoveUp;

	/**
	 * Handler message codes for the cycle: end of a move, end of the explosions, end of the gem
	 * drop, and restart of the move on page 7.
	 */
	final int MSG_FINISH_MOVE = 1;
	final int MSG_FINISH_BOMB = 2;
	final int MSG_FINISH_DROP = 3;
	final int MSG_START_MOVE = 4;
	/**
	 * Left edge of the middle grid column and top of the first row on page 7, recomputed by
	 * setXunBaoPos and setXunBaoBombPos.
	 */
	float fCenterX, fTop;

	/**
	 * bTouchable lets the touch-to-play launch happen only once; bModeShengCun is true only on
	 * page 8.
	 */
	boolean bTouchable = true, bModeShengCun;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		initView();
	}

	/**
	 * Each branch chooses its own container for rlAnim, so the final setVisibility call works on
	 * all pages; any index other than 0, 4, 7 or 8 falls into the icon page.
	 */
	private void initView() {
		index = getIntent().getIntExtra("guide", 0);
		if (index == 0 || index == 4 || index == 7) {
			bModeShengCun = false;
			rlAnim = (RelativeLayout) findViewById(R.id.rlguideanim);
			// The tile and explosion bitmaps are decoded only to read their sizes and are recycled
			// at once; the views load the same images as backgrounds later.
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.wood1_1);
			ibmpWidth = bmp.getWidth();
			ibmpHeight = bmp.getHeight();
			bmp.recycle();
			bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.wood10001);
			ibmpBombWidth = bmp.getWidth();
			ibmpBombHeight = bmp.getHeight();
			bmp.recycle();
			initAnim();
			initTxt(index);
		} else if (index == 8) {
			bModeShengCun = true;
			rlAnim = (RelativeLayout) findViewById(R.id.rlguideanim);
			initImgv();
			initTxt(index);
			setImgvVisible(View.GONE);
		} 
		else {
			bModeShengCun = false;
			rlAnim = (RelativeLayout) findViewById(R.id.rlicon);
			initTv();
			initImg(index);
		}
		rlAnim.setVisibility(View.VISIBLE);
	}
	/**
	 * Fills three outline-and-fill text pairs on the icon page. Title and description come from
	 * the guidetitle and guideintroduce arrays at the page index, so an index past either array's
	 * end throws ArrayIndexOutOfBoundsException. Title and click hint get a 4 px outline, the
	 * description 2 px.
	 */
	private void initTv() {
		tvback = (TextView) findViewById(R.id.tvguide1titlebg);
		TextPaint paint = tvback.getPaint();
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(4);

		tv = (TextView) findViewById(R.id.tvguide1title);
		String str = getResources().getStringArray(R.array.guidetitle)[index];
		tvback.setText(str);
		tv.setText(str);
		
		tvback = (TextView) findViewById(R.id.tvguide1txtbg);
		paint = tvback.getPaint();
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(2);

		tv = (TextView) findViewById(R.id.tvguide1txt);
		str = getResources().getStringArray(R.array.guideintroduce)[index];
		tvback.setText(str);
		tv.setText(str);
		
		tvback = (TextView) findViewById(R.id.tvguide1clickbg);
		paint = tvback.getPaint();
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(4);

		tv = (TextView) findViewById(R.id.tvguide1click);
		str = getResources().getString(R.string.guideclick);
		tvback.setText(str);
		tv.setText(str);
	}
	/**
	 * Used only on page 8, after initImgv, to hide the four tiles and the hand; imgv5 and imgv6
	 * are not looked up on that page.
	 */
	private void setImgvVisible(int vi) {
		imgv1.setVisibility(vi);
		imgv2.setVisibility(vi);
		imgv3.setVisibility(vi);
		imgv4.setVisibility(vi);
		imgvHand.setVisibility(vi);
	}

	/**
	 * Page 7 step on MSG_FINISH_BOMB: hides the grid and plays the gem drop, clearing first so a
	 * restart replaces any animation still on the gem.
	 */
	private void startDropAnim() {
		setXunBaoVisible(View.GONE);
		imgvBaoShi.clearAnimation();
		imgvBaoShi.startAnimation(animDrop);
	}

	/**
	 * Runs 1450 ms after the move ends, 700 ms after the drop starts, and hides the gem until
	 * startXunBaoMoveAnim shows it again.
	 */
	private void finishDrop() {
		imgvBaoShi.setVisibility(View.GONE);
	}

	/**
	 * Restarts the move for pages 0, 4 and 7; page 4 also shows its background images again.
	 */
	private void startMoveAnim() {
		if (index == 0) {
			startBaseMoveAnim();
		} else if (index == 4) {
			startBaseMoveAnim();
			setBgVisibility(View.VISIBLE);
		} else if (index == 7) {
			startXunBaoMoveAnim();
		}
	}

	/**
	 * Rebuilds the page 7 grid after a cycle: positions return from the explosion layout, tile
	 * images replace the explosion drawables, and the listener on animMoveDown again leads to the
	 * timed messages.
	 */
	private void startXunBaoMoveAnim() {
		setXunBaoVisible(View.VISIBLE);
		imgvHand.setVisibility(View.VISIBLE);
		imgvBaoShi.setVisibility(View.VISIBLE);
		
		setXunBaoPos();
		imgv1.setBackgroundResource(R.drawable.wood1_1);
		imgv2.setBackgroundResource(R.drawable.wood2_1);
		imgv3.setBackgroundResource(R.drawable.wood1_1);
		imgv4.setBackgroundResource(R.drawable.wood2_1);
		imgv5.setBackgroundResource(R.drawable.wood1_1);
		imgv6.setBackgroundResource(R.drawable.wood2_1);
		
		imgv2.startAnimation(animMoveDown);
		imgv5.startAnimation(animMoveUp);
		imgvHand.startAnimation(animMoveDown);
		animMoveDown.setAnimationListener(animListener);
	}

	/**
	 * Puts the four tiles back in a row, then starts animMoveRight on tile 1 and the hand and
	 * animMoveLeft on tile 2. Only animMoveLeft carries the listener, so the cycle steps forward
	 * from that one animation's end.
	 */
	protected void startBaseMoveAnim() {
		resetPosition();
		imgv1.setBackgroundResource(R.drawable.wood1_1);
		imgv2.setBackgroundResource(R.drawable.wood2_1);
		imgv3.setBackgroundResource(R.drawable.wood1_1);
		imgv4.setBackgroundResource(R.drawable.wood1_1);

		imgv1.clearAnimation();
		imgv1.startAnimation(animMoveRight);
		imgv2.clearAnimation();
		imgv2.startAnimation(animMoveLeft);
		imgvHand.setVisibility(View.VISIBLE);
		imgvHand.clearAnimation();
		imgvHand.startAnimation(animMoveRight);
		animMoveLeft.setAnimationListener(animListener);
	}
	/**
	 * Shared by both demo chains. When the listened move ends it schedules the bomb at once and
	 * the release of the bombs 750 ms later; on page 7 it also schedules the gem hiding at 1450 ms
	 * and the next move at 1850 ms. Pages 0 and 4 restart instead from the MSG_FINISH_BOMB case.
	 */
	Animation.AnimationListener animListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			mHandler.sendEmptyMessage(MSG_FINISH_MOVE);
			mHandler.sendEmptyMessageDelayed(MSG_FINISH_BOMB, 750);
			if (index == 7) {
				mHandler.sendEmptyMessageDelayed(MSG_FINISH_DROP, 1450);
				mHandler.sendEmptyMessageDelayed(MSG_START_MOVE, 1850);
			}
		}
	};

	/**
	 * Turns tiles into explosions after a move; on page 4 it also hides background images 2 to 4.
	 */
	private void startBombAnim() {
		if (index == 0) {
			startBaseBombAnim();
		} else if (index == 4) {
			startBaseBombAnim();
			setBgVisibility(View.GONE);
		} else if (index == 7) {
			startMaxBombAnim();
		}
	}

	/**
	 * Page 7: every grid tile becomes an explosion set to loop, so it keeps playing until
	 * releaseAd stops it 750 ms later; slots 0 to 5 of ad hold the drawables of imgv1 to imgv6.
	 */
	private void startMaxBombAnim() {
		imgvHand.setVisibility(View.GONE);
		setXunBaoBombPos();
		imgv1.setBackgroundResource(R.anim.anim_guideboom1);
		ad[0] = (AnimationDrawable) imgv1.getBackground();
		ad[0].setOneShot(false);
		ad[0].start();

		imgv2.setBackgroundResource(R.anim.anim_guideboom1);
		ad[1] = (AnimationDrawable) imgv2.getBackground();
		ad[1].setOneShot(false);
		ad[1].start();

		imgv3.setBackgroundResource(R.anim.anim_guideboom1);
		ad[2] = (AnimationDrawable) imgv3.getBackground();
		ad[2].setOneShot(false);
		ad[2].start();

		imgv4.setBackgroundResource(R.anim.anim_guideboom2);
		ad[3] = (AnimationDrawable) imgv4.getBackground();
		ad[3].setOneShot(false);
		ad[3].start();

		imgv5.setBackgroundResource(R.anim.anim_guideboom2);
		ad[4] = (AnimationDrawable) imgv5.getBackground();
		ad[4].setOneShot(false);
		ad[4].start();

		imgv6.setBackgroundResource(R.anim.anim_guideboom2);
		ad[5] = (AnimationDrawable) imgv6.getBackground();
		ad[5].setOneShot(false);
		ad[5].start();
	}

	/**
	 * Pages 0 and 4: tile 1 becomes a plain wood2_1 tile while tiles 2 to 4 play one-shot
	 * explosions. setPosition runs before they start so each larger frame is centered on its tile.
	 */
	protected void startBaseBombAnim() {
		imgvHand.setVisibility(View.GONE);
		imgv1.setBackgroundResource(R.drawable.wood2_1);
		setPosition();
		imgv2.setBackgroundResource(R.anim.anim_guideboom1);
		ad[0] = (AnimationDrawable) imgv2.getBackground();
		ad[0].setOneShot(true);
		ad[0].start();

		imgv3.setBackgroundResource(R.anim.anim_guideboom1);
		ad[1] = (AnimationDrawable) imgv3.getBackground();
		ad[1].setOneShot(true);
		ad[1].start();

		imgv4.setBackgroundResource(R.anim.anim_guideboom1);
		ad[2] = (AnimationDrawable) imgv4.getBackground();
		ad[2].setOneShot(true);
		ad[2].start();
	}

	/**
	 * Lays the four tiles edge to edge from a left margin of 75 times Const.fDensity, at 560/800
	 * of screen height. The multiply comes before the divide so integer math keeps precision:
	 * height 1280 gives 1280*560/800 = 896.
	 */
	private void resetPosition() {
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (75 * Const.fDensity);
		params.topMargin = Const.iScreenHeight * 560 / 800;
		imgv1.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (75 * Const.fDensity + ibmpWidth);
		params.topMargin = Const.iScreenHeight * 560 / 800;
		imgv2.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (75 * Const.fDensity + ibmpWidth * 2);
		params.topMargin = Const.iScreenHeight * 560 / 800;
		imgv3.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (75 * Const.fDensity + ibmpWidth * 3);
		params.topMargin = Const.iScreenHeight * 560 / 800;
		imgv4.setLayoutParams(params);
		params = null;
	}

	/**
	 * Keeps tile 1 in place and centers each explosion frame on tiles 2 to 4. Tile n's center is
	 * the left margin plus (n - 0.5) tile widths, minus half the frame. With density 2, tile width
	 * 80 and frame width 120, tile 2 gives 150 + 120 - 60 = 210, so the frame spans 210 to 330
	 * around the tile center at 270.
	 */
	private void setPosition() {
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (75 * Const.fDensity);
		params.topMargin = Const.iScreenHeight * 560 / 800;
		imgv1.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (75 * Const.fDensity + ibmpWidth * 1.5 - ibmpBombWidth / 2);
		// Same centering in height: half a tile down, then half a frame up.
		params.topMargin = Const.iScreenHeight * 560 / 800 + ibmpHeight / 2
				- ibmpBombHeight / 2;
		imgv2.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (75 * Const.fDensity + ibmpWidth * 2.5 - ibmpBombWidth / 2);
		params.topMargin = Const.iScreenHeight * 560 / 800 + ibmpHeight / 2
				- ibmpBombHeight / 2;
		imgv3.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (75 * Const.fDensity + ibmpWidth * 3.5 - ibmpBombWidth / 2);
		params.topMargin = Const.iScreenHeight * 560 / 800 + ibmpHeight / 2
				- ibmpBombHeight / 2;
		imgv4.setLayoutParams(params);
		params = null;
	}

	/**
	 * Sizes ad to the number of explosions each page starts, then builds that page's views and
	 * starts its first move.
	 */
	private void initAnim() {
		if (index == 0) {
			ad = new AnimationDrawable[3];
			initBase();
		} else if (index == 4) {
			ad = new AnimationDrawable[3];
			initBase();
			initBg();
		} else if (index == 7) {
			ad = new AnimationDrawable[6];
			initXunbao();
		}
	}

	/**
	 * Page 7 setup: a 3 by 2 grid of tiles with a gem above the middle column. Tile 2 and the hand
	 * use animMoveDown and tile 5 uses animMoveUp, and the listener on animMoveDown drives the
	 * first cycle.
	 */
	private void initXunbao() {
		initImgv();
		imgv4.setBackgroundResource(R.drawable.wood2_1);
		imgv5 = (ImageView) findViewById(R.id.imgvguidewood5);
		imgv5.setVisibility(View.VISIBLE);
		imgv6 = (ImageView) findViewById(R.id.imgvguidewood6);
		imgv6.setVisibility(View.VISIBLE);
		
		imgvBaoShi = (ImageView) findViewById(R.id.imgvguidebaoshi);
		imgvBaoShi.setVisibility(View.VISIBLE);
		setXunBaoPos();
		// anim
		animMoveDown = AnimationUtils.loadAnimation(this,
				R.anim.anim_guidemovedown);
		animMoveUp = AnimationUtils.loadAnimation(this, R.anim.anim_guidemoveup);
		animDrop = AnimationUtils.loadAnimation(this,
				R.anim.anim_guidebaoshidrop);
		imgv2.clearAnimation();
		imgv2.startAnimation(animMoveDown);
		imgv5.clearAnimation();
		imgv5.startAnimation(animMoveUp);
		imgvHand.clearAnimation();
		imgvHand.startAnimation(animMoveDown);
		animMoveDown.setAnimationListener(animListener);
	}

	/**
	 * Centers the grid: fCenterX is the left edge of the middle column, and the other columns sit
	 * one tile width to either side. With screen width 720 and tile width 80, fCenterX = 360 - 40
	 * = 320, so the columns start at 240, 320 and 400. The second row is one tile height lower and
	 * the gem one tile height above the first.
	 */
	private void setXunBaoPos() {
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		fCenterX = Const.iScreenWidth / 2 - ibmpWidth / 2;
		fTop = Const.iScreenHeight * 560 / 800;
		params.leftMargin = (int) (fCenterX - ibmpWidth);
		params.topMargin = (int) (fTop);
		imgv1.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) fCenterX;
		params.topMargin = (int) (fTop);
		imgv2.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (fCenterX + ibmpWidth);
		params.topMargin = (int) (fTop);
		imgv3.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (fCenterX - ibmpWidth);
		params.topMargin = (int) (fTop + ibmpHeight);
		imgv4.setLayoutParams(params);
		
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (fCenterX);
		params.topMargin = (int) (fTop + ibmpHeight);
		imgv5.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (fCenterX + ibmpWidth);
		params.topMargin = (int) (fTop + ibmpHeight);
		imgv6.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) fCenterX;
		params.topMargin = (int) (fTop - ibmpHeight);
		imgvBaoShi.setLayoutParams(params);
		
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The hand sits 10 times Const.fDensity right of and below the middle tile's top-left
		// corner.
		params.leftMargin = (int) (fCenterX+10*Const.fDensity);
		params.topMargin = (int) (fTop+10*Const.fDensity);
		imgvHand.setLayoutParams(params);
		
		
		params = null;
	}

	/**
	 * Same grid for the explosion frames: the middle column and first row move by half the
	 * frame-to-tile size difference so each frame stays centered. The column and row steps stay
	 * one tile size, so the explosions line up with the tiles they replace.
	 */
	private void setXunBaoBombPos() {
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		fCenterX = Const.iScreenWidth / 2 - ibmpBombWidth / 2;
		fTop = Const.iScreenHeight * 560 / 800 - ibmpBombHeight / 2+ibmpHeight/2;
		params.leftMargin = (int) (fCenterX - ibmpWidth);
		params.topMargin = (int) (fTop);
		imgv1.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) fCenterX;
		params.topMargin = (int) (fTop);
		imgv2.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (fCenterX + ibmpWidth);
		params.topMargin = (int) (fTop);
		imgv3.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (fCenterX - ibmpWidth);
		params.topMargin = (int) (fTop + ibmpHeight);
		imgv4.setLayoutParams(params);
		
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (fCenterX);
		params.topMargin = (int) (fTop + ibmpHeight);
		imgv5.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (fCenterX + ibmpWidth);
		params.topMargin = (int) (fTop + ibmpHeight);
		imgv6.setLayoutParams(params);
	}

	private void setXunBaoVisible(int vi) {
		imgv1.setVisibility(vi);
		imgv2.setVisibility(vi);
		imgv3.setVisibility(vi);
		imgv4.setVisibility(vi);
		imgv5.setVisibility(vi);
		imgv6.setVisibility(vi);
	}

	/**
	 * imgvbg1 is made visible whatever vi is; only backgrounds 2 to 4 follow the argument.
	 */
	private void setBgVisibility(int vi) {
		imgvbg1.setVisibility(View.VISIBLE);
		imgvbg2.setVisibility(vi);
		imgvbg3.setVisibility(vi);
		imgvbg4.setVisibility(vi);
	}

	private void initBg() {
		imgvbg1 = (ImageView) findViewById(R.id.imgvguidebg1);
		imgvbg2 = (ImageView) findViewById(R.id.imgvguidebg2);
		imgvbg3 = (ImageView) findViewById(R.id.imgvguidebg3);
		imgvbg4 = (ImageView) findViewById(R.id.imgvguidebg4);
		setBgVisibility(View.VISIBLE);
	}

	/**
	 * Pages 0 and 4 setup: finds the tile views, loads both move animations and starts the first
	 * swap, which produces the first cycle message.
	 */
	protected void initBase() {
		initImgv();
		// anim
		animMoveLeft = AnimationUtils.loadAnimation(this,
				R.anim.anim_guidemoveleft);
		animMoveRight = AnimationUtils.loadAnimation(this,
				R.anim.anim_guidemoveright);
		resetPosition();
		imgv1.startAnimation(animMoveRight);
		imgv2.startAnimation(animMoveLeft);
		imgvHand.startAnimation(animMoveRight);
		animMoveLeft.setAnimationListener(animListener);
	}

	protected void initImgv() {
		imgv1 = (ImageView) findViewById(R.id.imgvguide1wood1);
		imgv2 = (ImageView) findViewById(R.id.imgvguide1wood2);
		imgv3 = (ImageView) findViewById(R.id.imgvguide1wood3);
		imgv4 = (ImageView) findViewById(R.id.imgvguide1wood4);
		imgvHand = (ImageView) findViewById(R.id.imgvguide1hand);
	}

	/**
	 * Stops each explosion drawable and clears its slot, so a second call skips the empty slots.
	 * It does nothing on pages where ad was never created.
	 */
	private void releaseAd() {
		if (ad != null) {
			int len = ad.length;
			for (int i = 0; i < len; i++) {
				if (ad[i] != null) {
					ad[i].stop();
					ad[i] = null;
				}
			}
		}
	}

	/**
	 * Created on the main thread, so it handles messages there. Each case first removes other
	 * queued messages with its own code, so repeated copies of a step end in this one run.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FINISH_MOVE:
				removeMessages(MSG_FINISH_MOVE);
				startBombAnim();
				break;
			case MSG_FINISH_BOMB:
				removeMessages(MSG_FINISH_BOMB);
				releaseAd();
				// Page 7 goes on to the gem drop and waits for MSG_START_MOVE; other pages start
				// the next move at once, which closes their loop.
				if (index == 7)
					startDropAnim();
				else
					startMoveAnim();
				break;
			case MSG_FINISH_DROP:
				removeMessages(MSG_FINISH_DROP);
				finishDrop();
				break;
			case MSG_START_MOVE:
				removeMessages(MSG_START_MOVE);
				startMoveAnim();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Icon page: indices 1, 2, 3, 5 and 6 each pick one skill icon; any other index leaves only
	 * the icon frame showing.
	 */
	private void initImg(int index) {
		imgviconbg = (ImageView) findViewById(R.id.imgvguide1iconbg);
		imgvicon = (ImageView) findViewById(R.id.imgvguide1icon);
		imgviconbg.setBackgroundResource(R.drawable.skillicon);
		if (index == 1) {
			imgvicon.setBackgroundResource(R.drawable.skillicon10001);
		} else if (index == 2) {
			imgvicon.setBackgroundResource(R.drawable.skillicon20001);
		} else if (index == 3) {
			imgvicon.setBackgroundResource(R.drawable.skillicon30001);
		} else if (index == 5) {
			imgvicon.setBackgroundResource(R.drawable.skillicon40001);
		} else if (index == 6) {
			imgvicon.setBackgroundResource(R.drawable.skillicon50001);
		}
	}

	/**
	 * Same three outline-and-fill pairs as initTv, written into the animated pages' own text
	 * views.
	 */
	private void initTxt(int index) {
		tvback = (TextView) findViewById(R.id.tvguidetitlebg);
		TextPaint paint = tvback.getPaint();
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(4);

		tv = (TextView) findViewById(R.id.tvguidetitle);
		String str = getResources().getStringArray(R.array.guidetitle)[index];
		tvback.setText(str);
		tv.setText(str);
		
		tvback = (TextView) findViewById(R.id.tvguidetxtbg);
		paint = tvback.getPaint();
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(2);

		tv = (TextView) findViewById(R.id.tvguidetxt);
		str = getResources().getStringArray(R.array.guideintroduce)[index];
		tvback.setText(str);
		tv.setText(str);
		
		tvback = (TextView) findViewById(R.id.tvguideclickbg);
		paint = tvback.getPaint();
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(4);

		tv = (TextView) findViewById(R.id.tvguideclick);
		str = getResources().getString(R.string.guideclick);
		tvback.setText(str);
		tv.setText(str);
	}

	@Override
	protected void onDestroy() {
		// Drops the queued bomb, drop and move steps, then stops any running bomb drawables before
		// the views go away.
		mHandler.removeCallbacksAndMessages(null);
		releaseAd();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Background music pauses with the activity and starts again in onResume; both calls pass
		// 0.
		SoundManager.getInstance().pauseBgSound(0);
		super.onPause();
	}

	@Override
	protected void onResume() {
		SoundManager.getInstance().playBgSound(this, 0);
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the page without going to the game, and the key event still goes on to the
		// default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;

		case MotionEvent.ACTION_MOVE:
			break;

		// Only the release of a touch starts the game. bTouchable stops a second release from
		// launching another GameViewActivity before this one finishes, and every event is reported
		// as handled.
		case MotionEvent.ACTION_UP:
			if (bTouchable) {
				bTouchable = false;
				Intent intent = new Intent(GuideActivity.this, GameViewActivity.class);
				startActivity(intent);
				finish();
			}
			break;
		}
		return true;
	}
}
