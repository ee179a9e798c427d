package cn.solrelin.bsxxl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.solrelin.bsxxl.sprite.Skill;
import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.Level;
import cn.solrelin.bsxxl.utils.ModeManager;
import cn.solrelin.bsxxl.utils.XiaoApp;

import com.callavex.game.gajxb.R;

@RunWith(RobolectricTestRunner.class)
public class GameViewActivityTest {

	private XiaoApp app() {
		return (XiaoApp) RuntimeEnvironment.getApplication();
	}

	/** As LevelActivity does for a level of mode 1 (ModeActivity has set the mode). */
	private Board startLevel(int lv) {
		ModeManager.getInstance().setMode(1);
		app().setCurMode(1);
		Level.getInstance().setLv(lv);
		app().setCurLv(lv);
		return Board.start();
	}

	private boolean shown(Board b, int id) {
		return b.act.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String text(Board b, int id) {
		return ((android.widget.TextView) b.act.findViewById(id)).getText().toString();
	}

	private void waitTarget(Board b) {
		b.until(() -> shown(b, R.id.rl_targetintroduce), 300);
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
		app().setFirstSkillIntroduceUsed();
		app().updatePassedLv(1);
		Board b = startLevel(2);
		assertFalse(shown(b, R.id.rl_loading_lv));
		assertEquals("2", text(b, R.id.tvlevel_lv));
		assertEquals(100 * Const.fDensity * Const.iScreenHeight / 800, b.c.fStartPosY, 0.01f);
		waitTarget(b);
		assertEquals("400", text(b, R.id.tv_target1));
		play(b);
		assertFalse(shown(b, R.id.rl_targetintroduce));
		assertEquals(9000, Const.STATE_GAME);
		assertEquals("40", text(b, R.id.tvtime_lv));

		b.match(7);
		int score = Level.getInstance().getScore();
		assertTrue(score >= 60);
		assertEquals(String.valueOf(score), text(b, R.id.tvcurscore_lv));

		b.lineSetup(7, false);
		b.drag(0, 5, 0, 6);
		b.frames(3);
		assertTrue(b.c.selectedSprite.getbExchange());
		b.settle();
		assertEquals(1, b.at(0, 5).getiType());
		assertEquals(0, b.at(0, 6).getiType());
		assertEquals(score, Level.getInstance().getScore());

		b.lineSetup(7, true);
		b.drag(6, 2, 7, 2);
		b.settle();
		assertTrue(b.at(7, 2).isSkill());
		while (Level.getInstance().getScore() < 400) {
			b.match(4);
		}
		b.frames(5);
		assertNotNull(b.c.achieveSprite);
		assertTrue(b.at(7, 2).isSkill());

		b.until(() -> b.act.bTimeUp, 2500);
		assertTrue(b.act.bPass);
		b.until(() -> shown(b, R.id.rl_unlockprops), 300);
		assertEquals(1, app().getSkillUsedNum(1));
		assertTrue(app().isPropUnlocked(2));
		b.frames(20);
		assertTrue(shown(b, R.id.rl_unlockprops));
		b.tap(0, 0);
		b.until(() -> b.c.resultSprite != null, 100);
		b.until(() -> shadowOf(b.act).peekNextStartedActivity() != null, 300);
		assertTrue(result(b).getBundleExtra("game").getBoolean("pass"));
		assertEquals(2, app().getCurPassedLv(1));
	}

	@Test
	public void timeOutWithoutTheScoreOffersARevive() {
		Board b = startLevel(1);
		play(b);
		b.until(() -> shown(b, R.id.rl_fuhuolv), 2600);
		assertFalse(b.act.bPass);
		String count = text(b, R.id.tvfuhuotime);
		b.play(() -> !text(b, R.id.tvfuhuotime).equals(count), 3000);

		b.act.findViewById(R.id.btn_fuhuo).performClick();
		assertEquals(0, app().getTotalCoin());
		assertFalse(shown(b, R.id.rl_fuhuolv));
		assertEquals(40 * 1000 + 900, b.c.sceneSprite.getTime());
		b.match(7);
		assertTrue(Level.getInstance().getScore() >= 60);

		b.until(() -> shown(b, R.id.rl_fuhuolv), 2600);
		b.act.findViewById(R.id.btn_fuhuo).performClick();
		assertEquals(ShopActivity.class.getName(),
				shadowOf(b.act).getNextStartedActivity().getComponent().getClassName());
		b.controller.pause();
		b.act.onWindowFocusChanged(false);
		b.controller.resume();
		b.act.onWindowFocusChanged(true);
		long back = System.currentTimeMillis();
		b.play(() -> shadowOf(b.act).peekNextStartedActivity() != null, 10000);
		assertTrue(System.currentTimeMillis() - back >= 5000);
		assertFalse(result(b).getBundleExtra("game").getBoolean("pass"));
	}

	@Test
	public void stoneLevelIsWonWhenItsStonesAreBrokenBeforeTheStepsRunOut() {
		Board b = startLevel(22);
		assertEquals(81 * Const.fDensity * Const.iScreenHeight / 800, b.c.fStartPosY, 0.01f);
		waitTarget(b);
		assertEquals("15", text(b, R.id.tv_target_center));
		play(b);
		assertEquals(2, b.c.bgSprites[7][2].getiType());

		b.match(7);
		assertNull(b.c.bgSprites[7][0]);
		assertNull(b.c.bgSprites[7][1]);
		assertEquals(1, b.c.bgSprites[7][2].getiType());
		assertEquals(14, b.c.sceneSprite.getStep());
		assertEquals("14", text(b, R.id.tvtime_lv));
		assertNull(b.c.achieveSprite);

		b.checker();
		b.paint(5, 2, 4);
		b.paint(6, 2, 4);
		b.paint(7, 3, 4);
		b.drag(7, 3, 7, 2);
		b.settle();
		assertNull(b.c.bgSprites[7][2]);
		assertNotNull(b.c.achieveSprite);

		while (b.c.sceneSprite.getStep() > 0) {
			b.match(4);
		}
		b.until(() -> b.act.bTimeUp, 100);
		assertTrue(b.act.bPass);
		b.until(() -> shadowOf(b.act).peekNextStartedActivity() != null, 300);
		assertTrue(result(b).getBundleExtra("game").getBoolean("pass"));
	}
}
