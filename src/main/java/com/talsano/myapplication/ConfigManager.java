package com.talsano.myapplication;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The node's settings, kept in SharedPreferences "exergy_config". Written in Java so that
 * Kotlin callers can use both the property form (aggregatorIp, minerId) and the getters.
 */
public class ConfigManager {
    static final String PREFS = "exergy_config";

    private final SharedPreferences prefs;

    public ConfigManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String str(String key) { return prefs.getString(key, ""); }

    /** PIN that opens the app normally from the calculator; blank when unset. */
    public String getSosRealPin() { return str("sos_real_pin"); }

    /** PIN that opens the app in duress mode; blank when unset. */
    public String getSosDuressPin() { return str("sos_duress_pin"); }

    /** Aggregator host (IP or name, optionally with :port); blank means each caller's default. */
    public String getAggregatorIp() { return str("aggregator_ip"); }

    public void setAggregatorIp(String ip) { prefs.edit().putString("aggregator_ip", ip).apply(); }

    public String getMinerId() { return str("miner_id"); }

    public String getTcpSecret() { return str("tcp_secret"); }

    public boolean isOnboarded() { return prefs.getBoolean("onboarded", false); }

    /** The display name, or the miner id when no name is set. */
    public String bestDisplayName() {
        String name = str("display_name");
        return name.isEmpty() ? getMinerId() : name;
    }

    public String getProfilePicturePath() { return str("profile_picture_path"); }

    public void setProfilePicturePath(String path) { prefs.edit().putString("profile_picture_path", path).apply(); }

    public int getProfileActiveIndex() { return prefs.getInt("profile_active_index", 0); }

    public void setProfileActiveIndex(int index) { prefs.edit().putInt("profile_active_index", index).apply(); }

    public void setProfileGallerySize(int size) { prefs.edit().putInt("profile_gallery_size", size).apply(); }
}
