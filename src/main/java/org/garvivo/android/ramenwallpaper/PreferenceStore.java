/*
 * Wraps one private SharedPreferences file behind a process-wide singleton, with typed get and put
 * helpers. Named accessors each pair a fixed key with its default. Every put opens its own editor
 * and writes at once, so related values are saved as separate writes, not one batch. The named
 * getters and setters share key strings; renaming a key makes earlier stored values unreachable,
 * and the getter falls back to its default.
 */
package org.garvivo.android.ramenwallpaper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;

/**
 * Process-wide singleton over the "PREF_GARVIVO" file. init(Context) must be called before any
 * get or put, because preferences is null until then.
 */
@SuppressLint({"CommitPrefEdits", "NewApi"})
public class PreferenceStore {
	
	// Any get or put while this is still unset throws NullPointerException.
	private SharedPreferences preferences;
	private static String prefFileName = "PREF_GARVIVO";
	
	// Created eagerly when the class loads, so getInstance only returns it; the synchronized
	// modifier guards nothing else here.
	private static PreferenceStore instance = new PreferenceStore();

	// --- SharedPreferences の apply対応
	private static boolean useApply = false;
	static {
		// apply() exists from API 9 (Gingerbread); on older releases only the synchronous commit()
		// is available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			useApply = true;
		}
	}
	// エディタコミットを切り替えるメソッド
	private void commitEditor(Editor editor) {
		if (useApply) {
			// apply() updates the in-memory values at once and writes the file in the background,
			// so a read right after sees the new value. commit() blocks until the disk write
			// finishes.
			editor.apply();
		} else {
			editor.commit();
		}
	}
	
	//---------------------------
	// 以降はコンストラクタなど
	//---------------------------

	// コンストラクタ
	protected PreferenceStore() {
	}
	
	// インスタンス取得
	public static synchronized PreferenceStore getInstance() {
		return instance;
	}
	
	// Reads come from the in-memory copy loaded by getSharedPreferences. If the key holds a value
	// of another type, SharedPreferences throws ClassCastException.
	public int getIntPref(String key, int defValue) {
		return this.preferences.getInt(key, defValue);
	}
	
	public long getLongPref(String key, long defValue) {
		return this.preferences.getLong(key, defValue);
	}

	public String getStringPref(String key, String defValue) {
		return this.preferences.getString(key, defValue);
	}

	public void putIntPref(String key, int value) {
		Editor editor = this.preferences.edit();
		editor.putInt(key, value);
		commitEditor(editor);
	}

	public void putLongPref(String key, long value) {
		Editor editor = this.preferences.edit();
		editor.putLong(key, value);
		commitEditor(editor);
	}

	public void putStringPref(String key, String value) {
		Editor editor = this.preferences.edit();
		editor.putString(key, value);
		commitEditor(editor);
	}
	
	public void putBooleanPref(String key, boolean value) {
		Editor editor = this.preferences.edit();
		editor.putBoolean(key, value);
		commitEditor(editor);
	}

	public boolean getBooleanPref(String key, boolean defValue) {
		return this.preferences.getBoolean(key, defValue);
	}
	
	// MODE_PRIVATE limits the file to this app. Calling init again replaces the field with the
	// preferences obtained through the given context.
	public void init(Context context) {
		this.preferences = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);
	}

	// -------------- 以下、各setter, getterです--------------------

	// boolean
	public void setSoundEnable(boolean bSoundEnable) {
		putBooleanPref("pref_key_sound_enable", bSoundEnable);
	}

	// boolean
	public void setVibration(boolean bVibration) {
		putBooleanPref("pref_key_vibration", bVibration);
	}

	// int
	public void setWallpaper(int wallpaper) {
		putIntPref("pref_key_wallpaper", wallpaper);
	}

	// int
	public void setBrightness(int brightness) {
		putIntPref("pref_brightness", brightness);
	}

	// int
	public void setFilterType(int filterType) {
		putIntPref("pref_filter_type", filterType);
	}

	// long
	public void setLastLaunchTime(long lastLaunchTime) {
		putLongPref("pref_last_launch_time", lastLaunchTime);
	}

	// long
	public void setRecoverTimeForStar(long recoverTimeForStar) {
		putLongPref("pref_recover_time_for_star", recoverTimeForStar);
	}

	// boolean
	public void setFirstGameGacha(boolean bFirstGameGacha) {
		putBooleanPref("pref_is_first_game_gacha", bFirstGameGacha);
	}

	// int
	public void setGameGachaStar(int gameGachaStar) {
		putIntPref("pref_game_gacha_star", gameGachaStar);
	}

	// boolean
	public void setDoubleTapEnable(boolean bEnableDoubleTap) {
		putBooleanPref("pref_is_enable_dobuletap", bEnableDoubleTap);
	}


	public void setInstallReferrer(String referrer) {
		putStringPref("pref_install_referrer", referrer);
	}
	
	public void setLastTaskKillTime(long time) {
		putLongPref("pref_last_taskkill_time", time);
	}
	
	public void setLastLastTaskKilledTime(long time) {
		putLongPref("pref_last_last_taskkilled_time", time);
	}
		
	public void setLastTaskKilledTime(long time) {
		putLongPref("pref_last_taskkilled_time", time);
	}
			
	public void setContinuouslyLose(int count) {
		putIntPref("pref_continuously_lose", count);
	}
		
	public void setWallpaperBadge(boolean bVisible) {
		putBooleanPref("pref_is_wallpaper_badge", bVisible);
	}

    // Reads the key spelled "pref_last_reward_videwo_time", the same spelling
    // setLastRewardVideoTime writes, and returns 0 when nothing is stored.
    public long getLastRewardVideoTime() {
        return getLongPref("pref_last_reward_videwo_time", 0);
    }

    public void setLastRewardVideoTime(long value) {
        putLongPref("pref_last_reward_videwo_time", value);
    }

    public long getLastTaskKillTime() {
		return getLongPref("pref_last_taskkill_time", 0);
	}
		
	// Kept under its own key, apart from the last killed time. The class only stores what it is
	// given for each and never copies one into the other.
	public long getLastLastTaskKilledTime() {
		return getLongPref("pref_last_last_taskkilled_time", 0);
	}
	
	public long getLastTaskKilledTime() {
		return getLongPref("pref_last_taskkilled_time", 0);
	}
	
	// Sound defaults to on and vibration to off when nothing is stored.
	public boolean isSoundEnable() {
		return getBooleanPref("pref_key_sound_enable",
				true);
	}

	public boolean isVibration() {
		return getBooleanPref("pref_key_vibration",
				false);
	}

	public int getWallpaper() {
		return getIntPref("pref_key_wallpaper",
				0);
	}

	// Brightness defaults to 100 and the gacha star count to 4 until each is first written.
	public int getBrightness() {
		return getIntPref("pref_brightness",
				100);
	}

	public int getFilterType() {
		return getIntPref("pref_filter_type",
				0);
	}

	public boolean isFirstGameGacha() {
		return getBooleanPref("pref_is_first_game_gacha",
				true);
	}

	public int getGameGachaStar() {
		return getIntPref("pref_game_gacha_star",
				4);
	}

	public long getLastLaunchTime() {
		return getLongPref("pref_last_launch_time",
				0L);
	}

	public long getRecoverTimeForStar() {
		return getLongPref("pref_recover_time_for_star",
				0L);
	}
	
	public int getContinuouslyLose() {
		return getIntPref("pref_continuously_lose",
				0);
	}
			
	public boolean isDoubleTapEnable() {
		return getBooleanPref("pref_is_enable_dobuletap",
				true);
	}
	
	// Falls back to "organic" when no referrer has been saved.
	public String getInstallReferrer() {
		return getStringPref("pref_install_referrer",
				"organic");
	}
	
	public boolean isWallpaperBadge() {
		return getBooleanPref("pref_is_wallpaper_badge",
				false);
	}


}
