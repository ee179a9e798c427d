/*
 * Starts the app the way a launcher would, under Robolectric, and prints the text of the first
 * screen. start looks up the launcher activity through the package manager and runs it through its
 * full setup lifecycle. It then passes the window's decor view to print, which walks the view tree
 * depth first.
 */
package cn.solrelin.bsxxl;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: opens the manifest's launcher activity in Robolectric, as Android starts the app,
 * and prints what the first screen shows. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Fails when the manifest declares no launcher activity for the package.
		assertNotNull(launch);
		// asSubclass throws if the named class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Started " + launcher.getSimpleName() + " in " + context.getClass().getSimpleName() + "; it shows:");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// isShown also checks the ancestors, and a hidden view hides its whole subtree, so the
		// walk stops there.
		if (!view.isShown()) {
			return;
		}
		// TextViews with empty text are skipped; buttons are TextViews too, so their labels print.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
