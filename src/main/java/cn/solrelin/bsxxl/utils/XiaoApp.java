/*
 * Keeps the game's saved progress in one private SharedPreferences file, opened in onCreate, so
 * onCreate must run before any other method here. Most setters open a fresh editor into the shared
 * editor field, write one key and commit at once, so a getter called next in the same chain sees
 * the new value. Counters for earned coins, bought coins, revives, and skill and prop uses feed
 * threshold checks that call saveAchieveState. That method stores the state, shows a notice for
 * ABLE and marks index 29 once indices 0 to 28 have all left UNABLE.
 */
package cn.solrelin.bsxxl.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.UUID;

public class XiaoApp extends Application {

	/**
	 * Opened in onCreate; every getter and setter below reads or writes through it.
	 */
	SharedPreferences spref;
	/**
	 * Shared by all setters, each replacing it with spref.edit() before writing, so no edits carry
	 * over from one call to the next.
	 */
	SharedPreferences.Editor editor;
	/**
	 * UNABLE is what getAchieveState returns for an index never saved; every call in this class
	 * guards on UNABLE and passes ABLE, so it only moves an index from UNABLE to ABLE.
	 */
	public final int ACHIEVE_STATE_UNABLE = 0;
	public final int ACHIEVE_STATE_ABLE = 1;
	public final int ACHIEVE_STATE_GOT = 2;
	/**
	 * Each tag is also the default when reading its own key, so a read that returns the tag itself
	 * means nothing was saved yet.
	 */
	private static final String PREFER_TAG_PHONE_ID = "phoneid";
	private static final String PREFER_TAG_USER_NAME = "player";
	public String sPhoneID;
	private String sUserName;

