/*
 * Robolectric tests of ShopActivity's two tabs. With no extra, the coin list shows its seven
 * packs, each sold through the billing dialog. With the extra "game" set to 1, the prop list shows
 * instead, selling unlocked props for coins. The rows are rebuilt through the adapter so that they
 * show state bound after each purchase.
 */
package cn.solrelin.bsxxl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import cn.solrelin.android.pay.mmbilling.EMMMPayDialog;
import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.ShowAchieve;
import cn.solrelin.bsxxl.utils.XiaoApp;

import com.callavex.game.gajxb.R;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

	@Before
	public void setUp() {
		Const.fDensity = 1.5f;
		Const.iScreenWidth = 480;
		Const.iScreenHeight = 800;
		ReflectionHelpers.setStaticField(ShowAchieve.class, "instance", null);
		// Starts from a fresh achievement singleton, and has it release its activity before the
		// shop is built.
		ShowAchieve.getInstance(app()).releaseAct();
	}

	private XiaoApp app() {
		return (XiaoApp) RuntimeEnvironment.getApplication();
	}

	private static void idle(long ms) {
		// Unlike the result screen's tests, one idle call is enough here, since only posted
		// messages such as the dialog dismissal need to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The list's own row for a position, as the adapter binds it. */
	private static View row(ListView list, int position) {
		// A null convertView makes the adapter inflate and bind a new row, so it reflects current
		// counts and locks.
		return list.getAdapter().getView(position, null, list);
	}

	private static int background(View view) {
		// Gives the drawable resource the background came from, which tells a locked button from a
		// buyable one.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void everyCoinPackGoesThroughBillingWhichAnswersUnpaidAndAddsNothing() {
		ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
		ListView coins = (ListView) shop.findViewById(R.id.lv_coin);
		assertEquals(View.VISIBLE, coins.getVisibility());
		assertEquals(View.GONE, shop.findViewById(R.id.lv_prop).getVisibility());
		assertEquals(7, coins.getAdapter().getCount());
		String[] items = shop.getResources().getStringArray(R.array.daoju);

		for (int i = 0; i < 7; i++) {
			row(coins, i).findViewById(R.id.btn_buy_coin).performClick();
			EMMMPayDialog pay = (EMMMPayDialog) ShadowDialog.getLatestDialog();
			assertTrue(pay.isShowing());
			// Row i's dialog names entry i+1 of the daoju array.
			assertTrue(pay.tvMessage.getText().toString().startsWith(items[i + 1]));
			// The pay button dismisses the dialog and reports unpaid, so nothing is credited.
			pay.btnYes.performClick();
			idle(100);
			assertFalse(pay.isShowing());
		}
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		// After seven failed purchases, the coins, the buy count, the prop count, the achievement
		// and the coin label are all unchanged.
		assertEquals(100, app().getTotalCoin());
		assertEquals(0, app().getBuyCoinNum());
		assertEquals(2, app().getPropCount(1));
		assertEquals(app().ACHIEVE_STATE_UNABLE, app().getAchieveState(2));
		assertEquals("100", ((TextView) shop.findViewById(R.id.tv_coin)).getText().toString().trim());
	}

	@Test
	public void propTabSellsOnlyUnlockedPropsForTheirPriceWhileCoinsLast() throws InterruptedException {
		app().unlockProp(1);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class).putExtra("game", 1);
		ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, intent).setup().get();
		ListView props = (ListView) shop.findViewById(R.id.lv_prop);
		assertEquals(View.VISIBLE, props.getVisibility());
		assertEquals(View.GONE, shop.findViewById(R.id.lv_coin).getVisibility());

		View locked = row(props, 4).findViewById(R.id.btn_buy_prop);
		assertEquals(R.drawable.btn_buy_prop2, background(locked));
		// performClick returns false when no click listener ran, so the locked button does nothing
		// and prop 4 stays at 2.
		assertFalse(locked.performClick());
		assertEquals(2, app().getPropCount(4));

		View first = row(props, 0);
		assertEquals(R.drawable.btn_buyprop_selector, background(first.findViewById(R.id.btn_buy_prop)));
		assertEquals("100", ((TextView) first.findViewById(R.id.tv_prop_price)).getText().toString());
		first.findViewById(R.id.btn_buy_prop).performClick();
		// The 100-coin price uses the whole starting total of 100, leaving 0 coins and raising
		// prop 0 from 2 to 3.
		assertEquals(0, app().getTotalCoin());
		assertEquals(3, app().getPropCount(0));
		assertEquals(shop.getString(R.string.shop_buy_succes), ShadowToast.getTextOfLatestToast());
		assertEquals("0", ((TextView) shop.findViewById(R.id.tv_coin)).getText().toString().trim());
		assertEquals("3", ((TextView) row(props, 0).findViewById(R.id.tvshoppropnum)).getText().toString());

		// The shop shows at most one toast a second, by the wall clock.
		Thread.sleep(1100);
		first.findViewById(R.id.btn_buy_prop).performClick();
		// With 0 coins the second purchase fails, and the coins and count are unchanged.
		assertEquals(shop.getString(R.string.shop_buy_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(0, app().getTotalCoin());
		assertEquals(3, app().getPropCount(0));

		app().UnlockMode(1);
		// Unlocking mode 1 makes row 4 buyable, as a freshly bound row shows.
		assertEquals(R.drawable.btn_buyprop_selector, background(row(props, 4).findViewById(R.id.btn_buy_prop)));
	}
}
