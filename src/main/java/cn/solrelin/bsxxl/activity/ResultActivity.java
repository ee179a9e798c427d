/*
 * Shows the end-of-level result: the score, the coins earned for it and the coin balance, with
 * buttons to go back, go on or replay, and a lucky-draw strip after a pass. onCreate reads pass,
 * mode and level from the "game" bundle, and initView builds the screen; onResume then credits the
 * reward once. The strip is 21 image slots that scroll left by 18 slot widths, looping idly until
 * a draw starts. getCurId picks each slot's picture and records the slot-20 prize, which
 * checkLucky pays out when the draw animation ends. Paid draws go through PayUtil, whose callbacks
 * post to mHandler, and the leave buttons tell GameViewActivity to destroy itself.
 */
package cn.solrelin.bsxxl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cn.solrelin.bsxxl.pay.PayInterface;
import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.Level;
import cn.solrelin.bsxxl.utils.ModeManager;
import cn.solrelin.bsxxl.utils.PayUtil;
import cn.solrelin.bsxxl.utils.ShowAchieve;
import cn.solrelin.bsxxl.utils.SoundManager;
import cn.solrelin.bsxxl.utils.XiaoApp;

import com.callavex.game.gajxb.R;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class ResultActivity extends Activity implements PayInterface {
	
	private boolean bPass;
	/**
	 * Reward for this result: score / 1000, halved by integer division on a fail.
	 */
	private int coin;
	private TextView tvcurcoin, tvcurcoinback;
	private final int TAG_BTN_BACK = 1;
	private final int TAG_BTN_NEXT = 2;
	private final int TAG_BTN_REPLAY = 3;
	private final int TAG_BTN_TOSHOP = 201;
	private final int TAG_BTN_LUCKY_FREE = 301;
	private final int TAG_BTN_LUCKY_COIN = 302;
	private final int TAG_BTN_LUCKY_MONEY = 303;
	private GameViewActivity act;
	private Button btnback, btnnext, btnlucky;
	private int iMode, iLv;
	private RelativeLayout rllucky;
	/**
	 * The strip slots from left to right; index i gets the picture handed out when iCount was i +
	 * 1.
	 */
	private LuckyEntity[] luckys;
	private TranslateAnimation anim_before, anim_lucky;
	/**
	 * Pool of unused picture indices 0..iCurMaxType-1 for the ordinary slots; getNextId draws from
	 * it without replacement.
	 */
	private ArrayList<Integer> idlist;
	/**
	 * iCount is the 1-based number of the slot that getCurId fills next; iCurMaxType is how many
	 * picture ids are in play, three per kind.
	 */
	private int iCurId = 1, iCurMaxType = 18, iCount = 1;
	/**
	 * Ids given to slots 19, 20 and 21 on the last fill; after the 18-slot scroll these sit where
	 * slots 1, 2 and 3 began.
	 */
	private int[] iLastIds;
	/**
	 * Set once the idle scroll has run to its end, so the next fill keeps the pictures that were
	 * left showing at the left edge.
	 */
	private boolean bLoopBefore;
	private XiaoApp app;
	/**
	 * bClicked stops a second tap on back, next or replay from acting twice; bToShop makes
	 * onResume skip its game-state checks when the shop returns.
	 */
	private boolean bExit, bToShop, bClicked, bToastShowing;
	private Toast toast;
	private final int MSG_SHOWTOAST = 101;
	private final int MSG_PAY_SUCCESS = 201;
	private final int MSG_PAY_FAIL = 202;
	/**
	 * Once a draw has begun, the idle scroll is not restarted when it ends.
	 */
	private boolean bStartLucky;
	/**
	 * Picture id of slot 20, which is the prize checkLucky pays out; it is static, so every
	 * instance shares it.
	 */
	private static int iGetType;
	private Typeface type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		app = (XiaoApp)getApplicationContext();
		Bundle bundle = intent.getBundleExtra("game");
		bPass = bundle.getBoolean("pass", false);
		iMode = bundle.getInt("mode");
		iLv = bundle.getInt("level");
		type = Typeface.createFromAsset(getAssets(), "fonts/Chalkboard.ttc");
		setContentView(R.layout.end_dialog);
		iLastIds = new int[3];
		iLastIds[0] = iLastIds[1] = iLastIds[2] = 1;
		initView();
		toast = new Toast(this);
	}
	
	private void initView() {
		rllucky = (RelativeLayout)findViewById(R.id.rl_luckyanim);
		int score = Level.getInstance().getScore();
		// Whole coins per 1000 points; for example, a score of 5500 gives 5.
		coin = score / 1000;
		tvcurcoinback = (TextView)findViewById(R.id.tv_end_dialog_curcoinback);
		tvcurcoin = (TextView)findViewById(R.id.tv_end_dialog_curcoin);
		// Each number is two stacked TextViews; initTypeFace styles both views and sets the same
		// text on them.
		initTypeFace(R.id.tv_end_dialog_scoreback, R.id.tv_end_dialog_score, 2, String.valueOf(score));
		initTypeFace(R.id.tv_end_dialog_curcoinback, R.id.tv_end_dialog_curcoin, 2, String.valueOf(app.getTotalCoin()));
		ImageView img;
		if (bPass) {
			initTypeFace(R.id.tv_end_dialog_coinback, R.id.tv_end_dialog_coin, 2, String.valueOf(coin));
			img = (ImageView)findViewById(R.id.img_end_dialog_lose_title);
			Button btn;
			// On level 50 of MODE_GUANQIA and level 30 of MODE_XUNBAO, the next button becomes a
			// replay button.
			if (ModeManager.MODE_GUANQIA == iMode && 50 == iLv) {
				btn = (Button)findViewById(R.id.btn_tonext);
				btn.setTag(TAG_BTN_REPLAY);
				btn.setBackgroundResource(R.drawable.btn_end_replay_selector);
			} else if (ModeManager.MODE_XUNBAO == iMode && 30 == iLv) {
				btn = (Button)findViewById(R.id.btn_tonext);
				btn.setTag(TAG_BTN_REPLAY);
				btn.setBackgroundResource(R.drawable.btn_end_replay_selector);
			} else {
				btn = (Button)findViewById(R.id.btn_tonext);
				btn.setTag(TAG_BTN_NEXT);
				btn.setBackgroundResource(R.drawable.btn_end_next_selector);
			}
			btnnext = (Button)findViewById(R.id.btn_tonext);
			btnback = (Button)findViewById(R.id.btn_backtomain);
			btn.setOnClickListener(onClick);
			btnlucky = (Button)findViewById(R.id.btn_lucky);
			// Picks the draw button: a free draw if this level's free draw is unused, a coin draw
			// if the balance plus this reward reaches the 200-coin price, and a paid draw
			// otherwise.
			if (app.isLvLuckyFree(ModeManager.getInstance().getMode(), Level.getInstance().getLv())) {
				btnlucky.setTag(TAG_BTN_LUCKY_FREE);
				btnlucky.setBackgroundResource(R.drawable.btn_lucky_free_selector);
			} else if (app.getTotalCoin() + coin >= 200) {
				// onResume adds the level's reward to the balance.
				btnlucky.setTag(TAG_BTN_LUCKY_COIN);
			} else {
				btnlucky.setBackgroundResource(R.drawable.btn_lucky_money_selector);
				btnlucky.setTag(TAG_BTN_LUCKY_MONEY);
			}
			btnlucky.setOnClickListener(onClick);
			findViewById(R.id.imgvluckyselectedframe).setVisibility(View.VISIBLE);
			// Builds and fills the strip, then starts its idle scroll straight away.
			lucky();
			startBeforeAnim();
		} else {
			findViewById(R.id.imgvluckytips).setVisibility(View.VISIBLE);
			Button btnlucky = (Button)findViewById(R.id.btn_lucky);
			// In MODE_GUANQIA with no unlocked props, the shop button only shows its pressed image
			// and gets no tag or listener, so tapping it does nothing.
			if (ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode() && 0 == app.getCurUnlockedProps()) {
				btnlucky.setBackgroundResource(R.drawable.btn_end_toshop_pressed);
			} else {
				btnlucky.setTag(TAG_BTN_TOSHOP);
				btnlucky.setBackgroundResource(R.drawable.btn_end_toshop_selector);
				btnlucky.setOnClickListener(onClick);
			}
			// A fail pays half, rounded down, so 5 coins become 2.
			coin /= 2;
			initTypeFace(R.id.tv_end_dialog_coinback, R.id.tv_end_dialog_coin, 2, String.valueOf(coin));
			img = (ImageView)findViewById(R.id.img_end_dialog_win_title);
			Button btn = (Button)findViewById(R.id.btn_tonext);
			btn.setTag(TAG_BTN_REPLAY);
			btn.setOnClickListener(onClick);
			btn.setBackgroundResource(R.drawable.btn_end_replay_selector);
		}
		// img is the title view named for the other outcome (lose on a pass, win on a fail), so
		// hiding it leaves only the matching title.
		img.setVisibility(View.GONE);
		Button btn = (Button)findViewById(R.id.btn_backtomain);
		btn.setTag(TAG_BTN_BACK);
		btn.setOnClickListener(onClick);
		
	}
	
	/**
	 * Gives a number an outline: the back view draws the text as a stroke of strokeWidth pixels
	 * beneath the front view, which draws it filled, both in the loaded face.
	 */
	private void initTypeFace(int backid, int id, int strokeWidth, String value) {
		TextView tvback = (TextView)findViewById(backid);
		Paint paint = tvback.getPaint();
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		tvback.setTypeface(type);
		TextView tv = (TextView)findViewById(id);
		tv.setTypeface(type);
		tvback.setText(value);
		tv.setText(value);		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Consumes every touch that reaches the activity and acts on none.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
	}
	
	/**
	 * Removes a random entry from idlist and refills the pool once it is empty, so no index
	 * repeats until all iCurMaxType have been handed out.
	 */
	private int getNextId() {
		int index = Const.random.nextInt(idlist.size());
		int id = idlist.get(index).intValue();
		idlist.remove(index);
		if (idlist.size() <= 0) {			
			initIdList();
		}
		return id;
	}
	
	// The 20th slot holds the prize: mostly the lowest tier of a random kind, rarely a higher one.
	private int getCurId() {
		// The prize is tier 1, 2 or 3 of kind no; with iCurMaxType 18, no is 0..5, so rand 93 with
		// no 2 gives id 2*3+2 = 8.
		if (20 == iCount) {
			int rand = Const.random.nextInt(100);
			int no = Const.random.nextInt(iCurMaxType/3);
			if (rand < 90) {
				iCurId = no*3 + 1;
			} else if (rand < 95) {
				iCurId = no*3 + 2;
			} else {
				iCurId = no*3 + 3;
			}
		} else {
			// Ordinary slots take a pool index plus one, so their ids run from 1 to iCurMaxType.
			iCurId = getNextId() + 1;
		}
		if (iCount >= 19 && iCount <= 21) {
			iLastIds[iCount - 19] = iCurId;
		}
		// After the idle scroll has looped, slots 1 and 2 reuse the ids saved from slots 19 and 20
		// of the last fill, which the scroll left in their places. iLastIds[2] is never read here.
		if (bLoopBefore && iCount <= 2) {
			iCurId = iLastIds[iCount - 1];
			if (iCount == 2) {
				bLoopBefore = false;
			}
		}
		// Id 8 gives the drawable name "imglucky_08", which is resolved at run time; iCount
		// reaches 21 only just after slot 20 has been filled.
		String str = String.format("imglucky_%02d", iCurId);
		iCount++;
		if (21 == iCount) {
			iGetType = iCurId;
		}
		return this.getResources().getIdentifier(str, "drawable", getPackageName());
	}
	
	/**
	 * All slots share the one animation object, so they move as a single strip.
	 */
	private void startLuckyAnim() {
		for (int i = 0; i < luckys.length; i++) {
			luckys[i].img.clearAnimation();
			luckys[i].img.startAnimation(anim_lucky);
		}
	}
	
	private void startBeforeAnim() {
		for (int i = 0; i < luckys.length; i++) {
			luckys[i].img.clearAnimation();
			luckys[i].img.startAnimation(anim_before);
		}
	}
	
	/**
	 * Only rewinds the slot counter; the slots keep their pictures until resetBack refills them.
	 */
	private void resetLucky() {
		iCount = 1;
	}
	
	@SuppressWarnings("deprecation")
	private void resetBack() {
		iCount = 1;
		for (int i = 0; i < luckys.length; i++) {
			luckys[i].img.clearAnimation();
			luckys[i].img.setBackgroundResource(getCurId());
		}
	}

	/**
	 * Slot i sits at 3 + 63*i dp, since (2i+1)*3 + 57i = 63i + 3. Shifting by 63*18 dp brings
	 * index 18 to where index 0 began and leaves prize slot 20 second from the left. The idle
	 * scroll is linear over 3.4 s; the draw takes 2.2 s and slows down. Fill-after keeps the end
	 * position.
	 */
	private void lucky() {
		luckys = new LuckyEntity[21];
		idlist = new ArrayList<Integer>();
		// Only MODE_GUANQIA limits the id range by unlocked props; other modes keep 18 ids.
		if (ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode()) {
			setCurMaxType();
		}
		anim_before = new TranslateAnimation(0, (int)(-63*18*Const.fDensity), 0, 0);
		anim_before.setDuration(3400);
		anim_before.setInterpolator(new LinearInterpolator());
		anim_before.setFillAfter(true);
		anim_before.setAnimationListener(animBeforeListener);
		anim_lucky = new TranslateAnimation(0, (int)(-63*18*Const.fDensity), 0, 0);
		anim_lucky.setDuration(2200);
		anim_lucky.setInterpolator(new DecelerateInterpolator());
		anim_lucky.setAnimationListener(animLuckyListener);
		anim_lucky.setFillAfter(true);
		initIdList();
		int len = luckys.length;
		for (int i = 0; i < len; i++) {
			luckys[i] = new LuckyEntity(this);
			int left = (int)((i*2+1)*3*Const.fDensity+57*Const.fDensity*(i));
			int id = getCurId();
			luckys[i].initPos(left, id);
			rllucky.addView(luckys[i].img, luckys[i].params);
		}
	}
	
	/**
	 * Three ids for the coin kind plus three for each unlocked prop kind; 2 unlocked props give
	 * (2+1)*3 = 9 ids.
	 */
	private void setCurMaxType() {
		int curType = app.getCurUnlockedProps();
		iCurMaxType = (curType+1) * 3;
	}
	
	private void initIdList() {
		for (int i = 0; i < iCurMaxType; i++) {
			idlist.add(i);
		}
	}
	

	/**
	 * One strip slot: its ImageView and the params that place it inside rllucky.
	 */
	private class LuckyEntity {
		
		private int left;
		public ImageView img;
		public RelativeLayout.LayoutParams params;
		
		public LuckyEntity(Context context) {
			img = new ImageView(context);
			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		
		/**
		 * Places the slot left pixels from the strip's left edge and 5 dp down, showing picture
		 * id.
		 */
		public void initPos(int left, int id) {
			this.left = left;
			img.setBackgroundResource(id);
			params.leftMargin = this.left;
			params.topMargin = (int)(5*Const.fDensity);
		}
	}
	
	private AnimationListener animLuckyListener = new AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// After a spin it pays out and refreshes the balance, then arms the button for a coin
			// draw at 200 or more, or a paid draw below that. It then re-enables back and next and
			// rewinds the counter.
			checkLucky();
			updateCurCoin();
			if (app.getTotalCoin() >= 200) {
				btnlucky.setBackgroundResource(R.drawable.btn_lucky_pay_selector);
				btnlucky.setTag(TAG_BTN_LUCKY_COIN);
			}
			if (app.getTotalCoin() < 200) {
				btnlucky.setBackgroundResource(R.drawable.btn_lucky_money_selector);
				btnlucky.setTag(TAG_BTN_LUCKY_MONEY);
			}
			setBtnClickable(true);
			btnlucky.setVisibility(View.VISIBLE);
			resetLucky();
		}
	};
	
	private AnimationListener animBeforeListener = new AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// Restarts the idle scroll each time it ends until a draw begins; bLoopBefore makes
			// the next fill carry over the ids of slots 19 and 20.
			if (!bStartLucky) {
				bLoopBefore = true;
				startBeforeAnim();
			}
		}
	};

	private OnClickListener onClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			SoundManager.getInstance().playGameSound(ResultActivity.this, SoundManager.SND_BTN_CLICK);
			// The tag is one of the TAG_BTN_ values set in initView or after a draw.
			int id = (Integer)v.getTag();
			switch (id) {
			case TAG_BTN_BACK:
				if (!bClicked) {
					bClicked = true;
					Const.GAME_STATE = Const.GAME_STATE_NULL;
					act = GameViewActivity.getInstance();
					bExit = true;
					act.mHandler.sendEmptyMessage(act.MSG_GAME_DESTROY);
					act = null;
					finish();
				}
				break;
				
			case TAG_BTN_NEXT:
				if (!bClicked) {
					bClicked = true;
					Const.GAME_STATE = Const.GAME_STATE_NULL;
					// Mode 1, level 3, without activation opens AchievateActivity instead. This
					// screen stays and bClicked stays set until onResume clears it on GAME_STATE
					// 202.
					if (1 == iMode && 3 == iLv && !app.isLvActivate()) {
						Intent intent = new Intent(ResultActivity.this, AchievateActivity.class);
						intent.putExtra("achievate", 2);
						startActivity(intent);
					} else {
						// Starts the next screen first, then finishes this one and asks the game
						// activity to destroy itself.
						nextLevel();
						bExit = true;
						act = GameViewActivity.getInstance();
						finish();
						act.mHandler.sendEmptyMessage(act.MSG_GAME_DESTROY);
						act = null;
					}
				}
				break;
				
			case TAG_BTN_REPLAY:
				if (!bClicked) {
					bClicked = true;
					Const.GAME_STATE = Const.GAME_STATE_NULL;
					act = GameViewActivity.getInstance();
					replay();
					finish();
					act.mHandler.sendEmptyMessage(act.MSG_GAME_DESTROY);
					act = null;
				}
				break;
				
			case TAG_BTN_TOSHOP:
				bToShop = true;
				Intent intent = new Intent(ResultActivity.this, ShopActivity.class);
				intent.putExtra("game", 1);
				startActivity(intent);
				break;
				
			// Refills the strip, marks this level's free draw used, spins, and locks back and next
			// until animLuckyListener frees them.
			case TAG_BTN_LUCKY_FREE:
				resetBack();
				bStartLucky = true;
				app.useLuckyFree(ModeManager.getInstance().getMode(), Level.getInstance().getLv());
				startLuckyAnim();
				setBtnClickable(false);
				btnlucky.setVisibility(View.INVISIBLE);
				break;
				
			case TAG_BTN_LUCKY_COIN:
				// The 200 coins come off the balance, which is shown again before the spin starts.
				resetBack();
				bStartLucky = true;
				app.castCoin(200);
				updateCurCoin();
				startLuckyAnim();
				setBtnClickable(false);
				btnlucky.setVisibility(View.INVISIBLE);
				break;
				
			case TAG_BTN_LUCKY_MONEY:
				// Only opens the pay dialog; the spin starts in mHandler on MSG_PAY_SUCCESS.
				bStartLucky = true;
				luckyPay();
				break;
			}			
		}
	};
	
	/**
	 * Locks or unlocks back and next while a draw runs, and swaps their images between the same
	 * three cases initView used.
	 */
	private void setBtnClickable(boolean flag) {
		btnback.setClickable(flag);
		btnnext.setClickable(flag);
		if (ModeManager.MODE_GUANQIA == iMode && 50 == iLv) {
			if (flag) {
				btnback.setBackgroundResource(R.drawable.btn_end_back_selector);
				btnnext.setBackgroundResource(R.drawable.btn_end_replay_selector);
			} else {
				btnback.setBackgroundResource(R.drawable.btn_end_back_pressed);
				btnnext.setBackgroundResource(R.drawable.btn_end_replay_pressed);
			}
		} else if (ModeManager.MODE_XUNBAO == iMode && 30 == iLv) {
			if (flag) {
				btnback.setBackgroundResource(R.drawable.btn_end_back_selector);
				btnnext.setBackgroundResource(R.drawable.btn_end_replay_selector);
			} else {
				btnback.setBackgroundResource(R.drawable.btn_end_back_pressed);
				btnnext.setBackgroundResource(R.drawable.btn_end_replay_pressed);
			}
		} else {
			if (flag) {
				btnback.setBackgroundResource(R.drawable.btn_end_back_selector);
				btnnext.setBackgroundResource(R.drawable.btn_end_next_selector);
			} else {
				btnback.setBackgroundResource(R.drawable.btn_end_back_pressed);
				btnnext.setBackgroundResource(R.drawable.btn_end_next_pressed);
			}
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			// Arrives 200 ms after showToast and clears the flag so a later toast can show.
			case MSG_SHOWTOAST:
				toast.cancel();
				bToastShowing = false;
				mHandler.removeMessages(MSG_SHOWTOAST);				
				break;
				
			case MSG_PAY_SUCCESS:
				// Same steps as a free or coin draw, without any charge.
				resetBack();
				startLuckyAnim();
				setBtnClickable(false);
				btnlucky.setVisibility(View.INVISIBLE);
				break;
				
			case MSG_PAY_FAIL:
				payFail();
				break;
			
			default:
				break;
			}
		}
		
	};
	
	private void checkLucky() {
		String str = "";
		// Splits the prize id into kind (id-1)/3 and tier (id-1)%3. Kind 0 is coins: tier 0 pays
		// 50, tier 1 pays 250 and tier 2 pays 500. Other kinds give no*2+1 of prop kind-1; for
		// example, id 8 gives kind 2, tier 1, so 3 of prop 1.
		int no = (iGetType-1) % 3;
		int kind = (iGetType-1) / 3;
		if (0 == kind) {
			if (0 == no) {
				app.addCoin(50);	//+金币
				str = "金币   x 50";
			} else {
				app.addCoin(no*250);
				int count = no*250;
				str = String.format("金币   x  %03d", count);
			}
		} else {
			app.addProp(kind-1, no*2+1);
			str = String.format("%s  x %d", getResources().getStringArray(R.array.propName)[kind-1], no*2+1);
		}
		Toast.makeText(this, "恭喜你获得：" + str, Toast.LENGTH_SHORT).show();
	}
	
	
	
	private void luckyPay() {
		// Opens the pay dialog for item 8; the result comes back through paySuccess or payFailed.
		PayUtil.showPayDialog(this, 8);
	}
	
	private void payFail() {
		showToast(R.string.pay_fail);
	}
	
	/**
	 * At most one toast shows per 200 ms window; calls made inside the window are dropped.
	 */
	private void showToast(int resId) {
		if (!bToastShowing) {
			bToastShowing = true;
			Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(MSG_SHOWTOAST, 200);
		}
	}
	
	/**
	 * Raises Level and the app's current level by one. It opens GuideActivity for MODE_GUANQIA
	 * levels 2, 3, 7, 11, 12 and 15 (guides 1 to 6) and TempActivity otherwise.
	 */
	private void nextLevel() {
		Intent intent = new Intent(this, TempActivity.class);
		Level.getInstance().setLv(iLv+1);
		app.setCurLv(Level.getInstance().getLv());
		int nextlv = Level.getInstance().getLv();
		if (ModeManager.MODE_GUANQIA == iMode) {
			if (2 == nextlv) {
				intent = new Intent(this, GuideActivity.class);
				intent.putExtra("guide", 1);
			} else if (3 == nextlv) {
				intent = new Intent(this, GuideActivity.class);
				intent.putExtra("guide", 2);
			} else if (7 == nextlv) {
				intent = new Intent(this, GuideActivity.class);
				intent.putExtra("guide", 3);
			} else if (11 == nextlv) {
				intent = new Intent(this, GuideActivity.class);
				intent.putExtra("guide", 4);
			} else if (12 == nextlv) {
				intent = new Intent(this, GuideActivity.class);
				intent.putExtra("guide", 5);
			} else if (15 == nextlv) {
				intent = new Intent(this, GuideActivity.class);
				intent.putExtra("guide", 6);
			} else {
				intent = new Intent(this, TempActivity.class);
			}
		}
		startActivity(intent);
	}
	
	private void updateCurCoin() {
		tvcurcoinback.setText(String.valueOf(app.getTotalCoin()));
		tvcurcoin.setText(String.valueOf(app.getTotalCoin()));
	}
	
	/**
	 * Opens the same level again. GuideActivity is used for MODE_GUANQIA levels 1, 2, 3, 7, 11, 12
	 * and 15 (guides 0 to 6), MODE_XUNBAO level 1 (guide 7) and any MODE_SHENGCUN level (guide 8).
	 * TempActivity is used otherwise.
	 */
	private void replay() {
		Intent intent = new Intent(this, TempActivity.class);
		if (ModeManager.MODE_GUANQIA == iMode) {
			switch (iLv) {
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
			}
		} else if (ModeManager.MODE_XUNBAO == iMode) {
			if (1 == iLv) {
				intent = new Intent(this, GuideActivity.class);
				intent.putExtra("guide", 7);
			}
		} else if (ModeManager.MODE_SHENGCUN == iMode) {
			intent = new Intent(this, GuideActivity.class);
			intent.putExtra("guide", 8);
		}
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ShowAchieve.getInstance(getApplicationContext()).setAct(this);
		// Credits the reward only on the first resume, not again after the shop or another screen
		// returns.
		if (!bAdded) {
			bAdded = true;
			app.addCoin(coin);
			updateCurCoin();
		}
		// A return from the shop leaves GAME_STATE alone. Otherwise state 201 closes this screen
		// and 202 re-arms the leave buttons.
		if (bToShop) {
			bToShop = false;
		} else if (201 == Const.GAME_STATE) {
			Const.GAME_STATE = 112;
			finish();
		} else if (202 == Const.GAME_STATE) {
			Const.GAME_STATE = 110;
			bClicked = false;
		}
	}
	
	private boolean bAdded;
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The back key is ignored, so the screen is left only through its buttons.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Posts to mHandler so the spin or the failure toast runs on the thread mHandler belongs to.
	 */
	@Override
	public void paySuccess(int index) {
		mHandler.sendEmptyMessage(MSG_PAY_SUCCESS);
	}

	@Override
	public void payFailed(int index) {
		mHandler.sendEmptyMessage(MSG_PAY_FAIL);
	}
	
}
