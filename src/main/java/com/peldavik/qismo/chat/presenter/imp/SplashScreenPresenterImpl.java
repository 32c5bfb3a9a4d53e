/*
 * Splash-screen logic that counts app launches in SharedPrefAppConfig, triggers an update check
 * once the count reaches a limit, and fetches the latest update info from the REST API. The result
 * always reaches the SplashScreenListener through exactly one of its two methods. The Rx request
 * is kept so that onDetach can cancel it.
 */
package com.peldavik.qismo.chat.presenter.imp;

import android.util.Log;

import com.lordera.agent.data.datastore.local.SharedPrefAppConfig;
import com.lordera.agent.data.datastore.remote.QismoRestApi;
import com.lordera.agent.data.model.appupdate.AppLatestUpdate;
import com.lordera.agent.data.repository.UserRepository;
import com.peldavik.qismo.chat.util.AppUpdateChecker;

import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SplashScreenPresenterImpl {
  private final SharedPrefAppConfig appConfig;
  private final UserRepository userRepository;
  private final AppUpdateChecker updateChecker;
  private final SplashScreenListener view;

  private AppUpdateChecker.AppUpdateListener listener;

  private Subscription subscription;

  public SplashScreenPresenterImpl(
      SharedPrefAppConfig appConfig, AppUpdateChecker updateChecker,
      SplashScreenListener view, UserRepository userRepository) {
    this.appConfig = appConfig;
    this.updateChecker = updateChecker;
    this.userRepository = userRepository;
    this.view = view;
  }

  public boolean appUpdateChecker() {
    // The count is incremented before the comparison. For example, a stored count of MAX_OPEN_APP
    // - 1 becomes MAX_OPEN_APP, which starts getLastVersion and returns true. The counter is not
    // reset here, and setAppOpenCount lets the caller do that.
    appConfig.setAppOpenCount(appConfig.getAppOpenCount() + 1);

    if (appConfig.getAppOpenCount() >= SharedPrefAppConfig.MAX_OPEN_APP) {
      updateChecker.getLastVersion();
      return true;
    }
    return false;
  }

  public void getLatestUpdate() {
    String url = SharedPrefAppConfig.getInstance().getBaseUrl();

    // With no checker or no base URL, no request is made and the listener is told the app is
    // current, with a null message.
    if (updateChecker == null || url == null || url.isEmpty()) {
      view.onApplicationUpToDate(null);
    } else {
      this.subscription = QismoRestApi.getInstance()
          .getLatestUpdate()
          .timeout(3600, TimeUnit.MILLISECONDS)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(
              appLatestUpdate -> view.onForceUpdate(appLatestUpdate, updateChecker.getAppVersion()),
              throwable -> view.onApplicationUpToDate(throwable.getMessage()));
    }

  }

  public void onDetach() {
    if (subscription != null)
      subscription.unsubscribe();
  }

  public void setAppOpenCount(int count) {
    appConfig.setAppOpenCount(count);
  }

  private void isLog(String message) {
    Log.e("AppOpenCount", message);
  }

  public interface SplashScreenListener {
    void onForceUpdate(AppLatestUpdate latestUpdate, String appVersion);

    void onApplicationUpToDate(String message);
  }
}
