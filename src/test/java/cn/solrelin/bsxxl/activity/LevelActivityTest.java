/*
 * Checks the level map of both modes and provides shared helpers for the other activity tests.
 * openMap sets the mode in the ModeManager singleton and records passed levels in XiaoApp before
 * building LevelActivity, because the map reads that state when it is built. level finds a level's
 * button in the mode's map layout by its Integer tag, and art tells which drawable a view was
 * built from. The tests compare button art against progress, then click locked, next and first
 * levels to see which screen opens.
 */
package cn.solrelin.bsxxl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.Level;
import cn.solrelin.bsxxl.utils.ModeManager;
import cn.solrelin.bsxxl.utils.XiaoApp;

import com.callavex.game.gajxb.R;

@RunWith(RobolectricTestRunner.class)
public class LevelActivityTest {

	static XiaoApp app() {
		return (XiaoApp) RuntimeEnvironment.getApplication();
	}

	/** The screen values MainActivity sets at the start. */
	static void setScreen() {
		// Width, height and density come from Robolectric's display, since no MainActivity runs in
		// these tests.
		DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		Const.iScreenWidth = dm.widthPixels;
		Const.iScreenHeight = dm.heightPixels;
		Const.fDensity = dm.density;
	}

	/** Opens the map of a mode with that many levels passed, as ModeActivity does. */
	static LevelActivity openMap(int mode, int passed) {
		ModeManager.getInstance().setMode(mode);
		// One updatePassedLv call per level. With mode 1 and passed = 5, the map shows levels 1 to
		// 5 green and level 6 pink.
		for (int i = 0; i < passed; i++) {
			app().updatePassedLv(mode);
		}
		return Robolectric.buildActivity(LevelActivity.class).setup().get();
	}

	/** The button of level lv on top of the map (the last one added). */
	static Button level(LevelActivity activity, int lv) {
		// Mode 1 uses relativelayout; any other mode value uses relativelayout_xunbao.
		int id = ModeManager.getInstance().getMode() == 1 ? R.id.relativelayout : R.id.relativelayout_xunbao;
		ViewGroup map = (ViewGroup) activity.findViewById(id);
		Button found = null;
		for (int i = 0; i < map.getChildCount(); i++) {
			View v = map.getChildAt(i);
			// Integer.valueOf(lv).equals also copes with null or non-Integer tags. The loop keeps
			// the last match rather than stopping at the first, and returns null when nothing
			// matches.
			if (v instanceof Button && Integer.valueOf(lv).equals(v.getTag())) {
				found = (Button) v;
			}
		}
		return found;
	}

	static int art(View v) {
		// The shadow reports the drawable resource a view's background was created from, so the
		// test can compare it with R.drawable ids.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	static Intent next(LevelActivity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Before
	public void setUp() {
		setScreen();
	}

	@Test
	public void levelModeShowsProgressAndOpensGuideOrGame() {
		LevelActivity activity = openMap(1, 5);
		assertEquals(R.drawable.little_green, art(level(activity, 1)));
		assertEquals(R.drawable.big_green, art(level(activity, 5)));
		assertEquals(R.drawable.little_pink, art(level(activity, 6)));
		assertEquals(R.drawable.little_gray, art(level(activity, 7)));
		assertEquals(R.drawable.big_gray, art(level(activity, 50)));

		// With 5 passed, level 7 is locked: clicking starts nothing and the map stays open.
		level(activity, 7).performClick();
		assertNull(next(activity));
		assertFalse(activity.isFinishing());

		// The next playable level (6) starts the game, records 6 in both Level and XiaoApp, and
		// finishes the map.
		level(activity, 6).performClick();
		assertEquals(GameViewActivity.class.getName(), next(activity).getComponent().getClassName());
		assertEquals(6, Level.getInstance().getLv());
		assertEquals(6, app().getCurLv());
		assertTrue(activity.isFinishing());

		// A fresh map is built because the previous one is finishing. Level 1 in mode 1 opens
		// guide page 0 instead of the game.
		activity = Robolectric.buildActivity(LevelActivity.class).setup().get();
		level(activity, 1).performClick();
		Intent guide = next(activity);
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals(0, guide.getIntExtra("guide", -1));
	}

	@Test
	public void treasureModeShowsProgressAndOpensGuideOrGame() {
		// One passed level in treasure mode: level 1 green, level 2 pink, level 3 gray, level 30
		// big gray.
		LevelActivity activity = openMap(2, 1);
		assertEquals(R.drawable.little_green, art(level(activity, 1)));
		assertEquals(R.drawable.little_pink, art(level(activity, 2)));
		assertEquals(R.drawable.little_gray, art(level(activity, 3)));
		assertEquals(R.drawable.big_gray, art(level(activity, 30)));

		level(activity, 3).performClick();
		assertNull(next(activity));

		// Level 1 of mode 2 opens guide page 7, while level 2 below goes straight to the game.
		level(activity, 1).performClick();
		Intent guide = next(activity);
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals(7, guide.getIntExtra("guide", -1));

		activity = Robolectric.buildActivity(LevelActivity.class).setup().get();
		level(activity, 2).performClick();
		assertEquals(GameViewActivity.class.getName(), next(activity).getComponent().getClassName());
		assertEquals(2, app().getCurLv());
	}
}
