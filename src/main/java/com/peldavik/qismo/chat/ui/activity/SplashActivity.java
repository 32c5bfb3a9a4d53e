/*
 * Serves as the launch screen. On create it sets a welcome background, zeroes the launcher badge,
 * and wires a presenter and an update checker that both report back through this activity's
 * callbacks. On every resume it asks the presenter whether an update check applies; if not, it
 * routes straight away. Otherwise routing waits for a callback. onForceUpdate compares
 * major.minor.patch versions and may show the update dialog, whose apply and cancel callbacks
 * decide what happens next. Routing always goes through activityIntent, which picks the home or
 * intro screen by login state after a short delay and finishes this activity.
 */
package com.peldavik.qismo.chat.ui.activity;

import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.datastore.local.SharedPrefAppConfig;
import com.lordera.agent.data.datastore.local.SharedPreferencesAuthority;
import com.lordera.agent.data.model.appupdate.AppLatestUpdate;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.util.PeldavikConstant;
import com.lordera.agent.util.SessionManager;
import com.lordera.agent.util.config.PlayStoreUtils;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.imp.SplashScreenPresenterImpl;
import com.peldavik.qismo.chat.ui.dialog.CustomAppUpdateDialog;
import com.peldavik.qismo.chat.util.AppUpdateChecker;

import me.leolin.shortcutbadger.ShortcutBadger;

public class SplashActivity extends AppCompatActivity implements AppUpdateChecker.AppUpdateListener, CustomAppUpdateDialog.CustomAppUpdateDialogListener, SplashScreenPresenterImpl.SplashScreenListener {

    private SplashScreenPresenterImpl presenter;
    private UserRepository userRepository;
    private CustomAppUpdateDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Kept in a field because the delayed login check in activityIntent needs it.
        userRepository = ChatMultichannel.getInstance().getUserRepository();

        SharedPrefAppConfig sharedPreferencesAppConfig = SharedPrefAppConfig.getInstance();
        // The activity is passed as the listener to both the checker and the presenter, so their
        // results arrive through the callback methods below.
        presenter = new SplashScreenPresenterImpl(sharedPreferencesAppConfig, new AppUpdateChecker(this, this),
                this, userRepository);
        // Created once and reused: onForceUpdate shows it and onApplicationUpToDate dismisses it.
        dialog = new CustomAppUpdateDialog(this, this);

        setBackGroundWelcome();
        removeBadgeIcon();
    }

    private void setBackGroundWelcome() {
        getWindow().getDecorView().setBackground(ContextCompat.getDrawable(this, R.drawable.intro_welcome));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so coming back from another app repeats the decision. A false
        // result means no callback will come, so routing must start here.
        if (!presenter.appUpdateChecker()) {
            activityIntent();
        }
    }

    @Override
    public void onUpdateAvailable() {
        presenter.getLatestUpdate();
    }

    @Override
    public void onUpToDate() {
        // Resets the shared flag so that a fallback dialog built in onApply does not force an
        // update.
        PeldavikConstant.APP_FORCE_UPDATE = false;
        activityIntent();
    }

    private void activityIntent() {
        // The 520 ms delay runs on a Handler bound to the calling thread's looper. finish() inside
        // the runnable removes the splash from the back stack once the next screen has been
        // started.
        new Handler().postDelayed(() -> {
            if (ChatMultichannel.checkUserLogin(this, userRepository)) {
                // The session login type comes from the stored user type, and the first-open flag
                // is set from whether that session is an agent.
                SessionManager.setLogin(userRepository.getUserType());
                SessionManager.setIsFirstOpen(SessionManager.isAgent());
                HomePageTabActivity.generateIntent(this);
            } else {
                IntroActivity.generateIntent(this);
            }
            finish();
        }, 520);
    }

    @Override
    public void onApply() {
        // When the Play Store cannot be opened, a new dialog is shown with Play Store opening
        // turned off, using the current global force flag.
        if (!PlayStoreUtils.open(this)) {
            CustomAppUpdateDialog updateDialog = new CustomAppUpdateDialog(this, this);
            updateDialog.setOpenPs(false);
            updateDialog.forceUpdate(PeldavikConstant.APP_FORCE_UPDATE);
            updateDialog.show();
        }
    }

    @Override
    public void onCancel() {
        activityIntent();
    }

    @Override
    public void onForceUpdate(AppLatestUpdate appLatestUpdate, String appVersion) {
        int serverUpdatedVersion;
        int serverUpdatedMinorVersion;
        int serverUpdatedPatchVersion;

        int appMajorVersion;
        int appMinorVersion;
        int appPatchVersion;

        // Both strings must have exactly three numeric parts separated by dots; any other shape
        // makes substring or parseInt throw. For example, "3.12.4" has its first dot at 1, so the
        // major is "3", the minor is the text between the first and last dots ("12"), and the
        // patch follows the last dot ("4").
        String appVersionUpdate = appLatestUpdate.getData().getMobileVersion().getVersion();

        serverUpdatedVersion = Integer.parseInt(appVersionUpdate.substring(0, appVersionUpdate.indexOf(".")));
        appMajorVersion = Integer.parseInt(appVersion.substring(0, appVersion.indexOf(".")));

        serverUpdatedMinorVersion = Integer.parseInt(appVersionUpdate.substring(appVersionUpdate.indexOf(".") + 1, appVersionUpdate.lastIndexOf(".")));
        appMinorVersion = Integer.parseInt(appVersion.substring(appVersion.indexOf(".") + 1, appVersion.lastIndexOf(".")));

        serverUpdatedPatchVersion = Integer.parseInt(appVersionUpdate.substring(appVersionUpdate.lastIndexOf(".") + 1));
        appPatchVersion = Integer.parseInt(appVersion.substring(appVersion.lastIndexOf(".") + 1));

        // A lower major version always forces the update, whatever the server flag says. A lower
        // minor counts only when the majors match, and a lower patch only when major and minor
        // both match. For example, app 2.3.9 against server 2.4.0 takes the minor branch and uses
        // the server's force flag. An equal or newer app reaches the else branch.
        if (appMajorVersion < serverUpdatedVersion) {
            dialog.forceUpdate(true);
            dialog.show();
        } else if (appMinorVersion < serverUpdatedMinorVersion && appMajorVersion == serverUpdatedVersion) {
            dialog.forceUpdate(appLatestUpdate.getData().getMobileVersion().isForceUpdate());
            dialog.show();
        } else if (appPatchVersion < serverUpdatedPatchVersion
                && (appMinorVersion == serverUpdatedMinorVersion && appMajorVersion == serverUpdatedVersion)) {
            dialog.forceUpdate(appLatestUpdate.getData().getMobileVersion().isForceUpdate());
            dialog.show();
        } else {
            // No update is needed, so the presenter's open count is reset before routing
            // continues.
            presenter.setAppOpenCount(0);
            activityIntent();
        }
    }

    @Override
    public void onApplicationUpToDate(String appVersion) {
        // Dismisses the shared dialog in case an earlier callback showed it.
        dialog.dismiss();
        activityIntent();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The presenter is detached on every stop, which can happen before a pending check
        // finishes.
        presenter.onDetach();
    }

    public void removeBadgeIcon() {
        // The stored badge total is zeroed first. If ShortcutBadger reports that removing the
        // count failed, applying a count of 0 is tried instead.
        new SharedPreferencesAuthority(this).setBadgeTotal(0);
        if (!ShortcutBadger.removeCount(this)) {
            ShortcutBadger.applyCount(this, 0);
        }
    }
}
