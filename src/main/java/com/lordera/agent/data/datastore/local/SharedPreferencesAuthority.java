/*
 * Stores the provider authorities string and an unread badge total in the private
 * "com.peldavik.chat" preferences file. It uses one editor created in the constructor and writes
 * with commit, so each write is done synchronously before the setter returns.
 */
package com.lordera.agent.data.datastore.local;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesAuthority {
    private final SharedPreferences sp;
    private final SharedPreferences.Editor spe;

    public SharedPreferencesAuthority(Context context) {
        this.sp = context.getSharedPreferences("com.peldavik.chat", Context.MODE_PRIVATE);
        this.spe = sp.edit();
    }

    public void resetAll() {
        // Only the authorities are reset; the badge total keeps its value.
        setProviderAuthorities("");
    }

    public void setProviderAuthorities(String providerAuthorities) {
        spe.putString("providerAuthorities", providerAuthorities);
        spe.commit();
    }

    public String getProviderAuthorities() {
        return sp.getString("providerAuthorities", "");
    }

    public void setBadgeTotal(Integer badgeTotal) {
        spe.putInt("badge_total", badgeTotal);
        spe.commit();
    }

    public int getBadgeTotal() {
        return sp.getInt("badge_total", 0);
    }
}
