package cn.solrelin.bsxxl.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Replays or goes on to the next level when no guide page applies: the level and mode are
 * already stored, so it only opens GameViewActivity and closes.
 */
public class TempActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(TempActivity.this, GameViewActivity.class);
		startActivity(intent);
		finish();
	}
}
