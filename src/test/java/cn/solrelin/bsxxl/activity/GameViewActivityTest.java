/*
 * Plays whole levels through Board, stepping frames by hand. It checks the game screen's rules:
 * timed and step-limited levels being won or lost, the revive offer, the props, pause, the hints,
 * the skills left by lines of four, and endless mode. Each test starts from cleared saved
 * preferences. After each test every game screen is closed, since Const and the singletons carry
 * state from one test to the next. Mode 1 levels start through startLevel, so a skill made by a
 * cascade does not stop play with its hint.
 */
package cn.solrelin.bsxxl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.solrelin.bsxxl.sprite.Skill;
import cn.solrelin.bsxxl.sprite.ZuanShiSprite;
import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.Level;
import cn.solrelin.bsxxl.utils.ModeManager;
import cn.solrelin.bsxxl.utils.XiaoApp;

import com.callavex.game.gajxb.R;

@RunWith(RobolectricTestRunner.class)
public class GameViewActivityTest {

	/** The saved game (coins, props, hints, passed levels) survives between tests: start anew. */
	@Before
	public void newPlayer() {
		// commit writes synchronously, so the cleared "egyptmystery" preferences are in place
		// before the screen reads them.
		app().getSharedPreferences("egyptmystery", 0).edit().clear().commit();
	}

	@After
	public void closeGames() {
		Board.closeAll();
	}

	private XiaoApp app() {
		return (XiaoApp) RuntimeEnvironment.getApplication();
	}

	/** A level whose cascades may make the first skill: its hint is taken as already seen. */
	private Board startLevel(int lv) {
		app().setFirstSkillIntroduceUsed();
		return Board.start(1, lv);
	}

	private void waitTarget(Board b) {
		// The target panel appears after the loading frames; 300 frames is the limit.
		b.until(() -> b.shown(R.id.rl_targetintroduce), 300);
	}

	/** Waits for the target panel and presses Start. */
	private void play(Board b) {
		waitTarget(b);
		b.act.findViewById(R.id.btn_target).performClick();
		b.settle();
	}

