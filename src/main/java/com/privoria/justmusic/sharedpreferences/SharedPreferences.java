/*
 * Wraps one private Android preferences file with typed getters and setters for settings,
 * counters, one-time hint flags and two JSON maps. Each getter supplies its own default for a
 * missing key, and each setter writes one key through apply(), which updates the in-memory values
 * at once and saves to disk in the background. The constructor must run before any other method,
 * because every method goes through the static sPref it assigns.
 */
package com.privoria.justmusic.sharedpreferences;

import android.content.Context;

import org.json.JSONObject;

public class SharedPreferences {

    /**
     * The file name comes from getSimpleName, so renaming the class would open a new, empty file
     * and every getter would fall back to its default.
     */
    private static final String APP_SHARED_PREFS = SharedPreferences.class
            .getSimpleName();
    /**
     * Static and reassigned by each constructor call, so all instances use whichever file handle
     * was created last; before the first construction every method throws a NullPointerException.
     */
    static android.content.SharedPreferences sPref;

    /**
     * These key strings are what is stored on disk; changing a value leaves old data under the old
     * key, where nothing reads it.
     */
    private static final String setFirstRun = "setFirstRun";
    private static final String NOT_SHOWN_FULLSCREEN = "NOT_SHOWN_FULLSCREEN";
    private static final String LAUNCH_COUNT = "LAUNCH_COUNT";
    private static final String DOWNLOADS_COUNT = "DOWNLOADS_COUNT";
    private static final String RECENTLY_COUNT = "RECENTLY_COUNT";
    private static final String BITRATE = "BITRATE";
    /**
     * Stored under the plain key ENABLED, not under the constant's name.
     */
    private static final String BITRATE_ENABLED = "ENABLED";
    private static final String START_SCREEN = "START_SCREEN";
    private static final String RUSSIAN_ENABLED = "RUSSIAN_ENABLED";
    private static final String EQ_ENABLED = "EQ_ENABLED";
    private static final String BAND_LEVEL_1 = "BAND_LEVEL_1";
    private static final String BAND_LEVEL_2 = "BAND_LEVEL_2";
    private static final String BAND_LEVEL_3 = "BAND_LEVEL_3";
    private static final String BAND_LEVEL_4 = "BAND_LEVEL_4";
    private static final String BAND_LEVEL_5 = "BAND_LEVEL_5";
    private static final String BASS_BOOTS = "BASS_BOOTS";
    private static final String VIRTUALIZER = "VIRTUALIZER";
    private static final String EQUALIZER_PRESET = "EQUALIZER_PRESET";
    private static final String THEME = "THEME";
    private static final String UPDATE = "UPDATE";
    private static final String RATED = "RATED";
    private static final String SONG_DURATION = "SONG_DURATION";
    private static final String PACKAGES = "PACKAGES";
    private static final String SHOW_FIRST = "SHOW_FIRST";
    private static final String FOLDERS = "FOLDERS";
    private static final String LAST_UPDATE = "LAST_UPDATE";
    private static final String PLAYER_SHOWED_FIRST_TIME = "PLAYER_SHOWED_FIRST_TIME";
    private static final String MENU_HINT_SHOWED_FIRST_TIME = "MENU_HINT_SHOWED_FIRST_TIME";
    private static final String PLAYER_HINT_SHOWED_FIRST_TIME = "PLAYER_HINT_SHOWED_FIRST_TIME";
    private static final String SEARCH_HINT_SHOWED_FIRST_TIME = "SEARCH_HINT_SHOWED_FIRST_TIME";
    private static final String MULTISELECT_HINT_SHOWED_FIRST_TIME = "MULTISELECT_HINT_SHOWED_FIRST_TIME";
    private static final String INSTALL_DATE = "INSTALL_DATE";
    private static final String GENDER = "GENDER";
    private static final String AGE = "AGE";
    private static final String NO_ADS = "NO_ADS";

    public SharedPreferences(Context context) {
        sPref = context.getSharedPreferences(APP_SHARED_PREFS,
                Context.MODE_PRIVATE);
    }

    /**
     * Stores false, so isFirstRun reports true only until this has been called once.
     */
    public void setFirstRun() {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(setFirstRun, false);
        ed.apply();
    }

    /**
     * Returns the stored NOT_SHOWN_FULLSCREEN value, which is true until setNotShownFullscreen writes
     * one.
     */
    public boolean isNotShownFullscreen() {
        return sPref.getBoolean(NOT_SHOWN_FULLSCREEN, true);
    }

