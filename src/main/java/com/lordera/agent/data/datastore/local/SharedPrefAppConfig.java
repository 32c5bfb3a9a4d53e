/*
 * Keeps app-level settings: the base URL, a JSON list of opened app IDs, the channel IDs, a server
 * config object, an open counter, a file-permission flag and app-rating state. Getters fall back
 * to fixed defaults when a key is absent, and every setter writes with apply. The app ID list is
 * updated by reading the stored JSON, merging one ID into it and writing the whole list back.
 */
package com.lordera.agent.data.datastore.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lordera.agent.data.model.appid.DataQismoAppIds;
import com.lordera.agent.data.model.appid.QismoAppId;
import com.lordera.agent.util.config.Configuration;
import com.peldavik.sdk.chat.core.PeldavikCore;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Process-wide store for app settings in the "app_config" preferences file. It is created on first
 * use from the Peldavik application context.
 */
public class SharedPrefAppConfig {
    public static final int MAX_OPEN_APP = 10;
    private static SharedPrefAppConfig instance;
    private final SharedPreferences sharedPreferences;

    private SharedPrefAppConfig(Context context) {
        this.sharedPreferences = context.getSharedPreferences("app_config", 0);
    }

    /**
     * Creates the instance on the first call; the second null check inside the lock stops a thread
     * that waited on the lock from creating a second one.
     */
    public static SharedPrefAppConfig getInstance() {
        if (instance == null) {
            synchronized (SharedPrefAppConfig.class) {
                if (instance == null) {
                    instance = new SharedPrefAppConfig(PeldavikCore.getApps().getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Saving a base URL also marks the first open as done, and this is the only place in this
     * class that makes isFirstOpenApp return false.
     */
    public void setBaseUrl(String baseUrl) {
        sharedPreferences.edit()
                .putString("qismo_base_url", baseUrl)
                .putBoolean("first_open_app", false)
                .apply();
    }

    public void setQismoAppIds(String appId) {
        String json = new Gson().toJson(addOrUpdateAppId(appId));
        sharedPreferences.edit().putString("qismo_app_id", json).apply();
    }

    /**
     * Merges appId into the stored list. A matching entry is replaced in place, otherwise a new
     * one is appended, and a missing record or list yields a fresh one-entry list. With stored [A,
     * B], B gives [A, B] with B rebuilt, and C gives [A, B, C].
     */
    private DataQismoAppIds addOrUpdateAppId(String appId) {
        DataQismoAppIds dataQismoAppIdsOld = getQismoAppIds();
        boolean isOpened = false;
        if (dataQismoAppIdsOld != null) {
            if (dataQismoAppIdsOld.getAppIds() != null) {
                for (int i = 0; i < dataQismoAppIdsOld.getAppIds().size(); i++) {
                    if (Objects.equals(dataQismoAppIdsOld.getAppIds().get(i).getAppId(), appId)) {
                        // Removing and then inserting at the same index keeps the entry's
                        // position; the break means only the first match is replaced.
                        dataQismoAppIdsOld.getAppIds().remove(i);
                        dataQismoAppIdsOld.getAppIds().add(i, new QismoAppId(appId));
                        isOpened = true;
                        break;
                    }
                }
                if (!isOpened) {
                    dataQismoAppIdsOld.getAppIds().add(new QismoAppId(appId));
                }
                return dataQismoAppIdsOld;
            } else {
                return createNewAppIds(appId);
            }
        } else {
            return createNewAppIds(appId);
        }
    }

    private DataQismoAppIds createNewAppIds(String appId) {
        QismoAppId qismoAppId = new QismoAppId(appId);
        DataQismoAppIds dataQismoAppIds = new DataQismoAppIds();
        List<QismoAppId> appIds = new ArrayList<>();
        appIds.add(qismoAppId);
        dataQismoAppIds.setAppIds(appIds);
        return dataQismoAppIds;
    }

    public DataQismoAppIds getQismoAppIds() {
        String json = sharedPreferences.getString("qismo_app_id", "");
        // Returns null when nothing has been stored, since Gson yields null for the empty default.
        return new Gson().fromJson(json, DataQismoAppIds.class);
    }

    public String getBaseUrl() {
        // Falls back to Configuration.BASE_URL until setBaseUrl has run.
        return sharedPreferences.getString("qismo_base_url", Configuration.BASE_URL);
    }

    public int getAppOpenCount() {
        return sharedPreferences.getInt("app_open_count", 0);
    }

    public void setAppOpenCount(int count) {
        sharedPreferences.edit().putInt("app_open_count", count).apply();
    }

    public void setChannelIds(String channelIds) {
        sharedPreferences.edit().putString("channel_ids", channelIds).apply();
    }

    public String getChannelIds() {
        return sharedPreferences.getString("channel_ids", "");
    }

    public void setConfig(JsonObject config) {
        sharedPreferences
                .edit()
                .putString("config", config.toString())
                .apply();
    }

    public JsonObject getConfig() {
        String config = sharedPreferences.getString("config", "");
        // An empty string means no config was saved, so null is returned instead of parsing it.
        if (!config.isEmpty()) {
            return new Gson().fromJson(config, JsonObject.class);
        } else {
            return null;
        }
    }

    public void setPermissionAllFiles30(boolean isPermission) {
        sharedPreferences
                .edit()
                .putBoolean("permission", isPermission)
                .apply();
    }

    public boolean getPermissionAllFiles30() {
        // Defaults to true when the flag was never written.
        return sharedPreferences.getBoolean("permission", true);
    }


    public boolean isFirstOpenApp() {
        return sharedPreferences.getBoolean("first_open_app", true);
    }

    public void setStarAppRatingStar(float star) {
        sharedPreferences.edit().putFloat("star_app_rating", star).apply();
    }

    public float getStarAppRatingStar() {
        // 0 means no rating has been stored yet.
        return sharedPreferences.getFloat("star_app_rating", 0f);
    }

    public void setAppRatingDate(String date) {
        Log.i("validateTimeSave: ", date);
        sharedPreferences.edit().putString("app_rating_date", date).apply();
    }

    public String getAppRatingDate() {
        return sharedPreferences.getString("app_rating_date", "");
    }


}