	private Intent result(Board b) {
		Intent next = shadowOf(b.act).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void timedLevelIsWonWhenTheScoreIsReachedBeforeTimeIsUp() {
		// With level 1 passed, winning level 2 raises the passed count to 2, which the end of the
		// test checks.
		app().updatePassedLv(1);
		Board b = startLevel(2);
		assertFalse(b.shown(R.id.rl_loading_lv));
		assertEquals("2", b.text(R.id.tvlevel_lv));
		// The board's top is 100 scaled by density and by screen height over 800: at density 1.5
		// and height 800 it is 150.
		assertEquals(100 * Const.fDensity * Const.iScreenHeight / 800, b.c.fStartPosY, 0.01f);
		waitTarget(b);
		assertEquals("400", b.text(R.id.tv_target1));
		play(b);
		assertFalse(b.shown(R.id.rl_targetintroduce));
		assertEquals(9000, Const.STATE_GAME);
		assertEquals("40", b.text(R.id.tvtime_lv));

		// One line of 3 scores at least 60; cascades can add more.
		b.match(7);
		int score = Level.getInstance().getScore();
		assertTrue(score >= 60);
		assertEquals(String.valueOf(score), b.text(R.id.tvcurscore_lv));

		b.lineSetup(7, false);
		// In the checker pattern, row 0 alternates kinds 0 and 1, so swapping (0, 5) and (0, 6)
		// makes no line. The swap is refused and slides back, which leaves kind 1 at column 5,
		// kind 0 at column 6 and the score unchanged.
		b.drag(0, 5, 0, 6);
		b.frames(3);
		assertTrue(b.c.selectedSprite.getbExchange());
		b.settle();
		assertEquals(1, b.at(0, 5).getiType());
		assertEquals(0, b.at(0, 6).getiType());
		assertEquals(score, Level.getInstance().getScore());

		// Each pass builds a new line on row 4 and waits for the refill until the target score of
		// 400 is reached.
		while (Level.getInstance().getScore() < 400) {
			b.match(4);
		}
		b.frames(5);
		// Reaching the score draws the target banner while play goes on.
		assertTrue(b.targetShown);
		// A line of four leaves a skill on (7, 2) before the clock runs out.
		b.lineSetup(7, true);
		b.drag(6, 2, 7, 2);
		b.settle();
		assertTrue(b.at(7, 2).isSkill());

		// The level is won only when the time is up, because the score was already reached.
		b.until(() -> b.act.bTimeUp, 5000);
		assertTrue(b.act.bPass);
		b.until(() -> b.shown(R.id.rl_unlockprops), 300);
		assertTrue(app().getSkillUsedNum(1) >= 1);
		assertTrue(app().isPropUnlocked(2));
		// The prop unlock panel stays up across frames until a tap dismisses it. The tap then
		// leads to the result sprite and ResultActivity.
		b.frames(20);
		assertTrue(b.shown(R.id.rl_unlockprops));
		b.tap(0, 0);
		b.until(() -> b.c.resultSprite != null, 100);
		b.until(() -> shadowOf(b.act).peekNextStartedActivity() != null, 300);
		assertTrue(result(b).getBundleExtra("game").getBoolean("pass"));
		assertEquals(2, app().getCurPassedLv(1));
	}

	@Test
	public void timeOutWithoutTheScoreOffersARevive() {
		// No line is ever made, so the clock runs out below the target.
		Board b = startLevel(1);
		play(b);
		b.until(() -> b.shown(R.id.rl_fuhuolv), 5000);
		assertFalse(b.act.bPass);
		String count = b.text(R.id.tvfuhuotime);
		// The revive countdown runs on a real thread, so it is waited for in real time rather than
		// in frames.
		b.play(() -> !b.text(R.id.tvfuhuotime).equals(count), 10000);

		b.act.findViewById(R.id.btn_fuhuo).performClick();
		// The first revive costs nothing: the new player's coin total is still 0.
		assertEquals(0, app().getTotalCoin());
		assertFalse(b.shown(R.id.rl_fuhuolv));
		// A revive restores the clock to 40 s plus 900 ms.
		assertEquals(40 * 1000 + 900, b.c.sceneSprite.getTime());
		// play goes on: the clock runs again (a match here could cascade into a win)
		b.frames(50);
		assertTrue(b.c.sceneSprite.getTime() < 40 * 1000);

		b.until(() -> b.shown(R.id.rl_fuhuolv), 5000);
		b.act.findViewById(R.id.btn_fuhuo).performClick();
		// With no coins, the second revive opens the shop instead.
		assertEquals(ShopActivity.class.getName(),
				shadowOf(b.act).getNextStartedActivity().getComponent().getClassName());
		// Pausing and losing focus is how leaving for the shop looks to the activity; resuming and
		// regaining focus is coming back.
		b.controller.pause();
		b.act.onWindowFocusChanged(false);
		// a few seconds in the shop before coming back without buying
		long gone = System.currentTimeMillis();
		Board.poll(() -> System.currentTimeMillis() - gone >= 3000, 5000);
		b.controller.resume();
		b.act.onWindowFocusChanged(true);
		long back = System.currentTimeMillis();
		b.play(() -> shadowOf(b.act).peekNextStartedActivity() != null, 30000);
		// After coming back, the result comes at least 5 s later, so the revive offer does not end
		// at once on return.
		assertTrue(System.currentTimeMillis() - back >= 5000);
		assertFalse(result(b).getBundleExtra("game").getBoolean("pass"));
	}

	@Test
	public void stoneLevelIsWonWhenItsStonesAreBrokenBeforeTheStepsRunOut() {
		Board b = startLevel(22);
		// This level's board top is 81 instead of 100, with the same scaling.
		assertEquals(81 * Const.fDensity * Const.iScreenHeight / 800, b.c.fStartPosY, 0.01f);
		waitTarget(b);
		assertEquals("15", b.text(R.id.tv_target_center));
		play(b);
		// One line over a cell lowers its background type by one and removes it at zero. Here (7,
		// 2) goes from 2 to 1, while columns 0 and 1 are cleared.
		assertEquals(2, b.c.bgSprites[7][2].getiType());

		b.match(7);
		assertNull(b.c.bgSprites[7][0]);
		assertNull(b.c.bgSprites[7][1]);
		assertEquals(1, b.c.bgSprites[7][2].getiType());
		// Each move costs one step: 15 becomes 14.
		assertEquals(14, b.c.sceneSprite.getStep());
		assertEquals("14", b.text(R.id.tvtime_lv));
		assertFalse(b.targetShown);

		b.checker();
		b.paint(5, 2, 4);
		b.paint(6, 2, 4);
		b.paint(7, 3, 4);
		// Dragging (7, 3) left makes a column of kind 4 in rows 5 to 7, which clears the last
		// layer on (7, 2) and shows the banner.
		b.drag(7, 3, 7, 2);
		b.settle();
		assertNull(b.c.bgSprites[7][2]);
		assertTrue(b.targetShown);
		b.act.findViewById(R.id.btnprop1_lv).performClick();
		assertEquals(15, b.c.sceneSprite.getStep());
		assertEquals(1, app().getPropCount(4));

		// With the stones broken, the win comes once the steps run out, so further lines only
		// spend steps.
		while (b.c.sceneSprite.getStep() > 0) {
			b.match(4);
		}
		b.until(() -> b.act.bTimeUp, 100);
		assertTrue(b.act.bPass);
		b.until(() -> shadowOf(b.act).peekNextStartedActivity() != null, 300);
		assertTrue(result(b).getBundleExtra("game").getBoolean("pass"));
	}

	@Test
	public void stoneHintOnLevel11HoldsTheClockUntilTappedAndStonesLeftLose() {
		// Level 11 shows the stone hint; while it is up, the game is paused.
		Board b = startLevel(11);
		play(b);
		b.until(() -> b.shown(R.id.imgv_introduce), 100);
		assertTrue(b.c.getPause());
		// The hint is marked used as soon as it shows.
		assertFalse(app().firstStoneIntroduceable(1));
		b.tap(0, 0);
		b.frame();
		assertFalse(b.shown(R.id.imgv_introduce));
		assertEquals(9000, Const.STATE_GAME);

		// Prop 2 freezes the clock and leaves one in stock; the clock stays fixed for 100 frames
		// and runs again once the freeze ends by itself.
		b.act.findViewById(R.id.btnprop2_lv).performClick();
		assertTrue(b.c.sceneSprite.getFreeze());
		assertEquals(1, app().getPropCount(1));
		int time = b.c.sceneSprite.getTime();
		b.frames(100);
		assertEquals(time, b.c.sceneSprite.getTime());
		b.until(() -> !b.c.sceneSprite.getFreeze(), 200);
		assertEquals(9000, Const.STATE_GAME);
		b.frames(10);
		assertTrue(b.c.sceneSprite.getTime() < time);

		b.checker();
		b.paint(4, 3, 4);
		b.paint(4, 4, 4);
		b.paint(3, 5, 4);
		// The line on row 4 clears that row's stones, but row 3 keeps its own, so the clock runs
		// out with stones left and the revive is offered.
		b.drag(3, 5, 4, 5);
		b.settle();
		for (int j = 3; j <= 5; j++) {
			assertNull(b.c.bgSprites[4][j]);
			assertNotNull(b.c.bgSprites[3][j]);
		}
		b.until(() -> b.shown(R.id.rl_fuhuolv), 6000);
		assertFalse(b.act.bPass);
	}

	@Test
	public void propsWorkAndSpendOneAndPauseHoldsTheGame() {
		Board b = startLevel(12);
		play(b);
		b.frames(60);
		b.act.findViewById(R.id.btnprop1_lv).performClick();
		assertEquals(63 * 1000 + 900, b.c.sceneSprite.getTime());
		assertEquals(1, app().getPropCount(0));
		b.frame();
		assertEquals("1", b.text(R.id.tvprop1no_lv));

		// After prop 3, at least one cell holds a kind other than the painted pattern, which shows
		// the board was rearranged.
		b.checker();
		b.paint(0, 0, 4);
		b.act.findViewById(R.id.btnprop3_lv).performClick();
		b.frame();
		assertEquals(1, app().getPropCount(2));
		boolean moved = false;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				moved |= b.at(i, j) != null && b.at(i, j).getiType() != (i == 0 && j == 0 ? 4 : i % 2 * 2 + j % 2);
			}
		}
		assertTrue(moved);
		b.settle();

