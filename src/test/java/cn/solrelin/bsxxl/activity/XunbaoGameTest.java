package cn.solrelin.bsxxl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.solrelin.bsxxl.canvas.GameViewCanvas;
import cn.solrelin.bsxxl.sprite.BaoShiSprite;
import cn.solrelin.bsxxl.sprite.Sprite;
import cn.solrelin.bsxxl.sprite.ZuanShiSprite;
import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.Level;
import cn.solrelin.bsxxl.utils.XiaoApp;

import com.callavex.game.gajxb.R;

/** The game screen in treasure-hunt mode (2): gameview_xunbao on a 7x7 board. */
@RunWith(RobolectricTestRunner.class)
public class XunbaoGameTest {
	/**
	 * Once the level is decided the game fires every skill left on the board, and those its
	 * cascades make, until none is left; only then does it pause and show the result or the revive
	 * panel. Refills are random, so that can take many rounds (seen: over 900 frames).
	 */
	private static final int END_FRAMES = 6000;

	/** Moves played so far (playMove). */
	private int turn;

	@After
	public void closeGames() {
		Board.closeAll();
	}

	private XiaoApp app() {
		return (XiaoApp) RuntimeEnvironment.getApplication();
	}

	private Board startLevel(int lv) {
		return Board.start(2, lv);
	}

	private void play(Board b) {
		b.until(() -> b.shown(R.id.rl_targetintroduce_xunbao), 300);
		b.act.findViewById(R.id.btn_target_xunbao).performClick();
		b.settle();
	}

	/** Fragments on the board, lowest first. */
	private List<int[]> fragments(Board b) {
		List<int[]> list = new ArrayList<int[]>();
		for (int i = 6; i >= 0; i--) {
			for (int j = 0; j < 7; j++) {
				if (b.at(i, j) != null && b.at(i, j).isBaoShi()) {
					list.add(new int[] { i, j, ((BaoShiSprite) b.at(i, j)).getiId() });
				}
			}
		}
		return list;
	}

