/*
 * Drives the help pages the way a user does. open reaches HelpActivity through the main menu's
 * guide button, so it receives the Intent MainActivity really builds. swipe feeds a drag to the
 * decor view, then draws and idles frames until the snap settles, and indicator reports which of
 * the three page tags carries the current-page drawable. The single test checks page geometry, the
 * scroll offset, the indicator after each swipe, and achievement 0 in XiaoApp across several
 * turns.
 */
package cn.solrelin.bsxxl.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.XiaoApp;

import com.callavex.game.gajxb.R;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	private HelpActivity open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_guide).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
	}

	/** A quick horizontal swipe across the middle of the screen, then the snap animation, drawn frame by frame. */
	private static void swipe(HelpActivity help, float fromX, float toX) {
		View decor = help.getWindow().getDecorView();
		// Every swipe runs along the vertical middle of the decor view.
		float y = decor.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		// Five MOVE events 10 ms apart, each covering a fifth of the distance. For width 480, a
		// forward swipe goes from 384 to 96 in steps of -57.6 px.
		for (int i = 1; i <= 5; i++) {
			decor.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 5, y, 0));
		}
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
		// Each frame draws the decor, which lets the view advance its scroll animation, then idles
		// the main looper 16 ms; 60 frames give about 0.96 s for the snap to finish.
		for (int i = 0; i < 60; i++) {
			decor.draw(new Canvas());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	/** Number (1-3) of the indicator that shows the current-page image. */
	private static int indicator(HelpActivity help) {
		int[] tags = { R.id.img_help_page_tag1, R.id.img_help_page_tag2, R.id.img_help_page_tag3 };
		int on = 0;
		for (int i = 0; i < tags.length; i++) {
			// getCreatedFromResId gives the resource id the tag's background was inflated from.
			int res = shadowOf(help.findViewById(tags[i]).getBackground()).getCreatedFromResId();
			if (res == R.drawable.help_page2) {
				assertEquals(0, on);
				on = i + 1;
			} else {
				assertEquals(R.drawable.help_page1, res);
			}
		}
		// Returns 0 when no tag is highlighted, which every caller's assertion rejects.
		return on;
	}

	@Test
	public void swipesTurnThePagesTheIndicatorFollowsAndTheFirstTurnMarksAchievement0Once() {
		XiaoApp app = (XiaoApp) RuntimeEnvironment.getApplication();
		HelpActivity help = open();
		ViewGroup pages = (ViewGroup) help.findViewById(R.id.rlhp1).getParent();
		int width = pages.getWidth();
		assertEquals(3, pages.getChildCount());
		// Pages keep HelpActivity's size: 742/800 of the screen below a 30/800 gap.
		View page1 = help.findViewById(R.id.rlhp1);
		// With a screen height of 800, page 1 must start at y = 30 and be 742 px tall.
		assertEquals((int) (Const.iScreenHeight * 30 / 800.0f), page1.getTop());
		assertEquals((int) (Const.iScreenHeight * 742 / 800.0f), page1.getHeight());
		assertEquals(1, indicator(help));
		assertEquals(0, app.getAchieveState(0));

		// Dragging from 80% to 20% of the width turns forward one page, leaving scrollX at exactly
		// one page width.
		swipe(help, width * 0.8f, width * 0.2f);
		assertEquals(2, indicator(help));
		assertEquals(width, pages.getScrollX());
		assertEquals(app.ACHIEVE_STATE_ABLE, app.getAchieveState(0));

		// The reward is taken; later page turns leave the achievement alone.
		app.saveAchieveState(0, app.ACHIEVE_STATE_GOT);
		// Two more forward swipes: the first reaches page 3, and the second, on the last page,
		// must leave it there.
		swipe(help, width * 0.8f, width * 0.2f);
		assertEquals(3, indicator(help));
		swipe(help, width * 0.8f, width * 0.2f);
		assertEquals(3, indicator(help));
		// A reverse drag returns to page 2 and scrollX to one width, while achievement 0 keeps the
		// saved GOT state.
		swipe(help, width * 0.2f, width * 0.8f);
		assertEquals(2, indicator(help));
		assertEquals(width, pages.getScrollX());
		assertEquals(app.ACHIEVE_STATE_GOT, app.getAchieveState(0));
	}
}
