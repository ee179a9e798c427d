/*
 * Checks the activation screen that locked level 4 of mode 1 opens. A failed payment, a cancelled
 * payment or backing out returns to the level map with the level still locked. A completed payment
 * activates the level and opens the game at level 4. Each test opens the screen from a map with
 * three levels passed and opens the pay dialog with the activate button. It then idles the main
 * looper so that posted results run before the asserts. levelFourOpens clicks level 4 on a fresh
 * map, which shows whether the lock state was kept.
 */
package cn.solrelin.bsxxl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.solrelin.android.pay.common.OnPayFinishListener;
import cn.solrelin.android.pay.mmbilling.EMMMPayDialog;

import com.callavex.game.gajxb.R;

@RunWith(RobolectricTestRunner.class)
public class AchievateActivityTest {

	@Before
	public void setUp() {
		// Uses LevelActivityTest's screen setup, so the map lays out as it does in those tests.
		LevelActivityTest.setScreen();
	}

	private static String startedClass(android.app.Activity activity) {
		// getNextStartedActivity removes the intent it returns, so a later call sees only a later
		// start.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/** Level 4 of mode 1, three levels passed: the activation screen it opens. */
	private static AchievateActivity openLevelFour() {
		LevelActivity map = LevelActivityTest.openMap(1, 3);
		LevelActivityTest.level(map, 4).performClick();
		Intent it = shadowOf(map).getNextStartedActivity();
		assertEquals(AchievateActivity.class.getName(), it.getComponent().getClassName());
		// The map marks the start as an activation with the extra "achievate" set to 1.
		assertEquals(1, it.getIntExtra("achievate", 0));
		return Robolectric.buildActivity(AchievateActivity.class, it).setup().get();
	}

	private static EMMMPayDialog pay(AchievateActivity activity) {
		activity.findViewById(R.id.btn_activate).performClick();
		EMMMPayDialog dialog = (EMMMPayDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static String levelFourOpens() {
		LevelActivity map = Robolectric.buildActivity(LevelActivity.class).setup().get();
		LevelActivityTest.level(map, 4).performClick();
		return startedClass(map);
	}

	@Test
	public void unpaidActivationReturnsToTheMapAndLevelFourStaysLocked() {
		AchievateActivity activity = openLevelFour();
		// Pressing the dialog's yes button with no completed payment ends in the failure path, as
		// the asserts below require.
		pay(activity).btnYes.performClick();
		// Runs the messages the dialog posted, including the toast and the return to the map.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(activity.getString(R.string.activate_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(LevelActivity.class.getName(), startedClass(activity));
		assertTrue(activity.isFinishing());
		assertFalse(LevelActivityTest.app().isLvActivate());
		// A fresh map still sends level 4 to activation, so the failed attempt left the lock
		// saved.
		assertEquals(AchievateActivity.class.getName(), levelFourOpens());
	}

	@Test
	public void paidActivationOpensLevelFour() throws Exception {
		AchievateActivity activity = openLevelFour();
		// The dialog keeps its listener private, so reflection fetches it and reports result 1,
		// which the asserts below show counts as a completed payment.
		Field f = EMMMPayDialog.class.getDeclaredField("listener");
		f.setAccessible(true);
		((OnPayFinishListener) f.get(pay(activity))).onPayFinish(1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(activity.getString(R.string.activate_succes), ShadowToast.getTextOfLatestToast());
		assertEquals(GameViewActivity.class.getName(), startedClass(activity));
		assertTrue(LevelActivityTest.app().isLvActivate());
		// The current level is set to 4 before the game opens, so the game starts on the activated
		// level.
		assertEquals(4, LevelActivityTest.app().getCurLv());
		assertEquals(GameViewActivity.class.getName(), levelFourOpens());
	}

	@Test
	public void cancelledPaymentAndBackReturnToTheMapUnactivated() {
		AchievateActivity activity = openLevelFour();
		EMMMPayDialog dialog = pay(activity);
		// The no button closes the dialog and takes the same failure path as an unpaid yes.
		dialog.btnNo.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(activity.getString(R.string.activate_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(LevelActivity.class.getName(), startedClass(activity));

		activity = openLevelFour();
		// Back from the activation screen also returns to the map and finishes the screen, with
		// nothing activated.
		activity.onBackPressed();
		assertEquals(LevelActivity.class.getName(), startedClass(activity));
		assertTrue(activity.isFinishing());
		assertFalse(LevelActivityTest.app().isLvActivate());
	}
}
