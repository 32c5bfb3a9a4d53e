/*
 * Holds the chat list filter choices in the private "filter" preferences file: bot mode, tags,
 * agent IDs with their search text, and several channel selections. The constructor wipes the
 * file, so filters start empty each time a new object is built and last only as long as the shared
 * instance from getInstance. Sets are stored as string sets, and the clear methods each remove a
 * single group of keys.
 */
package com.lordera.agent.data.datastore.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.lordera.agent.handler.filter.ChatFilterHandler;

import java.util.ArrayList;
import java.util.Set;

public class SharedPrefFilter {


    private final SharedPreferences sharedPrefs;
    private static final String MY_APP_PREFERENCES = "filter";
    private static final String CHOOSE_CHANNEL = "choose_channel";
    private static final String SEARCH_AGENTS = "asearch_gents";
    public static final String TAGS = "tags";
    public static final String AGENTS = "agents";
    public static final String BOT = "bot";
    public static final String CHANNEL = "channel";
    public static final String MULTIPLE_CHANNEL = "multiple_channel";

    private static SharedPrefFilter instance;

    public SharedPrefFilter(Context ctx) {

        this.sharedPrefs = ctx.getApplicationContext().getSharedPreferences(MY_APP_PREFERENCES, Context.MODE_PRIVATE);
        clearData();
    }

    /**
     * Synchronized lazy creation; the first caller's context is used, and its application context
     * is what the preferences are opened with.
     */
    public static synchronized SharedPrefFilter getInstance(Context ctx) {
        if (instance == null)
            instance = new SharedPrefFilter(ctx);
        return instance;
    }

    public String getBotMode() {
        // Defaults to the NOT_ACTIVE bot mode name when no bot filter is set.
        return sharedPrefs.getString(BOT, ChatFilterHandler.BOT_MODE.NOT_ACTIVE.toString());
    }

    public void setBotMode(String botMode) {
        SharedPreferences.Editor myEdit = sharedPrefs.edit();
        myEdit.putString(BOT, botMode);
        myEdit.apply();
    }

    public Set<String> getTags() {
        // Returns null, not an empty set, when no tags are stored.
        return sharedPrefs.getStringSet(TAGS, null);
    }

    public void setTags(Set<String> tags) {
        SharedPreferences.Editor myEdit = sharedPrefs.edit();
        myEdit.putStringSet(TAGS, tags);
        myEdit.apply();

    }

    /**
     * Converts the stored string set to Integer objects in the set's iteration order, so the order
     * is not fixed. A missing or empty set gives an empty array, and any non-numeric entry makes
     * Integer.parseInt throw NumberFormatException.
     */
    public Integer[] getAgentIds() {
        Set<String> set = sharedPrefs.getStringSet(AGENTS, null);
        if (set != null && set.size() > 0) {
            ArrayList<String> stringArrayList = new ArrayList<>(set);
            Integer[] agentIds = new Integer[stringArrayList.size()];

            for (int i = 0; i < stringArrayList.size(); i++) {
                agentIds[i] = Integer.parseInt(stringArrayList.get(i));
            }
            return agentIds;
        }
        return new Integer[0];
    }

    public void setAgentIds(Set<String> set) {
        SharedPreferences.Editor myEdit = sharedPrefs.edit();
        myEdit.putStringSet(AGENTS, set);
        myEdit.apply();
    }

    public String getChooseChannel() {
        return sharedPrefs.getString(CHOOSE_CHANNEL, "");
    }

    public void setChooseChannel(String channels) {
        SharedPreferences.Editor myEdit = sharedPrefs.edit();
        myEdit.putString(CHOOSE_CHANNEL, channels);
        myEdit.apply();
    }

    public Set<String> getChannel() {
        return sharedPrefs.getStringSet(CHANNEL, null);
    }

    public void setChannel(Set<String> channel) {
        SharedPreferences.Editor myEdit = sharedPrefs.edit();
        myEdit.putStringSet(CHANNEL, channel);
        myEdit.apply();
    }

    public Set<String> getMultipleChannel() {
        return sharedPrefs.getStringSet(MULTIPLE_CHANNEL, null);
    }

    public void setMultipleChannel(Set<String> multipleChannel) {
        SharedPreferences.Editor myEdit = sharedPrefs.edit();
        myEdit.putStringSet(MULTIPLE_CHANNEL, multipleChannel);
        myEdit.apply();
    }

    /**
     * Reset Method
     **/
    public void clearData() {
        // Clears every key in the filter file, including any key not named by the constants here.
        sharedPrefs.edit().clear().apply();
    }

    public void clearFilterChannel() {
        // Each key is removed through its own editor and apply, so the three removals are not one
        // atomic edit.
        sharedPrefs.edit().remove(CHANNEL).apply();
        sharedPrefs.edit().remove(CHOOSE_CHANNEL).apply();
        sharedPrefs.edit().remove(MULTIPLE_CHANNEL).apply();
    }


    public String getSearchText() {
        // Returns null when no search text has been stored.
        return sharedPrefs.getString(SEARCH_AGENTS, null);
    }

    public void setSearchText(String searchText) {
        SharedPreferences.Editor myEdit = sharedPrefs.edit();
        myEdit.putString(SEARCH_AGENTS, searchText);
        myEdit.apply();
    }

    public void clearBotFilter() {
        sharedPrefs.edit().remove(BOT).apply();
    }

    public void clearTags() {
        sharedPrefs.edit().remove(TAGS).apply();
    }

    public void clearAgentIds() {
        sharedPrefs.edit().remove(AGENTS).apply();
        // Agent search text is cleared together with the agent IDs.
        sharedPrefs.edit().remove(SEARCH_AGENTS).apply();
    }
}