    public void setNotShownFullscreen(boolean value) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(NOT_SHOWN_FULLSCREEN, value);
        ed.apply();
    }

    public boolean isFirstRun() {
        return sPref.getBoolean(setFirstRun, true);
    }

    /**
     * Read-modify-write on the current value: with nothing stored, the first call stores 0 + 1 =
     * 1.
     */
    public void setLaunchCount() {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(LAUNCH_COUNT, getLaunchCount() + 1);
        ed.apply();
    }

    public int getLaunchCount() {
        return sPref.getInt(LAUNCH_COUNT, 0);
    }

    /**
     * Same increment as setLaunchCount, but the count starts from a default of 1, so the first
     * call stores 2.
     */
    public void setDownloadsCount() {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(DOWNLOADS_COUNT, getDownloadsCount() + 1);
        ed.apply();
    }

    public int getDownloadsCount() {
        return sPref.getInt(DOWNLOADS_COUNT, 1);
    }

    public void setRecentlyCount(int count) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(RECENTLY_COUNT, count);
        ed.apply();
    }

    /**
     * Defaults to 10 when no value has been stored.
     */
    public int getRecentlyCount() {
        return sPref.getInt(RECENTLY_COUNT, 10);
    }

    public void setBitrate(int bitrate) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(BITRATE, bitrate);
        ed.apply();
    }

    /**
     * Defaults to 128; isBitrateEnabled keeps its own flag, defaulting to false, independently of
     * this value.
     */
    public int getBitrate() {
        return sPref.getInt(BITRATE, 128);
    }

    public void setBitrateEnabled(boolean value) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(BITRATE_ENABLED, value);
        ed.apply();
    }

    public boolean isBitrateEnabled() {
        return sPref.getBoolean(BITRATE_ENABLED, false);
    }

    public void setStartScreen(int value) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(START_SCREEN, value);
        ed.apply();
    }

    /**
     * Defaults to 2.
     */
    public int getStartScreen() {
        return sPref.getInt(START_SCREEN, 2);
    }

    public void setRussianEnabled(boolean value) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(RUSSIAN_ENABLED, value);
        ed.apply();
    }

    /**
     * Defaults to true, so the option counts as on until setRussianEnabled(false) is stored.
     */
    public boolean isRussianEnabled() {
        return sPref.getBoolean(RUSSIAN_ENABLED, true);
    }

    public void setEqualizerEnabled(boolean value) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(EQ_ENABLED, value);
        ed.apply();
    }

    public boolean isEqualizerEnabled() {
        return sPref.getBoolean(EQ_ENABLED, false);
    }

    public void setBandLevel1(int value) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(BAND_LEVEL_1, value);
        ed.apply();
    }

    /**
     * All five band levels default to 50 and are stored under separate keys, so setting one leaves
     * the others unchanged.
     */
    public int getBandLevel1() {
        return sPref.getInt(BAND_LEVEL_1, 50);
    }

    public void setBandLevel2(int value) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(BAND_LEVEL_2, value);
        ed.apply();
    }

    public int getBandLevel2() {
        return sPref.getInt(BAND_LEVEL_2, 50);
    }

    public void setBandLevel3(int value) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(BAND_LEVEL_3, value);
        ed.apply();
    }

    public int getBandLevel3() {
        return sPref.getInt(BAND_LEVEL_3, 50);
    }

    public void setBandLevel4(int value) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(BAND_LEVEL_4, value);
        ed.apply();
    }

    public int getBandLevel4() {
        return sPref.getInt(BAND_LEVEL_4, 50);
    }

    public void setBandLevel5(int value) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(BAND_LEVEL_5, value);
        ed.apply();
    }

    public int getBandLevel5() {
        return sPref.getInt(BAND_LEVEL_5, 50);
    }

    public void setBassBoots(int value) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(BASS_BOOTS, value);
        ed.apply();
    }

    /**
     * Bass boost and virtualizer both default to 0, the equalizer preset to 10.
     */
    public int getBassBoots() {
        return sPref.getInt(BASS_BOOTS, 0);
    }

    public void setVirtualizer(int value) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(VIRTUALIZER, value);
        ed.apply();
    }

    public int getVirtualizer() {
        return sPref.getInt(VIRTUALIZER, 0);
    }

    public void setEqualizerPreset(int value) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(EQUALIZER_PRESET, value);
        ed.apply();
    }

    public int getEqualizerPreset() {
        return sPref.getInt(EQUALIZER_PRESET, 10);
    }

    public void setTheme(int value) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(THEME, value);
        ed.apply();
    }

    /**
     * Defaults to 0.
     */
    public int getTheme() {
        return sPref.getInt(THEME, 0);
    }

    /**
     * Defaults to true; dontShowUpdate and setShowUpdate(false) store the same value under the
     * same key, and NetworkChangeReceiver reads this both before requesting and before notifying.
     */
    public boolean showUpdate() {
        return sPref.getBoolean(UPDATE, true);
    }

    public void dontShowUpdate() {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(UPDATE, false);
        ed.apply();
    }

    public void setShowUpdate(boolean value) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(UPDATE, value);
        ed.apply();
    }

    /**
     * Only ever stores true and nothing in this class clears it, so isRated stays true from the
     * first call on.
     */
    public void rated() {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(RATED, true);
        ed.apply();
    }

    public boolean isRated() {
        return sPref.getBoolean(RATED, false);
    }

    public void setSongDuration(int value) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(SONG_DURATION, value);
        ed.apply();
    }

    /**
     * Defaults to 5.
     */
    public int getSongDuration() {
        return sPref.getInt(SONG_DURATION, 5);
    }

    /**
     * Parses the stored JSON object, adds or replaces one entry and writes the whole object back.
     * Example: with nothing stored, setPackages4Install("a.b", true) turns {} into {"a.b":true}.
     * If the stored text is not a JSON object the exception is swallowed and nothing is written.
     */
    public void setPackages4Install(String packageName, boolean isInstall) {
        try {
            JSONObject data = new JSONObject(getPackages4Install());
            data.put(packageName, isInstall);
            android.content.SharedPreferences.Editor ed = sPref.edit();
            ed.putString(PACKAGES, data.toString());
            ed.apply();
        } catch (Exception e) {

        }
    }

    /**
     * Returns the raw JSON text, {} when unset; callers parse it themselves.
     */
    public String getPackages4Install() {
        return sPref.getString(PACKAGES, "{}");
    }

    public void setShowFirst(int id) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(SHOW_FIRST, id);
        ed.apply();
    }

    /**
     * Defaults to 2, the same default as getStartScreen but under a separate key.
     */
    public int getShowFirst() {
        return sPref.getInt(SHOW_FIRST, 2);
    }

    /**
     * Same per-entry update as setPackages4Install, keyed by path instead of package name.
     */
    public void setShowFolders(String path, boolean show) {
        try {
            JSONObject data = new JSONObject(getShowFolders());
            data.put(path, show);
            android.content.SharedPreferences.Editor ed = sPref.edit();
            ed.putString(FOLDERS, data.toString());
            ed.apply();
        } catch (Exception e) {

        }
    }

    /**
     * Replaces the whole stored map with the given text without parsing it, so text that is not a
     * JSON object makes later per-path updates fail silently.
     */
    public void setShowFolders(String folders) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putString(FOLDERS, folders);
        ed.apply();
    }

    public String getShowFolders() {
        return sPref.getString(FOLDERS, "{}");
    }

    public void setLastUpdate(int id) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(LAST_UPDATE, id);
        ed.apply();
    }

    /**
     * Defaults to 43 when no value has been stored.
     */
    public int getLastUpdate() {
        return sPref.getInt(LAST_UPDATE, 43);
    }

    /**
     * Like setFirstRun, each of these hint setters stores false, so the matching
     * is...ShowedFisrtTime getter returns true until its setter has run once.
     */
    public void setPlayerShowedFisrtTime() {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(PLAYER_SHOWED_FIRST_TIME, false);
        ed.apply();
    }

    public boolean isPlayerShowedFisrtTime() {
        return sPref.getBoolean(PLAYER_SHOWED_FIRST_TIME, true);
    }

    public void setMenuHintShowedFisrtTime() {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(MENU_HINT_SHOWED_FIRST_TIME, false);
        ed.apply();
    }

    public boolean isMenuHintShowedFisrtTime() {
        return sPref.getBoolean(MENU_HINT_SHOWED_FIRST_TIME, true);
    }

    public void setPlayerHintShowedFisrtTime() {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(PLAYER_HINT_SHOWED_FIRST_TIME, false);
        ed.apply();
    }

    public boolean isPlayerHintShowedFisrtTime() {
        return sPref.getBoolean(PLAYER_HINT_SHOWED_FIRST_TIME, true);
    }

    public void setSearchHintShowedFisrtTime() {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(SEARCH_HINT_SHOWED_FIRST_TIME, false);
        ed.apply();
    }

    public boolean isSearchHintShowedFisrtTime() {
        return sPref.getBoolean(SEARCH_HINT_SHOWED_FIRST_TIME, true);
    }

    public void setMultiSelectHintShowedFisrtTime() {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(MULTISELECT_HINT_SHOWED_FIRST_TIME, false);
        ed.apply();
    }

    public boolean isMultiSelectHintShowedFisrtTime() {
        return sPref.getBoolean(MULTISELECT_HINT_SHOWED_FIRST_TIME, true);
    }

    public void setInstallDate(long millis) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putLong(INSTALL_DATE, millis);
        ed.apply();
    }

    /**
     * Returns 0 until setInstallDate has stored a value.
     */
    public long getInstallDate() {
        return sPref.getLong(INSTALL_DATE, 0);
    }

    public void setGender(String gender) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putString(GENDER, gender);
        ed.apply();
    }

    public String getGender() {
        return sPref.getString(GENDER, "");
    }

    public void setAge(int age) {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(AGE, age);
        ed.apply();
    }

    /**
     * Returns 0 when no age has been stored.
     */
    public int getAge() {
        return sPref.getInt(AGE, 0);
    }

    /**
     * Like rated, this only stores true, and isWithoutAds defaults to false until then.
     */
    public void setWithoutAds() {
        android.content.SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(NO_ADS, true);
        ed.apply();
    }

    public boolean isWithoutAds() {
        return sPref.getBoolean(NO_ADS, false);
    }

}
