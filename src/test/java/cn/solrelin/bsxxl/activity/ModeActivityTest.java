/*
 * Tests the mode selection screen and its unlock panel. resetMode clears the ModeManager singleton
 * before each test so a mode chosen earlier does not leak in. Mode 1 opens the level map directly.
 * Modes 2 and 3 start locked, and their buttons show the unlock panel, which cancel or back
 * closes. Unlocking with too few coins sends the player to the shop, while with enough coins it
 * spends 500 and unlocks the mode. isModeUnlocked takes the mode number minus one, so btn_mode_2
 * is index 1 and btn_mode_3 is index 2.
 */
package cn.solrelin.bsxxl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.solrelin.bsxxl.utils.ModeManager;
import cn.solrelin.bsxxl.utils.XiaoApp;

import com.callavex.game.gajxb.R;

@RunWith(RobolectricTestRunner.class)
public class ModeActivityTest {

	private XiaoApp app() {
		return (XiaoApp) RuntimeEnvironment.getApplication();
	}

	private static Intent next(ActivityController<ModeActivity> controller) {
		return shadowOf(controller.get()).getNextStartedActivity();
	}

	@Before
	public void resetMode() {
		// destory is the singleton's reset call, used so getMode starts from its initial value.
		ModeManager.getInstance().destory();
	}

	@Test
	public void lockedModesOpenThePanelWhichCancelAndBackCloseAndFewCoinsSendToTheShop() {
		ActivityController<ModeActivity> controller = Robolectric.buildActivity(ModeActivity.class).setup();
		ModeActivity activity = controller.get();
		View panel = activity.findViewById(R.id.rlmodeunlick);

		// Mode 1 is open from the start: it launches LevelActivity and sets the mode to 1.
		activity.findViewById(R.id.btn_mode_1).performClick();
		assertEquals(LevelActivity.class.getName(), next(controller).getComponent().getClassName());
		assertEquals(1, ModeManager.getInstance().getMode());
		// Pause and resume return to the screen as it would be after the level map closes, before
		// the next click.
		controller.pause().resume();

		activity.findViewById(R.id.btn_mode_2).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertNull(next(controller));
		// Cancel hides the panel again.
		activity.findViewById(R.id.btn_modeunlock_cancle).performClick();
		assertEquals(View.GONE, panel.getVisibility());

		activity.findViewById(R.id.btn_mode_3).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		// A full back press, down and up, only closes the panel; the activity keeps running.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.btn_mode_2).performClick();
		// With the starting 100 coins, unlock opens the shop. Coins stay at 100, mode 2 stays
		// locked and its lock icon remains.
		activity.findViewById(R.id.btn_modeunlock_unlock).performClick();
		assertEquals(ShopActivity.class.getName(), next(controller).getComponent().getClassName());
		assertEquals(100, app().getTotalCoin());
		assertFalse(app().isModeUnlocked(1));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgvmode2lock).getVisibility());
	}

	@Test
	public void unlockSpendsFiveHundredCoinsAndTheUnlockedModesOpen() {
		// 900 added to the starting 100 gives 1000, enough for two unlocks: 1000 to 500 to 0.
		app().addToTotalCoin(900);
		ActivityController<ModeActivity> controller = Robolectric.buildActivity(ModeActivity.class).setup();
		ModeActivity activity = controller.get();
		View mode2 = activity.findViewById(R.id.btn_mode_2);
		// A locked mode 2 shows the pressed drawable; after unlocking it shows the normal
		// selector.
		assertEquals(R.drawable.btn_mode2_pressed, shadowOf(mode2.getBackground()).getCreatedFromResId());

		mode2.performClick();
		activity.findViewById(R.id.btn_modeunlock_unlock).performClick();
		assertEquals(500, app().getTotalCoin());
		assertTrue(app().isModeUnlocked(1));
		assertEquals(View.GONE, activity.findViewById(R.id.rlmodeunlick).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.imgvmode2lock).getVisibility());
		assertEquals(R.drawable.btn_mode2_selector, shadowOf(mode2.getBackground()).getCreatedFromResId());
		assertEquals(activity.getString(R.string.modeunlock_succes), ShadowToast.getTextOfLatestToast());
		// The unlock itself launches nothing; it only hides the panel and lock and shows the
		// success toast.
		assertNull(next(controller));

		// A second click on the now unlocked mode opens the level map with mode 2 set.
		mode2.performClick();
		assertEquals(LevelActivity.class.getName(), next(controller).getComponent().getClassName());
		assertEquals(2, ModeManager.getInstance().getMode());
		controller.pause().resume();

		activity.findViewById(R.id.btn_mode_3).performClick();
		activity.findViewById(R.id.btn_modeunlock_unlock).performClick();
		assertEquals(0, app().getTotalCoin());
		assertTrue(app().isModeUnlocked(2));
		assertEquals(View.GONE, activity.findViewById(R.id.imgvmode3lock).getVisibility());
		// Unlocked mode 3 opens guide page 8 instead of the map, and still records mode 3.
		activity.findViewById(R.id.btn_mode_3).performClick();
		Intent guide = next(controller);
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals(8, guide.getIntExtra("guide", -1));
		assertEquals(3, ModeManager.getInstance().getMode());
	}
}