	@Override
	public void onCreate() {
		super.onCreate();
		this.spref = this.getSharedPreferences("egyptmystery", Context.MODE_PRIVATE);
		sPhoneID = spref.getString(PREFER_TAG_PHONE_ID,
				PREFER_TAG_PHONE_ID);
		sUserName = spref.getString(PREFER_TAG_USER_NAME,
				PREFER_TAG_USER_NAME);
		// First run only: the read returned the tag, so a device ID is built and stored; later
		// launches skip this block and reuse the saved ID.
		if (sPhoneID.equals(PREFER_TAG_PHONE_ID)) {

			final TelephonyManager tm = (TelephonyManager) getBaseContext()
					.getSystemService(Context.TELEPHONY_SERVICE);

			final String tmDevice, tmSerial, androidId;
			// Concatenating with an empty string turns a null result into the text "null", so
			// hashCode below is never called on null.
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();
			androidId = ""
					+ Settings.Secure.getString(
							getContentResolver(),
							Settings.Secure.ANDROID_ID);

			// The Android ID's hash fills the high half of the UUID, and the low half combines the
			// device ID hash shifted up 32 bits with the SIM serial hash.
			UUID deviceUuid = new UUID(androidId.hashCode(),
					((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
			this.sPhoneID = deviceUuid.toString();
			// The raw device ID is stored under the same "player" key that setPlayerName writes
			// and getCurPlayer reads, so getCurPlayer returns it until a name is set.
			this.sUserName = tmDevice;
			SharedPreferences.Editor edit = spref.edit();
			edit.putString(PREFER_TAG_PHONE_ID,
					sPhoneID);
			edit.putString(PREFER_TAG_USER_NAME,
					sUserName);
			// commit writes synchronously, so the ID is on disk before onCreate returns.
			edit.commit();
		}

	}

	public void setCurMode(int mode) {
		this.editor = this.spref.edit();
		this.editor.putInt("curMode", mode);
		this.editor.commit();
	}

	public int getCurMode() {
		// Defaults to 1 when no mode has been saved; getCurLv below does the same for the level.
		return this.spref.getInt("curMode", 1);
	}

	public void setCurLv(int lv) {
		this.editor = this.spref.edit();
		this.editor.putInt("curLv", lv);
		this.editor.commit();
	}

	public int getCurLv() {
		return this.spref.getInt("curLv", 1);
	}

	public void setPlayerName(String strName) {
		this.editor = this.spref.edit();
		this.editor.putString("player", strName);
		this.editor.commit();
	}

	public boolean isLvActivate() {
		return this.spref.getBoolean("isLvActivate", false);
	}

	public boolean isLvLuckyFree(int mode, int Lv) {
		// Each mode and level pair has its own key, e.g. mode 1, level 3 reads "luckyfree_1_3"; it
		// stays true until useLuckyFree stores false.
		return this.spref.getBoolean("luckyfree_" + mode + "_" + Lv, true);
	}

	public void useLuckyFree(int mode, int Lv) {
		this.editor = this.spref.edit();
		this.editor.putBoolean("luckyfree_" + mode + "_" + Lv, false);
		this.editor.commit();
	}

	public void ActivateLvSucces() {
		this.editor = this.spref.edit();
		this.editor.putBoolean("isLvActivate", true);
		this.editor.commit();
	}

	public boolean firstSkillIntroduceable() {
		return this.spref.getBoolean("firstskill", true);
	}

	public void setFirstSkillIntroduceUsed() {
		this.editor = this.spref.edit();
		this.editor.putBoolean("firstskill", false);
		this.editor.commit();
	}

	public boolean firstStoneIntroduceable(int index) {
		// True for each index until setFirstStoneIntroduceUsed stores false under the same
		// "stone_" key.
		return this.spref.getBoolean("stone_" + index, true);
	}

	public void setFirstStoneIntroduceUsed(int index) {
		this.editor = spref.edit();
		this.editor.putBoolean("stone_" + index, false);
		this.editor.commit();
	}

	public String getCurPlayer() {
		return this.spref.getString("player", "Player");
	}

	public int getTotalCoin() {
		// A new install starts with 100 coins; castCoin, addToTotalCoin, addCoin and buyCoin all
		// adjust this one value.
		return this.spref.getInt("totalcoin", 100);
	}

	public boolean isGift() {
		return spref.getBoolean("gift", true);
	}

	public void setGift(boolean gift) {
		this.editor = this.spref.edit();
		this.editor.putBoolean("gift", gift);
		this.editor.commit();

	}

	public void addToTotalCoin(int num) {
		this.editor = this.spref.edit();
		// Reads the current total and writes the sum in one commit, so calls made one after
		// another add up.
		this.editor.putInt("totalcoin", getTotalCoin() + num);
		this.editor.commit();
	}

	public int getWinCoin() {
		return this.spref.getInt("wincoin", 0);
	}

	/**
	 * Zero or negative amounts are ignored. wincoin counts only coins earned here, and the
	 * thresholds below test that running total rather than the spendable one, so spending never
	 * undoes this progress.
	 */
	public void addCoin(int num) {
		if (num > 0) {
			this.editor = this.spref.edit();
			this.editor.putInt("wincoin", getWinCoin() + num);
			this.editor.commit();

			addToTotalCoin(num);

			// Thresholds nest, so one large gain can mark several: wincoin 250 plus 600 gives 850,
			// which marks 18 and 19 but not 20.
			if (getWinCoin() >= 300) {
				if (getAchieveState(18) == ACHIEVE_STATE_UNABLE) {
					saveAchieveState(18, ACHIEVE_STATE_ABLE);
				}
				if (getWinCoin() >= 800) {
					if (getAchieveState(19) == ACHIEVE_STATE_UNABLE) {
						saveAchieveState(19, ACHIEVE_STATE_ABLE);
					}
					if (getWinCoin() >= 1500) {
						if (getAchieveState(20) == ACHIEVE_STATE_UNABLE) {
							saveAchieveState(20, ACHIEVE_STATE_ABLE);
						}
					}
				}
			}
		}

	}

	public boolean castCoin(int c) {
		// Returns false without writing when the balance is short: with 100 coins, castCoin(30)
		// leaves 70 and returns true, while castCoin(150) returns false and keeps 100.
		if (getTotalCoin() < c) {
			return false;
		}
		this.editor = this.spref.edit();
		this.editor.putInt("totalcoin", getTotalCoin() - c);
		this.editor.commit();
		return true;
	}

	public int getBuyCoinNum() {
		return this.spref.getInt("buy_coin_num", 0);
	}

	/**
	 * Unlike addCoin there is no sign check; count is added to both the bought total and the
	 * spendable total.
	 */
	public void buyCoin(int count) {
		this.editor = this.spref.edit();
		this.editor.putInt("buy_coin_num",
				this.spref.getInt("buy_coin_num", 0) + count);
		this.editor.commit();
		addToTotalCoin(count);

		// Any positive bought total marks 2, then 1000, 3000 and 5000 mark 3, 4 and 5 in turn; an
		// index already past UNABLE is left alone.
		if (getBuyCoinNum() > 0) {
			if (getAchieveState(2) == ACHIEVE_STATE_UNABLE)
				saveAchieveState(2, ACHIEVE_STATE_ABLE);

			if (getBuyCoinNum() >= 1000) {
				if (getAchieveState(3) == ACHIEVE_STATE_UNABLE)
					saveAchieveState(3, ACHIEVE_STATE_ABLE);

				if (getBuyCoinNum() >= 3000) {
					if (getAchieveState(4) == ACHIEVE_STATE_UNABLE)
						saveAchieveState(4, ACHIEVE_STATE_ABLE);

					if (getBuyCoinNum() >= 5000) {
						if (getAchieveState(5) == ACHIEVE_STATE_UNABLE)
							saveAchieveState(5, ACHIEVE_STATE_ABLE);
					}
				}
			}
		}
	}

	public boolean isModeUnlocked(int index) {
		return this.spref.getBoolean("modeUnlocked_" + index, false);
	}

	public void UnlockMode(int index) {
		this.editor = this.spref.edit();
		this.editor.putBoolean("modeUnlocked_" + index, true);
		this.editor.commit();
	}

	public boolean isPropUnlocked(int index) {
		return this.spref.getBoolean("prop_" + index + "unlocked", false);
	}

	public void unlockProp(int index) {
		this.editor = this.spref.edit();
		this.editor.putBoolean("prop_" + index + "unlocked", true);
		this.editor.commit();

		// The counter rises on every call, so unlocking an index that is already unlocked counts
		// it again.
		saveCurUnlockedProps();
	}

	private void saveCurUnlockedProps() {

		this.editor = this.spref.edit();
		// Stored under "curUnlockedPropps", the same key getCurUnlockedProps reads.
		this.editor.putInt("curUnlockedPropps", getCurUnlockedProps() + 1);
		this.editor.commit();
	}

	public int getCurUnlockedProps() {
		return this.spref.getInt("curUnlockedPropps", 0);
	}

	public boolean isPropIntroduced(int index) {
		return this.spref.getBoolean("isPropintroduced_" + index, false);
	}

	public void setPropIntroduced(int index) {
		this.editor = this.spref.edit();
		this.editor.putBoolean("isPropintroduced_" + index, true);
		this.editor.commit();
	}

	/**
	 * 成就相关
	 */

	public int getAchieveState(int index) {
		return this.spref.getInt("achieveState_" + index, ACHIEVE_STATE_UNABLE);
	}

	/**
	 * The notice is shown only for ABLE. After every save, indices 0 to 28 are scanned; once none
	 * is UNABLE, 29 is marked. The nested call for 29 scans again but stops, because 29 is no
	 * longer UNABLE.
	 */
	public void saveAchieveState(int index, int state) {
		this.editor = this.spref.edit();
		this.editor.putInt("achieveState_" + index, state);
		this.editor.commit();

		if (state == ACHIEVE_STATE_ABLE) {
			Log.e("achieve", "app-------------->" + index);
			ShowAchieve.getInstance(getApplicationContext()).setAchieve(index);
		}

		boolean isAllGet = true;
		for (int i = 0; i < 29; i++) {
			if (getAchieveState(i) == ACHIEVE_STATE_UNABLE) {
				isAllGet = false;
				break;
			}
		}

		if (isAllGet) {
			if (getAchieveState(29) == ACHIEVE_STATE_UNABLE) {
				saveAchieveState(29, ACHIEVE_STATE_ABLE);
			}
		}

	}

	public void useFuHuo() {
		this.editor = this.spref.edit();
		this.editor.putInt("fuhuo", this.spref.getInt("fuhuo", 0) + 1);
		this.editor.commit();

		// Read back after the commit so the thresholds see the new count: the first revive makes
		// it 1 and marks 21, and the fifth, twentieth and fiftieth mark 22, 23 and 24.
		int count = this.spref.getInt("fuhuo", 0);

		if (count >= 1) {
			if (getAchieveState(21) == ACHIEVE_STATE_UNABLE) {
				saveAchieveState(21, ACHIEVE_STATE_ABLE);
			}
			if (count >= 5) {
				if (getAchieveState(22) == ACHIEVE_STATE_UNABLE) {
					saveAchieveState(22, ACHIEVE_STATE_ABLE);
				}
				if (count >= 20) {
					if (getAchieveState(23) == ACHIEVE_STATE_UNABLE) {
						saveAchieveState(23, ACHIEVE_STATE_ABLE);
					}
					if (count >= 50) {
						if (getAchieveState(24) == ACHIEVE_STATE_UNABLE) {
							saveAchieveState(24, ACHIEVE_STATE_ABLE);
						}
					}
				}
			}
		}

	}

	public int getHighestScore() {
		return this.spref.getInt("highest_score", 0);
	}

	public int getSkillUsedNum(int index) {
		return this.spref.getInt("skill_used_num" + index, 0);
	}

	public void addSkillUsedNum(int index) {
		this.editor = this.spref.edit();
		this.editor.putInt("skill_used_num" + index,
				this.spref.getInt("skill_used_num" + index, 0) + 1);
		this.editor.commit();

		// At 50 uses a skill marks the achievement ten above its own index, e.g. skill 2 marks 12;
		// later uses find it no longer UNABLE and change nothing.
		if (getSkillUsedNum(index) >= 50) {
			if (getAchieveState(index + 10) == ACHIEVE_STATE_UNABLE) {
				saveAchieveState(index + 10, ACHIEVE_STATE_ABLE);
			}
		}

	}

	/**
	 * 当前道具的数量
	 */
	public int getPropCount(int type) {
		// A type never stored reports 2, so the first useProp on it stores 1 and the first addProp
		// stores 3.
		return this.spref.getInt("prop_" + type + "count", 2);
	}

	public void addProp(int type) {
		this.editor = this.spref.edit();
		this.editor.putInt("prop_" + type + "count", getPropCount(type) + 1);
		this.editor.commit();
	}

	public void addProp(int type, int num) {
		this.editor = this.spref.edit();
		this.editor.putInt("prop_" + type + "count", getPropCount(type) + num);
		this.editor.commit();
	}

	public void useProp(int type) {
		this.editor = this.spref.edit();
		this.editor.putInt("prop_" + type + "count", getPropCount(type) - 1);
		this.editor.commit();

		// Every use also feeds the per-type usage counter and its achievement check.
		addPropsUsedNum(type);
	}

	public int getPropsUsedNum(int type) {
		return this.spref.getInt("props_used_num" + type, 0);
	}

	private void addPropsUsedNum(int type) {
		this.editor = this.spref.edit();
		this.editor.putInt("props_used_num" + type,
				this.spref.getInt("props_used_num" + type, 0) + 1);
		this.editor.commit();

		// Fifty uses of one type mark the achievement 25 above it, e.g. type 1 marks 26.
		if (getPropsUsedNum(type) >= 50) {
			if (getAchieveState(type + 25) == ACHIEVE_STATE_UNABLE) {
				saveAchieveState(type + 25, ACHIEVE_STATE_ABLE);
			}
		}
	}

	public int getHighestScoreInEndless() {
		return this.spref.getInt("highestScoreInEndless", 0);
	}

	public void setScoreInEndless(int score) {
		// Only a new record is stored and checked: a score of 12000 after a record of 15000 writes
		// nothing, and a first record of 35000 marks 8 and 9 together.
		if (score > getHighestScoreInEndless()) {
			this.editor = this.spref.edit();
			this.editor.putInt("highestScoreInEndless", score);
			this.editor.commit();

			if (score >= 10000) {
				if (getAchieveState(8) == ACHIEVE_STATE_UNABLE) {
					saveAchieveState(8, ACHIEVE_STATE_ABLE);
				}
				if (score >= 30000) {
					if (getAchieveState(9) == ACHIEVE_STATE_UNABLE) {
						saveAchieveState(9, ACHIEVE_STATE_ABLE);
					}
					if (score >= 50000) {
						if (getAchieveState(10) == ACHIEVE_STATE_UNABLE) {
							saveAchieveState(10, ACHIEVE_STATE_ABLE);
						}
					}
				}
			}
		}
	}

	public int getCurPassedLv(int modeId) {
		return this.spref.getInt(modeId + "curPassedLv", 0);
	}

	public void updatePassedLv(int modeId) {

		// The count stops at 50, so calls after that change nothing; the key begins with the mode
		// ID, e.g. mode 2 uses "2curPassedLv".
		if (this.spref.getInt(modeId + "curPassedLv", 0) < 50) {
			this.editor = this.spref.edit();
			this.editor.putInt(modeId + "curPassedLv",
					this.spref.getInt(modeId + "curPassedLv", 0) + 1);
			this.editor.commit();
		}
	}

	public boolean getMusicFlag() {
		// Music stays on until false is saved.
		return this.spref.getBoolean("musicFlag", true);
	}

	public void setMusicFlag(boolean flag) {
		this.editor = this.spref.edit();
		this.editor.putBoolean("musicFlag", flag);
		this.editor.commit();
	}

}
