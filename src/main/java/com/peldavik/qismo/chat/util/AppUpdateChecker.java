package com.peldavik.qismo.chat.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

/**
 * this class for get version update from play store
 */

public class AppUpdateChecker {

    public interface AppUpdateListener{
        void onUpdateAvailable();
        void onUpToDate();
    }

    private final Activity activity;
    private final AppUpdateListener listener;
    private final AppUpdateManager appUpdateManager;
    private PackageInfo pInfo = null;

    public AppUpdateChecker(@NonNull Activity activity, AppUpdateListener listener){
        this.activity = activity;
        this.listener = listener;
        // Creates instance of the manager
        appUpdateManager = AppUpdateManagerFactory.create(activity);


        // If the lookup fails, pInfo stays null. The version code then reads 0 and the version
        // name reads "".
        try {
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    public void getLastVersion(){
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener((AppUpdateInfo appUpdateInfo) -> {
            // Any difference from the installed code counts as an update, whichever side is
            // higher. When Play cannot answer (no official store on the device, no connection),
            // the server's latest version decides.
            if (appUpdateInfo != null && appUpdateInfo.availableVersionCode() != getAppVersionCode()) {
                listener.onUpdateAvailable();
            } else {
                listener.onUpToDate();
            }
        }).addOnFailureListener(error -> listener.onUpdateAvailable());
    }



    public int getAppVersionCode(){
        return pInfo != null ? pInfo.versionCode : 0;
    }

    public String getAppVersion(){
        return pInfo != null ? pInfo.versionName : "";
    }

}