		// the hammer takes plain gems only, and a refill may have left a skill there
		b.paint(2, 2, 4);
		Object gem = b.at(2, 2);
		b.act.findViewById(R.id.btnprop4_lv).performClick();
		assertTrue(b.shown(R.id.imgvselected));
		b.tap(2, 2);
		b.settle();
		assertFalse(b.shown(R.id.imgvselected));
		// The hammered gem is replaced by a new sprite.
		assertTrue(gem != b.at(2, 2));
		assertEquals(1, app().getPropCount(3));
		b.paint(2, 2, 4);
		b.act.findViewById(R.id.btnprop4_lv).performClick();
		b.tap(2, 2);
		b.settle();
		// The second hammer used the last one, so a third press opens the shop with the extra
		// "game" set to 1.
		b.act.findViewById(R.id.btnprop4_lv).performClick();
		Intent shop = shadowOf(b.act).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals(1, shop.getIntExtra("game", 0));
		b.controller.pause();
		b.act.onWindowFocusChanged(false);
		b.controller.resume();
		b.act.onWindowFocusChanged(true);
		// Leaving for the shop and coming back does not leave the game paused.
		assertFalse(b.c.getPause());

		// The pause panel stops the clock; the music button switches the flag and the button's
		// drawable both ways.
		b.act.findViewById(R.id.btnsetting).performClick();
		assertTrue(b.shown(R.id.rl_pauselv));
		int time = b.c.sceneSprite.getTime();
		b.frames(20);
		assertEquals(time, b.c.sceneSprite.getTime());
		b.act.findViewById(R.id.btnmusiclv).performClick();
		assertFalse(app().getMusicFlag());
		assertEquals(R.drawable.btn_pause_musicoff_selector,
				shadowOf(b.act.findViewById(R.id.btnmusiclv).getBackground()).getCreatedFromResId());
		b.act.findViewById(R.id.btnmusiclv).performClick();
		assertTrue(app().getMusicFlag());
		b.act.findViewById(R.id.btn_goon_lvpause).performClick();
		assertFalse(b.shown(R.id.rl_pauselv));
		b.frames(10);
		assertTrue(b.c.sceneSprite.getTime() < time);

