// Stand-in for the update check (its server can't be had here): it finds no newer version.
package cn.solrelin.checkversion;

import android.content.Context;
import android.util.Log;

public class CheckVersion {
	private final Context context;

	public CheckVersion(Context context) {
		this.context = context;
	}

	public void Check() {
		Log.i("checkversion", context.getPackageName() + ": no newer version");
	}
}