	private List<Integer> ids(Board b) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int[] f : fragments(b)) {
			ids.add(f[2]);
		}
		return ids;
	}

	/** As Board.settle, but only until the level is decided: the board then plays out the end. */
	private void settle(Board b) {
		b.until(() -> b.act.bTimeUp || b.still(), 600);
		b.frame();
		b.until(() -> b.act.bTimeUp || b.still(), 600);
	}

	/** Clears the cell under the lowest fragment: the hammer takes a gem, a tap fires a skill. */
	private void clearBelowLowest(Board b) {
		int[] f = fragments(b).get(0);
		if (!b.at(f[0] + 1, f[1]).isSkill() && !b.c.bHit) {
			b.act.findViewById(R.id.btnprop4_xunbao).performClick();
		}
		b.tap(f[0] + 1, f[1]);
		settle(b);
		// a fragment that came to rest on the bottom row leaves it on the next frame
		for (int n = 0; n < 10 && !fragments(b).isEmpty() && fragments(b).get(0)[0] == 6; n++) {
			b.frame();
			settle(b);
		}
		assertTrue(fragments(b).isEmpty() || fragments(b).get(0)[0] < 6);
	}

	/** The slot of fragment id shows that fragment (the slots come first in rlgroove, in order). */
	private boolean inGroove(Board b, int id) {
		ViewGroup grooves = b.act.findViewById(R.id.rlgroove_xunbao);
		RelativeLayout.LayoutParams slot = (RelativeLayout.LayoutParams) grooves.getChildAt(id - 1).getLayoutParams();
		int fragment = b.act.getResources().getIdentifier(String.format("fragment%02d", id), "drawable",
				b.act.getPackageName());
		for (int k = grooves.getChildCount() - 1; k >= 0; k--) {
			View v = grooves.getChildAt(k);
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
			if (v.getAnimation() == null && p.leftMargin == slot.leftMargin && p.topMargin == slot.topMargin
					&& shadowOf(v.getBackground()).getCreatedFromResId() == fragment) {
				return true;
			}
		}
		return false;
	}

	private static boolean movable(GameViewCanvas c, int i, int j) {
		return c.iTargets[i][j] == 2 && c.sprites[i][j].isZuanShi() && !((ZuanShiSprite) c.sprites[i][j]).isFixed();
	}

	/**
	 * Plays a swap that the game's own rule accepts, as a player would, starting the search at
	 * another column each turn so that every column clears now and then (a new fragment comes in at
	 * the top of one). With no swap, taps a skill: the game refreshes only a board with neither.
	 * False when there is neither.
	 */
	private boolean playMove(Board b) {
		GameViewCanvas c = b.c;
		turn++;
		for (int k = 0; k < 7; k++) {
			int j = (k + turn) % 7;
			for (int i = 0; i < 7; i++) {
				for (int d = 0; d < 2; d++) {
					int i2 = i + d, j2 = j + 1 - d;
					if (i2 < 7 && j2 < 7 && movable(c, i, j) && movable(c, i2, j2)) {
						Sprite s = c.sprites[i][j];
						c.sprites[i][j] = c.sprites[i2][j2];
						c.sprites[i2][j2] = s;
						boolean lines = c.isExchangeSucces(i, j) || c.isExchangeSucces(i2, j2);
						c.sprites[i2][j2] = c.sprites[i][j];
						c.sprites[i][j] = s;
						if (lines) {
							b.drag(i, j, i2, j2);
							b.settle();
							return true;
						}
					}
				}
			}
		}
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 7; j++) {
				if (c.iTargets[i][j] == 2 && c.sprites[i][j].isSkill()) {
					b.tap(i, j);
					b.settle();
					return true;
				}
			}
		}
		return false;
	}

	private Intent result(Board b) {
		Intent next = shadowOf(b.act).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getBundleExtra("game").getInt("mode"));
		return next;
	}

	@Test
	public void fragmentsStartOnTopFallAsGemsBelowClearFlyIntoTheirGroovesAndMoreComeWithScore() {
		app().addProp(3, 20);
		Board b = startLevel(28);
		b.until(() -> b.shown(R.id.rl_targetintroduce_xunbao), 300);
		ViewGroup grooves = b.act.findViewById(R.id.rlgroove_xunbao);
		assertEquals(14, grooves.getChildCount());
		for (int k = 0; k < 14; k++) {
			View slot = grooves.getChildAt(k);
			assertEquals(R.drawable.groove, shadowOf(slot.getBackground()).getCreatedFromResId());
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) slot.getLayoutParams();
			assertEquals(32, p.width);
			assertTrue(p.leftMargin >= 160 && p.leftMargin + 32 <= 480);
			assertTrue(p.topMargin >= Const.iScreenHeight - 200 && p.topMargin + 32 <= Const.iScreenHeight);
		}
		List<int[]> first = fragments(b);
		assertEquals(6, first.size());
		for (int[] f : first) {
			assertTrue(f[0] <= 2);
		}
		play(b);

		int score = Level.getInstance().getScore();
		int[] f = fragments(b).get(0);
		Sprite fragment = b.at(f[0], f[1]);
		clearBelowLowest(b);
		int row = -1;
		for (int i = 0; i < 7; i++) {
			row = b.at(i, f[1]) == fragment ? i : row;
		}
		// fallen, or (cascades below it) already out through the bottom
		assertTrue(row > f[0] || row == -1);
		for (int n = 0; n < 12 && fragments(b).size() == 6; n++) {
			clearBelowLowest(b);
		}
		List<Integer> ids = ids(b);
		int collected = 0;
		for (int[] g : first) {
			collected = ids.contains(g[2]) ? collected : g[2];
		}
		final int id = collected;
		assertTrue(id > 0);
		b.until(() -> inGroove(b, id), 100);
		assertFalse(b.c.isCollectedAllBaoShi());

		for (int n = 0; n < 150 && ids.containsAll(ids(b)); n++) {
			if (!playMove(b)) {
				b.frames(5);
			}
		}
		assertFalse(ids.containsAll(ids(b)));
		assertTrue(Level.getInstance().getScore() - score >= 500);
	}

	@Test
	public void collectingEveryFragmentWinsAtOnceAndPassesTheLevel() {
		app().addProp(3, 40);
		Board b = startLevel(1);
		play(b);
		assertEquals(4, fragments(b).size());
		for (int n = 0; n < 40 && !fragments(b).isEmpty(); n++) {
			clearBelowLowest(b);
		}
		assertTrue(fragments(b).isEmpty());
		b.until(() -> b.c.isCollectedAllBaoShi(), 100);
		b.until(() -> b.act.bPass, 600);
		assertTrue(b.c.sceneSprite.getTime() > 0);
		b.until(() -> shadowOf(b.act).peekNextStartedActivity() != null, END_FRAMES);
		assertTrue(result(b).getBundleExtra("game").getBoolean("pass"));
		assertEquals(1, app().getCurPassedLv(2));
	}

	@Test
	public void timeRunningOutWithFragmentsMissingOffersReviveThenLoses() {
		Board b = startLevel(5);
		play(b);
		for (int n = 0; n < 150 && b.c.sceneSprite.getTime() > 0; n++) {
			Board.idle(1000);
		}
		assertEquals(0, b.c.sceneSprite.getTime());
		b.until(() -> b.shown(R.id.rl_fuhuoxunbao), END_FRAMES);
		assertFalse(b.c.isCollectedAllBaoShi());
		assertFalse(b.act.bPass);
		b.play(() -> shadowOf(b.act).peekNextStartedActivity() != null, 30000);
		assertFalse(b.shown(R.id.rl_fuhuoxunbao));
		assertFalse(result(b).getBundleExtra("game").getBoolean("pass"));
		assertEquals(0, app().getCurPassedLv(2));
	}

	@Test
	public void pausePropsAndTargetPanelWorkInTheTreasureLayout() {
		Board b = startLevel(2);
		b.until(() -> b.shown(R.id.rl_targetintroduce_xunbao), 300);
		assertEquals("2", b.text(R.id.tv_target_lv_xunbao));
		assertEquals("4", b.text(R.id.tv_target1_xunbao));
		assertEquals("120S", b.text(R.id.tv_target2_xunbao));
		assertEquals("2", b.text(R.id.tvlv_xunbao));
		assertEquals(String.valueOf(app().getTotalCoin()), b.text(R.id.tvcoin_xunbao));
		assertTrue(b.c.getPause());
		play(b);
		// a board left with no move has a free refresh pending, which the prop would not replace
		b.until(() -> !b.c.getRefresh(), 100);
		assertFalse(b.shown(R.id.rl_targetintroduce_xunbao));
		int time = b.c.sceneSprite.getTime();
		Board.idle(2000);
		assertTrue(b.c.sceneSprite.getTime() < time - 1000);

		b.act.findViewById(R.id.btnsetting_xunbao).performClick();
		assertTrue(b.shown(R.id.rl_pausexunbao));
		time = b.c.sceneSprite.getTime();
		Board.idle(1000);
		assertEquals(time, b.c.sceneSprite.getTime());
		b.act.findViewById(R.id.btnprop3_xunbao).performClick();
		assertEquals(2, app().getPropCount(2));
		b.act.findViewById(R.id.btn_goon_xunbaopause).performClick();
		assertFalse(b.shown(R.id.rl_pausexunbao));
		assertFalse(b.c.getPause());

		b.act.findViewById(R.id.btnprop1_xunbao).performClick();
		assertEquals(Level.getInstance().getTotalTime() * 1000 + 900, b.c.sceneSprite.getTime());
		b.act.findViewById(R.id.btnprop2_xunbao).performClick();
		assertTrue(b.c.sceneSprite.getFreeze());
		b.act.findViewById(R.id.btnprop3_xunbao).performClick();
		assertTrue(b.c.getRefresh());
		b.frames(3);
		assertEquals("1", b.text(R.id.tvprop1no_xunbao));
		assertEquals("1", b.text(R.id.tvprop2noxunbaoback));
		assertEquals("1", b.text(R.id.tvprop3no_xunbao));
		b.act.findViewById(R.id.btnprop4_xunbao).performClick();
		assertTrue(b.shown(R.id.imgvselected_xunbao));
		b.act.findViewById(R.id.btnprop4_xunbao).performClick();
		assertFalse(b.shown(R.id.imgvselected_xunbao));
		assertEquals(R.drawable.propicon4,
				shadowOf(b.act.findViewById(R.id.btnprop4_xunbao).getBackground()).getCreatedFromResId());

		b.act.findViewById(R.id.btnsetting_xunbao).performClick();
		b.act.findViewById(R.id.btn_replay_xunbaopause).performClick();
		assertEquals(TempActivity.class.getName(),
				shadowOf(b.act).getNextStartedActivity().getComponent().getClassName());
		assertTrue(b.act.isFinishing());
	}

	@Test
	public void everyStartingFragmentGetsACellOfItsOwn() {
		for (int run = 0; run < 3; run++) {
			Board b = startLevel(28);
			b.until(() -> b.shown(R.id.rl_targetintroduce_xunbao), 300);
			assertEquals(6, fragments(b).size());
			b.controller.pause().stop().destroy();
		}
	}
}
