/*
 * Exercises the guide screen under Robolectric. open builds GuideActivity from an Intent whose
 * "guide" extra picks the page, and the tests then check three things: that page's text views, the
 * tile's burst animation cycle, and that a touch launches the game and closes the guide. setUp
 * fills the static screen values in Const before any activity is built. Pages 0, 4, 7 and 8 use
 * the animated layout (rlguideanim with the tvguide* views), and every other page uses the icon
 * layout (rlicon with the tvguide1* views).
 */
package cn.solrelin.bsxxl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.callavex.game.gajxb.R;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

	@Before
	public void setUp() {
		// Copies the display metrics into Const, so the guide sees the screen values MainActivity
		// would already have set.
		LevelActivityTest.setScreen();
	}

	private static GuideActivity open(int page) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class).putExtra("guide", page);
		// setup() drives the activity through create, start and resume, so views exist and
		// animations are started before any assertion.
		return Robolectric.buildActivity(GuideActivity.class, it).setup().get();
	}

	private static String text(GuideActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void everyPageShowsItsTitleAndText() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		String[] titles = res.getStringArray(R.array.guidetitle);
		String[] texts = res.getStringArray(R.array.guideintroduce);
		// The page number indexes guidetitle and guideintroduce directly, so both arrays need at
		// least nine entries. For example, page 3 is checked against rlicon and tvguide1title, and
		// page 7 against rlguideanim and tvguidetitle.
		for (int page = 0; page <= 8; page++) {
			GuideActivity activity = open(page);
			boolean anim = page == 0 || page == 4 || page == 7 || page == 8;
			assertEquals(View.VISIBLE, activity.findViewById(anim ? R.id.rlguideanim : R.id.rlicon).getVisibility());
			assertEquals(titles[page], text(activity, anim ? R.id.tvguidetitle : R.id.tvguide1title));
			// The title appears twice, in a text view and in its background copy, and both must
			// match the array entry.
			assertEquals(titles[page], text(activity, anim ? R.id.tvguidetitlebg : R.id.tvguide1titlebg));
			assertEquals(texts[page], text(activity, anim ? R.id.tvguidetxt : R.id.tvguide1txt));
			assertEquals(activity.getString(R.string.guideclick), text(activity, anim ? R.id.tvguideclick : R.id.tvguide1click));
			if (page == 8) {
				// Only on page 8 is the second tile hidden.
				assertEquals(View.GONE, activity.findViewById(R.id.imgvguide1wood2).getVisibility());
			}
		}
	}

	/** The host plays a swap through at once; its end starts the bursts, and the loop swaps again. */
	@Test
	public void swapAnimationRunsIntoBurstsAndStartsOver() {
		// Only pages 0, 4 and 7 are checked here, because page 8 hides this tile.
		for (int page : new int[] { 0, 4, 7 }) {
			GuideActivity activity = open(page);
			View tile = activity.findViewById(R.id.imgvguide1wood2);
			Drawable burst = tile.getBackground();
			assertTrue("page " + page, burst instanceof AnimationDrawable && ((AnimationDrawable) burst).isRunning());
			if (page == 4) {
				assertEquals(View.VISIBLE, activity.findViewById(R.id.imgvguidebg1).getVisibility());
				assertEquals(View.GONE, activity.findViewById(R.id.imgvguidebg2).getVisibility());
			}
			// Polls at most 60 steps of 50 ms, about 3 s of main-looper time, and stops as soon as
			// the tile's background is a different drawable object. An identity comparison is used
			// because each new cycle installs a new AnimationDrawable.
			for (int i = 0; i < 60 && tile.getBackground() == burst; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			}
			assertTrue("page " + page, tile.getBackground() != burst && tile.getBackground() instanceof AnimationDrawable);
		}
	}

	@Test
	public void aTouchStartsTheGameAndClosesTheGuide() {
		GuideActivity activity = open(0);
		long t = SystemClock.uptimeMillis();
		// A DOWN alone must start nothing.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Two UPs at 50 and 90 ms must together queue exactly one GameViewActivity start; the
		// following assertNull shows no second launch was queued.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 200, 300, 0));
		assertEquals(GameViewActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}
}
