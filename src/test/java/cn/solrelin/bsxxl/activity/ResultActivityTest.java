/*
 * Robolectric tests that start ResultActivity with the same "game" bundle the game screen sends,
 * then check the score and coin labels, the coins added to XiaoApp, where each button leads, the
 * lucky draw with its coin and billing paths, and the achievement banner. The screen reads shared
 * static state (Const, Level, ModeManager, ShowAchieve, GameViewActivity.instance), so setUp
 * resets it before each test and start() fills Level and ModeManager before the activity is built.
 * Each test gets a fresh application, whose coin total starts at 100 as the expected values show.
 */
package cn.solrelin.bsxxl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Random;

import cn.solrelin.android.pay.mmbilling.EMMMPayDialog;
import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.Level;
import cn.solrelin.bsxxl.utils.ModeManager;
import cn.solrelin.bsxxl.utils.ShowAchieve;
import cn.solrelin.bsxxl.utils.XiaoApp;

import com.callavex.game.gajxb.R;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

	/** The game screen under the result screen; only its handler is used, and not run. */
	private GameViewActivity game;

	@Before
	public void setUp() {
		// What the main menu and the game screen set before a result shows.
		Const.fDensity = 1.5f;
		Const.iScreenWidth = 480;
		Const.iScreenHeight = 800;
		// A fixed seed makes anything drawing from Const.random give the same sequence on every
		// run.
		Const.random = new Random(7);
		// Clears any state a previous test left, such as the GAME_STATE_ACHIVATE_FAIL set in the
		// activation test, which would otherwise be seen on resume.
		Const.GAME_STATE = Const.GAME_STATE_NULL;
		// The lucky strip animates without end: frames come 16 ms apart, one per idle step.
		ShadowChoreographer.setPaused(true);
		// With frames paused and 16 ms apart, an animation advances only when idle() steps the
		// looper.
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		// Drops the achievement singleton so it is rebuilt for this test's application and
		// activity.
		ReflectionHelpers.setStaticField(ShowAchieve.class, "instance", null);
		// get() skips the lifecycle, so this activity only supplies a handler whose queued
		// messages the tests inspect and never run.
		game = Robolectric.buildActivity(GameViewActivity.class).get();
		ReflectionHelpers.setStaticField(GameViewActivity.class, "instance", game);
	}

	private XiaoApp app() {
		return (XiaoApp) RuntimeEnvironment.getApplication();
	}

	/** Starts the result screen with the extras GameViewActivity.ShowSuccess/LoseAndFailedFuHuo pass. */
	private ActivityController<ResultActivity> start(boolean pass, int mode, int lv, int score) {
		// The screen can read mode, level and score from these singletons as well as from the
		// extras, so both are set to the same values; resetScore before addScore makes the score
		// equal the argument exactly.
		ModeManager.getInstance().setMode(mode);
		Level.getInstance().setLv(lv);
		Level.getInstance().resetScore();
		Level.getInstance().addScore(score);
		Bundle bundle = new Bundle();
		bundle.putBoolean("pass", pass);
		bundle.putInt("mode", mode);
		bundle.putInt("level", lv);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class);
		intent.putExtra("game", bundle);
		// setup() takes the activity through create, start and resume, so the labels are filled
		// before the test reads them.
		return Robolectric.buildActivity(ResultActivity.class, intent).setup();
	}

	private static String text(ResultActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Intent next(ResultActivity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Robolectric steps a view animation by one frame per idle call, so idle frame by frame. */
	private static void idle(long ms) {
		// Steps 16 ms at a time so each step draws one frame; idle(3000) runs 188 steps (about
		// 3008 ms) and idle(100) runs 7.
		for (long t = 0; t < ms; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	/**
	 * Leaving to the game means the screen finishes itself and queues MSG_GAME_DESTROY on the
	 * game's handler.
	 */
	private void assertLeftToGame(ResultActivity activity) {
		assertTrue(activity.isFinishing());
		assertTrue(game.mHandler.hasMessages(game.MSG_GAME_DESTROY));
	}

	@Test
	public void winShowsScoreAndCoinsAddsThemOnceAndNextGoesToTheNextLevelsGuide() {
		ActivityController<ResultActivity> controller = start(true, 1, 1, 12500);
		ResultActivity activity = controller.get();

		assertEquals("12500", text(activity, R.id.tv_end_dialog_score));
		// 12500 points show as 12 coins, and the total of 112 is the starting 100 plus those 12.
		assertEquals("12", text(activity, R.id.tv_end_dialog_coin));
		assertEquals("112", text(activity, R.id.tv_end_dialog_curcoin));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.img_end_dialog_win_title).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.img_end_dialog_lose_title).getVisibility());
		// Going through pause and resume must not add the coins a second time.
		controller.pause().resume();
		assertEquals(112, app().getTotalCoin());

		activity.findViewById(R.id.btn_tonext).performClick();
		Intent guide = next(activity);
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals(1, guide.getIntExtra("guide", -1));
		// Next advances the level in both Level and the application before starting the guide for
		// level 1.
		assertEquals(2, Level.getInstance().getLv());
		assertEquals(2, app().getCurLv());
		assertLeftToGame(activity);
	}

	@Test
	public void nextWithoutAGuidePageGoesThroughTempAndBackClosesToTheModeScreen() {
		ResultActivity activity = start(true, 2, 4, 5000).get();
		activity.findViewById(R.id.btn_tonext).performClick();
		assertEquals(TempActivity.class.getName(), next(activity).getComponent().getClassName());
		assertEquals(5, Level.getInstance().getLv());
		assertLeftToGame(activity);

		// Removes the message the first screen queued, so the next check sees only the second
		// screen's message.
		game.mHandler.removeMessages(game.MSG_GAME_DESTROY);
		activity = start(true, 1, 50, 5000).get();
		activity.findViewById(R.id.btn_backtomain).performClick();
		// Back from level 50 of mode 1 starts no activity; the screen only finishes and closes the
		// game.
		assertNull(next(activity));
		assertLeftToGame(activity);
	}

	@Test
	public void lossHalvesTheCoinsReplaysAndItsLuckyButtonOpensTheShop() {
		ActivityController<ResultActivity> controller = start(false, 2, 4, 12500);
		ResultActivity activity = controller.get();
		// On a loss the same 12500 points give half the coins: 6, for a total of 106.
		assertEquals("6", text(activity, R.id.tv_end_dialog_coin));
		assertEquals(106, app().getTotalCoin());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.img_end_dialog_lose_title).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.img_end_dialog_win_title).getVisibility());

		activity.findViewById(R.id.btn_lucky).performClick();
		Intent shop = next(activity);
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals(1, shop.getIntExtra("game", 0));
		// Coming back from the shop must neither close the screen nor add the coins again.
		controller.pause().resume();
		assertFalse(activity.isFinishing());
		assertEquals(106, app().getTotalCoin());

		activity.findViewById(R.id.btn_tonext).performClick();
		assertEquals(TempActivity.class.getName(), next(activity).getComponent().getClassName());
		// Replaying after a loss keeps level 4.
		assertEquals(4, Level.getInstance().getLv());
		assertLeftToGame(activity);
	}

	@Test
	public void nextAfterLevelThreeWithoutActivationOpensTheActivationScreenEachTime() {
		ActivityController<ResultActivity> controller = start(true, 1, 3, 5000);
		ResultActivity activity = controller.get();
		for (int i = 0; i < 2; i++) {
			activity.findViewById(R.id.btn_tonext).performClick();
			Intent activate = next(activity);
			assertEquals(AchievateActivity.class.getName(), activate.getComponent().getClassName());
			assertEquals(2, activate.getIntExtra("achievate", 0));
			assertFalse(app().isLvActivate());
			assertEquals(3, Level.getInstance().getLv());
			assertFalse(activity.isFinishing());
			assertFalse(game.mHandler.hasMessages(game.MSG_GAME_DESTROY));
			// What the activation screen leaves when its payment answers unpaid.
			Const.GAME_STATE = Const.GAME_STATE_ACHIVATE_FAIL;
			controller.pause().resume();
		}
	}

	/** Clicks the lucky button, lets the draw run out and checks the prize that stopped in the frame was paid. */
	private void drawAndCheckPrize(ResultActivity activity, int cost) {
		// Takes the coin total and the five prop counts beforehand, so the prize can be checked as
		// a difference.
		int coins = app().getTotalCoin();
		int[] props = new int[5];
		for (int i = 0; i < 5; i++) {
			props[i] = app().getPropCount(i);
		}
		View lucky = activity.findViewById(R.id.btn_lucky);
		lucky.performClick();
		assertEquals(View.INVISIBLE, lucky.getVisibility());
		// While the strip runs, the lucky button is hidden and Next cannot be clicked.
		assertFalse(activity.findViewById(R.id.btn_tonext).isClickable());

		// Slot 20 of the strip ends under the selection frame: its picture is the prize.
		ViewGroup strip = (ViewGroup) activity.findViewById(R.id.rl_luckyanim);
		int res = shadowOf(strip.getChildAt(19).getBackground()).getCreatedFromResId();
		// The prize number is read from the name of the drawable resource behind slot 20, after
		// its "imglucky_" prefix.
		int id = Integer.parseInt(activity.getResources().getResourceEntryName(res).substring("imglucky_".length()));
		// Three seconds of frames are enough for the strip to stop and the buttons to come back.
		idle(3000);
		assertEquals(View.VISIBLE, lucky.getVisibility());
		assertTrue(activity.findViewById(R.id.btn_tonext).isClickable());

		// Prizes come in threes: for example, id 2 gives kind 0 and tier 1, which is 250 coins,
		// and id 8 gives kind 2 and tier 1, which is 3 of prop index 1 (tier*2+1).
		int kind = (id - 1) / 3, tier = (id - 1) % 3;
		int[] tierCoins = { 50, 250, 500 };
		assertEquals(coins - cost + (kind == 0 ? tierCoins[tier] : 0), app().getTotalCoin());
		for (int i = 0; i < 5; i++) {
			assertEquals(props[i] + (kind == i + 1 ? tier * 2 + 1 : 0), app().getPropCount(i));
		}
		assertEquals(String.valueOf(app().getTotalCoin()), text(activity, R.id.tv_end_dialog_curcoin));
	}

	@Test
	public void luckyDrawIsFreeOnceThenCostsCoinsThenGoesThroughBilling() {
		ResultActivity activity = start(true, 2, 6, 0).get();
		View lucky = activity.findViewById(R.id.btn_lucky);
		assertEquals(R.drawable.btn_lucky_free_selector, shadowOf(lucky.getBackground()).getCreatedFromResId());
		// The first draw on this level is free, and doing it clears the free flag for mode 2,
		// level 6.
		drawAndCheckPrize(activity, 0);
		assertFalse(app().isLvLuckyFree(2, 6));

		app().addToTotalCoin(300);
		activity = start(true, 2, 6, 0).get();
		// With at least 200 coins, the next draw costs 200.
		drawAndCheckPrize(activity, 200);

		// Leaves exactly 150 coins, under the 200 a draw costs, so the button switches to the
		// billing image.
		app().castCoin(app().getTotalCoin() - 150);
		activity = start(true, 2, 6, 0).get();
		lucky = activity.findViewById(R.id.btn_lucky);
		assertEquals(R.drawable.btn_lucky_money_selector, shadowOf(lucky.getBackground()).getCreatedFromResId());
		int props = app().getPropCount(0);
		lucky.performClick();
		EMMMPayDialog pay = (EMMMPayDialog) ShadowDialog.getLatestDialog();
		assertTrue(pay.tvMessage.getText().toString().startsWith("幸运抽奖"));
		// The pay dialog's pay button always reports RESULT_UNPAID, so the draw fails with the
		// pay_fail toast and takes no coins and gives no prize.
		pay.btnYes.performClick();
		idle(3000);
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.pay_fail)));
		assertEquals(150, app().getTotalCoin());
		assertEquals(props, app().getPropCount(0));
		assertEquals(View.VISIBLE, lucky.getVisibility());
		assertTrue(activity.findViewById(R.id.btn_tonext).isClickable());
	}

	@Test
	public void anAchievementReachedOnTheResultScreenSlidesInItsBanner() {
		// A score of 300000 reaches achievement 18 on this screen.
		ResultActivity activity = start(true, 2, 6, 300000).get();
		idle(100);

		assertEquals(app().ACHIEVE_STATE_ABLE, app().getAchieveState(18));
		View banner = activity.getWindow().getDecorView().findViewById(R.id.img_showachieve_frame);
		// The frame image sits inside the sliding banner, so its parent is the view that shows and
		// hides.
		banner = (View) banner.getParent();
		TextView info = (TextView) banner.findViewById(R.id.tv_showachieve_introduce);
		assertEquals(activity.getResources().getStringArray(R.array.achieveInfo)[18], info.getText().toString());
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(banner.getAnimation() != null && banner.getAnimation().hasStarted());
		// Within four seconds the banner has slid out and is GONE.
		idle(4000);
		assertEquals(View.GONE, banner.getVisibility());
	}
}
