/*
 * Covers the main menu. Each test builds MainActivity with setup() and checks its views, dialogs,
 * toasts and started activities. State is read back through XiaoApp: best endless score, music
 * flag, gift flag and coin total. idle runs queued main-looper work, so dialog dismissals and
 * results posted after a click have happened before the assertions.
 */
package cn.solrelin.bsxxl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.solrelin.android.pay.mmbilling.EMMMPayDialog;
import cn.solrelin.bsxxl.utils.XiaoApp;

import com.callavex.game.gajxb.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private XiaoApp app() {
		return (XiaoApp) RuntimeEnvironment.getApplication();
	}

	private ActivityController<MainActivity> start() {
		// setup() runs create through resume, so start() returns a controller whose activity is
		// already showing.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsMenuBestScoreAndRunningAnimations() {
		// The score is stored before the activity is built so it is there when the score views are
		// filled.
		app().setScoreInEndless(1234);
		MainActivity activity = start().get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlencode).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.rlremainder).getVisibility());
		// The score and its background copy must show the same text.
		assertEquals("1234", ((TextView) activity.findViewById(R.id.tv_encode_score)).getText().toString());
		assertEquals("1234", ((TextView) activity.findViewById(R.id.tv_encode_scoreback)).getText().toString());
		// All three menu animations must already be running once setup finishes.
		for (int id : new int[] { R.id.imgv_main_circle, R.id.imgv_fire_left, R.id.imgv_fire_right }) {
			assertTrue(((AnimationDrawable) ((ImageView) activity.findViewById(id)).getBackground()).isRunning());
		}
	}

	@Test
	public void musicButtonTogglesAndTheChoiceIsKeptAfterResume() {
		ActivityController<MainActivity> controller = start();
		View music = controller.get().findViewById(R.id.btn_music);

		// The first click turns music off.
		music.performClick();
		assertFalse(app().getMusicFlag());
		// A pause and resume must restore the off background from the stored flag, which shows the
		// choice survives the resume.
		controller.pause().resume();
		assertEquals(R.drawable.btn_music_off_selector, shadowOf(music.getBackground()).getCreatedFromResId());

		// A second click turns music on again, and the background changes at once without a
		// resume.
		music.performClick();
		assertTrue(app().getMusicFlag());
		assertEquals(R.drawable.btn_music_on_selector, shadowOf(music.getBackground()).getCreatedFromResId());
	}

	@Test
	public void aboutOpensAndItsCloseButtonClosesIt() {
		MainActivity activity = start().get();
		activity.findViewById(R.id.btn_about).performClick();
		// getLatestDialog returns the most recently shown dialog, which is the about dialog just
		// opened.
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());

		about.findViewById(R.id.btn_dlg_close).performClick();
		assertFalse(about.isShowing());
	}

	@Test
	public void exitAndBackAskFirstAndCancelKeepsTheGame() {
		MainActivity activity = start().get();
		activity.findViewById(R.id.btn_exit).performClick();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		// Cancel, then idle so the dismissal is processed before isShowing is checked.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(exit.isShowing());

		// A whole back press, down and up, only asks.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog back = ShadowAlertDialog.getLatestAlertDialog();
		// The back press must build a new dialog, not reopen the exit one.
		assertTrue(back != exit && back.isShowing());
		assertFalse(activity.isFinishing());
		back.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void giftPaymentFailsThroughTheBillingStandIn() {
		MainActivity activity = start().get();
		// The coin total is recorded first so the test can prove the failed payment added nothing.
		int coins = app().getTotalCoin();
		activity.findViewById(R.id.btn_gift).performClick();
		// The cast requires the gift button to show the billing dialog class, whose message starts
		// with the gift text.
		EMMMPayDialog pay = (EMMMPayDialog) ShadowDialog.getLatestDialog();
		assertTrue(pay.tvMessage.getText().toString().startsWith("新手礼包"));

		// Confirming runs the payment; idle lets its failure toast be posted.
		pay.btnYes.performClick();
		idle();
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		// After the failure the gift button stays, the gift is still pending and coins are
		// unchanged.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_gift).getVisibility());
		assertTrue(app().isGift());
		assertEquals(coins, app().getTotalCoin());
	}

	@Test
	public void menuButtonsOpenTheirScreens() {
		ActivityController<MainActivity> controller = start();
		// Buttons and screens pair by index: play, guide, achieve and shop open ModeActivity,
		// HelpActivity, AchievementActivity and ShopActivity.
		int[] buttons = { R.id.btn_play, R.id.btn_guide, R.id.btn_achieve, R.id.btn_shop };
		Class<?>[] screens = { ModeActivity.class, HelpActivity.class, AchievementActivity.class, ShopActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			controller.get().findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(),
					shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
			// Pausing and resuming between clicks reopens the once-per-resume launch gate, so each
			// button gets its own launch.
			controller.pause().resume();
		}
	}
}