		// The back key opens the pause panel and pauses play; its back button then finishes the
		// screen.
		b.act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(b.shown(R.id.rl_pauselv));
		assertTrue(b.c.getPause());
		b.act.findViewById(R.id.btn_back_lvpause).performClick();
		assertTrue(b.act.isFinishing());
	}

	@Test
	public void liftingTheFingerJustOffTheBoardSwapsNothing() {
		Board b = startLevel(1);
		play(b);
		b.paint(0, 3, 1);
		b.paint(3, 7, 1);
		b.touch(MotionEvent.ACTION_DOWN, b.x(3), b.y(0));
		// Each finger lifts one cell past the edge: above row 0, and right of column 7.
		b.touch(MotionEvent.ACTION_UP, b.x(3), b.y(-1));
		b.touch(MotionEvent.ACTION_DOWN, b.x(7), b.y(3));
		b.touch(MotionEvent.ACTION_UP, b.x(8), b.y(3));
		// The last pressed cell (3, 7) stays selected; as the asserts show, getCol gives i and
		// getRow gives j, and no exchange is started.
		assertEquals(3, b.c.selectedSprite.getCol());
		assertEquals(7, b.c.selectedSprite.getRow());
		assertFalse(b.c.selectedSprite.getbExchange());
		b.frames(5);
	}

	@Test
	public void aRefusedSwapDrawsEachGemOnceAsItSlidesBack() {
		Board b = startLevel(1);
		play(b);
		b.lineSetup(7, false);
		b.drag(0, 5, 0, 6);
		b.until(() -> b.c.selectedSprite.getExchangeFailed(), 20);
		b.frames(2);
		// gems drawn between cells 5 and 6 of the top row: the two sliding back home
		Bitmap[] gems = b.act.bmpSprites;
		// The left edge of cell 5 in the top row. Any gem whose left lies strictly inside that
		// cell's width is between home cells 5 and 6.
		final float from = b.x(5) - Const.iBgSpriteWidth / 2f;
		int[] between = new int[1];
		b.canvas = new Canvas() {
			@Override
			public void drawBitmap(Bitmap bmp, float left, float top, Paint paint) {
				for (Bitmap gem : gems) {
					between[0] += gem == bmp && left > from && left < from + Const.iBgSpriteWidth ? 1 : 0;
				}
			}
		};
		b.frame();
		b.canvas = null;
		// Exactly two draws there means each sliding gem is drawn once in the frame, not twice.
		assertEquals(2, between[0]);
		b.settle();
	}

	@Test
	public void aLineOfFourLeavesASkillThatClearsItsRowColumnAreaOrKind() {
		// Level 15 allows all five skill kinds, so each one can be made in turn on (7, 2).
		Board b = startLevel(15);
		play(b);
		for (int kind = 1; kind <= 5; kind++) {
			b.skill(kind);
			assertFalse(((Skill) b.at(7, 2)).isOccured());
			int[] count = new int[6];
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					count[b.at(i, j).isZuanShi() ? b.at(i, j).getiType() : 0] += b.at(i, j).isZuanShi() ? 1 : 0;
				}
			}
			// The most common gem kind left on the board, which the fifth skill is expected to
			// clear.
			int most = 0;
			for (int t = 1; t < 6; t++) {
				most = count[t] > count[most] ? t : most;
			}
			b.tap(7, 2);
			b.frame();
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					// Expected hits for each kind: 1 clears row 7, 2 clears column 2, 3 clears
					// both, 4 clears rows 6 and 7 in columns 1 to 3 (the board's bottom cuts that
					// area), and 5 clears every gem of the most common kind.
					boolean hit = kind == 1 ? i == 7 : kind == 2 ? j == 2 : kind == 3 ? i == 7 || j == 2
							: kind == 4 ? i >= 6 && j >= 1 && j <= 3 : b.at(i, j).isZuanShi() && b.at(i, j).getiType() == most;
					if (b.at(i, j).isZuanShi()) {
						assertEquals(kind + " " + i + "," + j, hit, ((ZuanShiSprite) b.at(i, j)).isReleasing());
					}
				}
			}
			b.settle();
			// Each skill kind is counted as used once.
			assertEquals(1, app().getSkillUsedNum(kind));
		}
	}

	@Test
	public void hintsShowTheNewPropTheIdleMoveAndTheFirstSkill() {
		app().unlockProp(1);
		app().unlockProp(2);
		// Props 1 and 2 are unlocked, so prop 2's lock is hidden, while prop 3 stays locked and
		// cannot be clicked.
		Board b = Board.start(1, 3);
		assertEquals(View.GONE, b.act.findViewById(R.id.imgvprop2lock).getVisibility());
		assertTrue(b.shown(R.id.imgvprop3lock));
		assertFalse(b.act.findViewById(R.id.btnprop3_lv).isClickable());
		waitTarget(b);
		b.act.findViewById(R.id.btn_target).performClick();
		RelativeLayout newProp = (RelativeLayout) b.act.findViewById(R.id.rl_newprop);
		assertTrue(newProp.isShown());
		// Trying the new prop uses it at once: the clock freezes and one prop 1 is left.
		newProp.getChildAt(1).performClick();
		assertFalse(newProp.isShown());
		assertTrue(b.c.sceneSprite.getFreeze());
		assertEquals(1, app().getPropCount(1));
		assertTrue(app().isPropIntroduced(1));
		b.until(() -> !b.c.sceneSprite.getFreeze(), 300);

		Bitmap helper = b.act.bmpHelper;
		int[] hints = new int[1];
		b.canvas = new Canvas() {
			@Override
			public void drawBitmap(Bitmap bmp, float left, float top, Paint paint) {
				// Counts draws of a bitmap the size of bmpHelper, which is how the idle-move hint
				// is seen.
				if (bmp.getWidth() == helper.getWidth() && bmp.getHeight() == helper.getHeight()) {
					hints[0]++;
				}
			}
		};
		b.settle();
		b.frames(5);
		// No hint in the first frames after the board settles; one appears only after waiting in
		// real time.
		assertEquals(0, hints[0]);
		b.play(() -> hints[0] > 0, 20000);
		b.canvas = null;

		b.lineSetup(7, true);
		b.drag(6, 2, 7, 2);
		b.until(() -> b.shown(R.id.imgv_introduce), 100);
		assertEquals(R.drawable.img_skillintroduce,
				shadowOf(((ImageView) b.act.findViewById(R.id.imgv_introduce)).getDrawable()).getCreatedFromResId());
		assertTrue(b.c.getPause());
		assertFalse(app().firstSkillIntroduceable());
		// A tap elsewhere leaves the first-skill hint up; only a tap on the skill at (7, 2) closes
		// it and runs the skill.
		b.tap(0, 7);
		assertTrue(b.c.getPause());
		b.tap(7, 2);
		b.frame();
		assertFalse(b.shown(R.id.imgv_introduce));
		assertFalse(b.c.getPause());
		b.settle();
		assertTrue(app().getSkillUsedNum(1) + app().getSkillUsedNum(2) >= 1);
	}

	@Test
	public void endlessModeAddsTimeForMatchesAndKeepsTheBestScore() {
		app().setScoreInEndless(50);
		ModeManager.getInstance().setMode(3);
		app().setCurMode(3);
		Board b = Board.start();
		b.until(() -> Const.STATE_GAME == 9000, 300);
		b.settle();
		assertFalse(b.shown(R.id.rl_targetintroduce));
		// The stored endless best of 50 is shown as the score to beat.
		assertEquals("50", b.text(R.id.tvneedscore_lv));
		b.frames(60);
		int time = b.c.sceneSprite.getTime();
		long start = SystemClock.uptimeMillis();
		b.match(7);
		// The clock without a bonus would read time minus the elapsed ms, so the match must have
		// added at least 800 ms on top.
		assertTrue(b.c.sceneSprite.getTime() - (time - (SystemClock.uptimeMillis() - start)) >= 800);

		b.act.findViewById(R.id.btnsetting).performClick();
		b.act.findViewById(R.id.btn_replay_lvpause).performClick();
		Intent replay = shadowOf(b.act).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), replay.getComponent().getClassName());
		// Replay in endless goes through guide page 8.
		assertEquals(8, replay.getIntExtra("guide", 0));
		// The new game screen is built before the old one is destroyed.
		ActivityController<GameViewActivity> next = Robolectric.buildActivity(GameViewActivity.class).setup();
		b.controller.destroy();
		Board again = new Board(next);
		again.until(() -> Const.STATE_GAME == 9000, 300);
		again.settle();
		// The replay starts from score 0.
		assertEquals(0, Level.getInstance().getScore());
		again.match(7);
		assertTrue(Level.getInstance().getScore() >= 60);
		again.until(() -> again.shown(R.id.rl_fuhuolv), 4000);
		again.play(() -> shadowOf(again.act).peekNextStartedActivity() != null, 30000);
		assertFalse(result(again).getBundleExtra("game").getBoolean("pass"));
		int score = Level.getInstance().getScore();
		// One line scores at least 60, more than the stored 50, so the final score becomes the new
		// best.
		assertEquals(score, app().getHighestScoreInEndless());

		MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The main menu shows the new best.
		assertEquals(String.valueOf(score), ((TextView) menu.findViewById(R.id.tv_encode_score)).getText().toString());
	}

	@Test
	public void anAchievementBannerDueAfterTheGameScreenLeftIsDropped() {
		// Both props start at 49 uses, so the next use of each earns an achievement.
		app().getSharedPreferences("egyptmystery", 0).edit().putInt("props_used_num0", 49)
				.putInt("props_used_num1", 49).commit();
		Board b = startLevel(12);
		play(b);
		b.frames(60);
		// the 50th use of each prop earns an achievement: two banners, the second 3 s later
		b.act.findViewById(R.id.btnprop1_lv).performClick();
		b.act.findViewById(R.id.btnprop2_lv).performClick();
		// The screen is paused before the second banner is due; the achievement state is still
		// saved.
		b.controller.pause();
		Board.idle(3000);
		assertEquals(1, app().getAchieveState(26));
	}
}
