/*
 * Saves the signed-in account, session data and user as Gson JSON strings under the "account",
 * "sessional" and "user" keys of the private "local" preferences file, and parses them back on
 * request. Each setter overwrites its key with apply, so the write finishes in the background.
 */
package com.lordera.agent.data.datastore.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lordera.agent.data.model.User;
import com.lordera.agent.data.model.account.Account;
import com.lordera.agent.data.model.account.SessionalData;

public class SharedDataLocal {
    private SharedPreferences sharedPreferences;

    public SharedDataLocal(Context context) {
        this.sharedPreferences = context.getSharedPreferences("local", 0);
    }

    public void setAccount(Account account) {
        String json = new Gson().toJson(account);
        sharedPreferences.edit().putString("account", json).apply();
    }

    public Account getAccount() {
        String json = sharedPreferences.getString("account", "");
        // Before anything is saved, the stored value is the empty default, for which Gson returns
        // null, so callers must expect null.
        return new Gson().fromJson(json, Account.class);
    }

    public void setSessional(SessionalData sessionalData) {
        String json = new Gson().toJson(sessionalData);
        sharedPreferences.edit().putString("sessional", json).apply();
    }

    public SessionalData getSessional() {
        String json = sharedPreferences.getString("sessional", "");
        return new Gson().fromJson(json, SessionalData.class);
    }

    public void setUser(User user) {
        String json = new Gson().toJson(user);
        sharedPreferences.edit().putString("user", json).apply();
    }

    public User getUser() {
        String json = sharedPreferences.getString("user", "");
        return new Gson().fromJson(json, User.class);
    }
}
