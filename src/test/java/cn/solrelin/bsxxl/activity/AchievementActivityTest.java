/*
 * Checks the achievements list. Each of its 30 rows shows an icon and a button that match the
 * stored state (unreachable, reachable or collected). Collecting a reachable row adds its coins
 * once and marks it collected. The last achievement becomes reachable only once every other one
 * is. setUp fixes the screen metrics and rebuilds the ShowAchieve singleton for this test's
 * application. shown reads which drawable resource a row's view was built from, so states are
 * compared by resource name.
 */
package cn.solrelin.bsxxl.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.ShowAchieve;
import cn.solrelin.bsxxl.utils.XiaoApp;

import com.callavex.game.gajxb.R;

@RunWith(RobolectricTestRunner.class)
public class AchievementActivityTest {

	@Before
	public void setUp() {
		// The static screen metrics the views read: 480 x 800 px at density 1.5.
		Const.fDensity = 1.5f;
		Const.iScreenWidth = 480;
		Const.iScreenHeight = 800;
		// Nulling the singleton makes getInstance build a fresh one against this test's
		// application, not one left over from an earlier test.
		ReflectionHelpers.setStaticField(ShowAchieve.class, "instance", null);
		ShowAchieve.getInstance(app()).releaseAct();
	}

	private XiaoApp app() {
		return (XiaoApp) RuntimeEnvironment.getApplication();
	}

	private static ListView list() {
		return (ListView) Robolectric.buildActivity(AchievementActivity.class).setup().get().findViewById(R.id.lv_achieve);
	}

	private static View button(ListView list, int position) {
		// A null convertView makes the adapter build a new row, so each call shows the current
		// stored state.
		return list.getAdapter().getView(position, null, list).findViewById(R.id.btn_showachieve);
	}

	/** The drawable a row shows: its icon, or its button's background. */
	private static String shown(ListView list, int position, boolean icon) {
		View row = list.getAdapter().getView(position, null, list);
		// Robolectric's getCreatedFromResId gives the resource id a drawable was loaded from, and
		// that id is turned into its entry name below.
		int res = icon ? shadowOf(((ImageView) row.findViewById(R.id.img_showachieveicon)).getDrawable()).getCreatedFromResId()
				: shadowOf(row.findViewById(R.id.btn_showachieve).getBackground()).getCreatedFromResId();
		return list.getResources().getResourceEntryName(res);
	}

	@Test
	public void listShowsLockedReachableAndCollectedAndCollectingPaysOnce() {
		// Row 0 is reachable and row 1 collected; every other row keeps the unreachable state of a
		// new player.
		app().saveAchieveState(0, app().ACHIEVE_STATE_ABLE);
		app().saveAchieveState(1, app().ACHIEVE_STATE_GOT);
		ListView list = list();
		assertEquals(30, list.getAdapter().getCount());
		assertEquals("achieve_btn_selector", shown(list, 0, false));
		assertEquals("achieve_icon_able1", shown(list, 0, true));
		assertEquals("btn_achieve_alreadyget", shown(list, 1, false));
		assertEquals("achieve_icon_able2", shown(list, 1, true));
		assertEquals("btn_achieve_unable", shown(list, 2, false));
		assertEquals("achieve_icon_unable3", shown(list, 2, true));
		assertEquals("achieve_icon_unable30", shown(list, 29, true));
		View first = list.getAdapter().getView(0, null, list);
		assertEquals(list.getResources().getStringArray(R.array.achieveInfo)[0],
				((TextView) first.findViewById(R.id.tv_showachieve_introduce)).getText().toString());
		// Row 0 is worth 20 coins.
		assertEquals("20", ((TextView) first.findViewById(R.id.tv_showachieve_coin)).getText().toString());

		button(list, 0).performClick();
		// 120 after collecting 20 means the player started with 100 coins.
		assertEquals(120, app().getTotalCoin());
		assertEquals(app().ACHIEVE_STATE_GOT, app().getAchieveState(0));
		assertEquals("btn_achieve_alreadyget", shown(list, 0, false));
		View activity = list.getRootView();
		// The activity's coin counter shows the new total, not just the saved value.
		assertEquals("120", ((TextView) activity.findViewById(R.id.tv_coin_count)).getText().toString());

		// A second tap on the collected row 0, a tap on the collected row 1 and a tap on the
		// unreachable row 2 all leave the total at 120.
		button(list, 0).performClick();
		button(list, 1).performClick();
		button(list, 2).performClick();
		assertEquals(120, app().getTotalCoin());
		assertEquals(app().ACHIEVE_STATE_UNABLE, app().getAchieveState(2));
	}

	@Test
	public void lastAchievementWaitsUntilEveryOtherOneIncludingTheFourthPropIsReached() {
		// Rows 0 to 27 are reachable; row 28 is not yet reached, so row 29 must stay unreachable.
		for (int i = 0; i < 28; i++) {
			app().saveAchieveState(i, app().ACHIEVE_STATE_ABLE);
		}
		assertEquals(app().ACHIEVE_STATE_UNABLE, app().getAchieveState(29));

		for (int i = 0; i < 50; i++) {
			// Fifty uses of prop 3 reach achievement 28 through the app's own counting, not a
			// direct save.
			app().useProp(3);
		}
		assertEquals(app().ACHIEVE_STATE_ABLE, app().getAchieveState(28));
		ListView list = list();
		// Row 29 now shows as reachable although it was never saved directly, so reaching the rest
		// unlocked it.
		assertEquals("achieve_btn_selector", shown(list, 29, false));
		assertEquals("achieve_icon_able30", shown(list, 29, true));
	}
}
