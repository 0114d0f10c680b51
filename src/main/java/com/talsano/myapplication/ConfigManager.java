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
    private final Context context;

    public ConfigManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.context = context.getApplicationContext();
    }

    private String str(String key) { return prefs.getString(key, ""); }

    /** Saves [value] under [key]; a blank value clears the setting. */
    private void put(String key, String value) { prefs.edit().putString(key, value.trim()).apply(); }

    /** PIN that opens the app normally from the calculator; blank when unset. */
    public String getSosRealPin() { return str("sos_real_pin"); }

    /** PIN that opens the app in duress mode; blank when unset. */
    public String getSosDuressPin() { return str("sos_duress_pin"); }

    public void setSosRealPin(String pin) { put("sos_real_pin", pin); }

    public void setSosDuressPin(String pin) { put("sos_duress_pin", pin); }

    /** Aggregator host (IP or name, optionally with :port); blank means each caller's default. */
    public String getAggregatorIp() { return str("aggregator_ip"); }

    public void setAggregatorIp(String ip) { put("aggregator_ip", ip); }

    public String getMinerId() { return str("miner_id"); }

    public void setMinerId(String id) { put("miner_id", id); }

    public String getTcpSecret() { return str("tcp_secret"); }

    public void setTcpSecret(String secret) { put("tcp_secret", secret); }

    public void setDisplayName(String name) { put("display_name", name); }

    /** Whether onboarding is complete: the flag UserPreferencesRepository keeps. */
    public boolean isOnboarded() { return UserPreferencesRepositoryKt.isOnboardingComplete(context); }

    /** The display name, or the miner id when no name is set. */
    public String bestDisplayName() {
        String name = str("display_name");
        return name.isEmpty() ? getMinerId() : name;
    }

    public String getProfilePicturePath() { return str("profile_picture_path"); }

    public void setProfilePicturePath(String path) { prefs.edit().putString("profile_picture_path", path).apply(); }

    public int getProfileActiveIndex() { return prefs.getInt("profile_active_index", 0); }

    public void setProfileActiveIndex(int index) { prefs.edit().putInt("profile_active_index", index).apply(); }

    /** Base address (e.g. http://192.168.1.5:8080) that stands in for every outside host; blank = none. */
    public String getOutsideBase() { return str("outside_base"); }

    public void setOutsideBase(String base) { prefs.edit().putString("outside_base", base.trim()).apply(); }

    /**
     * [url] with its scheme, host and port replaced by the outside base when one is set:
     * https://apex.mesh.example/v1/x becomes http://10.0.2.2:8080/v1/x. Unset, [url] is unchanged.
     */
    public String outsideUrl(String url) {
        String base = getOutsideBase();
        if (base.isEmpty()) return url;
        int hostStart = url.indexOf("://");
        int pathStart = hostStart < 0 ? -1 : url.indexOf('/', hostStart + 3);
        String rest = pathStart < 0 ? "" : url.substring(pathStart);
        return base.replaceAll("/+$", "") + rest;
    }

    /** [path] on [host] (host[:port]) through the outside base: http for a bare numeric IP, https for a named host. */
    public String hostUrl(String host, String path) {
        String scheme = host.split(":", -1)[0].matches("[0-9.]*") ? "http" : "https";
        return outsideUrl(scheme + "://" + host + path);
    }

    public void setProfileGallerySize(int size) { prefs.edit().putInt("profile_gallery_size", size).apply(); }

    public int getProfileGallerySize() { return prefs.getInt("profile_gallery_size", 0); }
}
