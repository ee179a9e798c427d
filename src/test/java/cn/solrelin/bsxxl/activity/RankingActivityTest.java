/*
 * Tests name entry on the main menu and the ranking screen it opens. submit types a name, clicks
 * submit and builds RankingActivity from the Intent that was started. loadedUrl waits for the page
 * URL that the submit work hands to the WebView from another thread. With RankingServer running on
 * the port named in the rankingget URL, achievement 1 becomes ABLE and the page lists the player;
 * without the server the page is still requested and the achievement stays UNABLE.
 */
package cn.solrelin.bsxxl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.solrelin.bsxxl.utils.ShowAchieve;
import cn.solrelin.bsxxl.utils.XiaoApp;
import cn.solrelin.ranking.RankingServer;

import com.callavex.game.gajxb.R;

@RunWith(RobolectricTestRunner.class)
public class RankingActivityTest {

	private XiaoApp app() {
		return (XiaoApp) RuntimeEnvironment.getApplication();
	}

	/** Types a name on the main menu, submits it and opens the screen that the submit started. */
	private RankingActivity submit(String name) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.editname)).setText(name);
		main.findViewById(R.id.btnsubmit).performClick();
		// The ranking screen is built from the exact Intent the submit started, so the data it
		// carries comes from MainActivity.
		return Robolectric.buildActivity(RankingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Waits (bounded) for the submit thread to hand the ranking page to the WebView. */
	private static String loadedUrl(WebView web) throws InterruptedException {
		// Up to 200 rounds of a real 25 ms sleep, about 5 s in total. A real sleep is used because
		// the other thread runs on wall-clock time, and idle lets the main-looper task it posts
		// actually load the URL. The method returns null if nothing ever loads.
		for (int i = 0; i < 200 && shadowOf(web).getLastLoadedUrl() == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void nameEntryRejectsEmptyAndLongNamesAndStoresAGoodOne() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		EditText edit = (EditText) main.findViewById(R.id.editname);
		View submit = main.findViewById(R.id.btnsubmit);
		// The stored player name before the test; each rejected entry must reset the field to it.
		String before = app().getCurPlayer();

		// An empty name shows the encodenull toast and puts the stored name back.
		edit.setText("");
		submit.performClick();
		assertEquals(main.getString(R.string.encodenull), ShadowToast.getTextOfLatestToast());
		assertEquals(before, edit.getText().toString());

		// Nine characters are rejected with encodefull and launch nothing, while the
		// eight-character name below is accepted.
		edit.setText("123456789");
		submit.performClick();
		assertEquals(main.getString(R.string.encodefull), ShadowToast.getTextOfLatestToast());
		assertEquals(before, edit.getText().toString());
		assertNull(shadowOf(main).getNextStartedActivity());

		edit.setText("小明 12345");
		submit.performClick();
		// The name is stored URL-encoded: the space becomes '+' and non-ASCII characters become
		// UTF-8 percent escapes.
		assertEquals("%E5%B0%8F%E6%98%8E+12345", app().getCurPlayer());
		assertEquals(RankingActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// A successful submit hides the name entry panel.
		assertEquals(View.GONE, main.findViewById(R.id.rlencode).getVisibility());

		// The keyboard's Done takes the same length check and the same once-per-resume gate.
		edit.setText("123456789");
		// The keyboard's Done action applies the same length check and the same field reset.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(main.getString(R.string.encodefull), ShadowToast.getTextOfLatestToast());
		assertEquals(before, edit.getText().toString());
		edit.setText("abc");
		// A valid name through Done now starts nothing and leaves the stored name alone, because
		// the launch for this resume is already used.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("%E5%B0%8F%E6%98%8E+12345", app().getCurPlayer());
	}

	@Test
	public void rankingSendsNameAndBestScoreThenShowsThePageAndBackReturns() throws Exception {
		// The port comes from the app's own ranking URL, so the app's request reaches this local
		// server; the finally block always stops it.
		HttpServer server = RankingServer.start(new URL(app().getString(R.string.rankingget)).getPort());
		try {
			// The banner helper exists on the main thread, as after any earlier screen that shows banners.
			ShowAchieve.getInstance(app());
			app().setScoreInEndless(1500);
			RankingActivity ranking = submit("小明");
			// The latest dialog is the loading indicator, which must stay up until the page
			// finishes.
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());

			WebView web = (WebView) ranking.findViewById(R.id.webview);
			String url = loadedUrl(web);
			// The loaded URL carries the gameid parameter, and achievement 1 is already ABLE at
			// this point.
			assertTrue(url.contains("gameid=YOUR_GAME_ID"));
			assertEquals(app().ACHIEVE_STATE_ABLE, app().getAchieveState(1));
			// The test fetches the page itself to check the server ranked the submitted name first
			// with the 1500 score set above.
			InputStream in = new URL(url).openStream();
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			in.close();
			assertTrue(page, page.contains("<td>1</td><td>小明</td><td>1500</td>"));

			// Robolectric's WebView never finishes loading on its own, so the test calls
			// onPageFinished, which must close the loading dialog.
			shadowOf(web).getWebViewClient().onPageFinished(web, url);
			assertFalse(loading.isShowing());

			// Back on the ranking screen starts MainActivity and finishes the ranking screen.
			ranking.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			Intent back = shadowOf(ranking).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
			assertTrue(ranking.isFinishing());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void withoutTheServerThePageIsStillRequested() throws Exception {
		RankingActivity ranking = submit("abc");
		WebView web = (WebView) ranking.findViewById(R.id.webview);
		// Even with no server answering, a URL still reaches the WebView. Achievement 1 stays
		// UNABLE and the screen stays open.
		assertNotNull(loadedUrl(web));
		assertEquals(app().ACHIEVE_STATE_UNABLE, app().getAchieveState(1));
		assertFalse(ranking.isFinishing());
	}
}
