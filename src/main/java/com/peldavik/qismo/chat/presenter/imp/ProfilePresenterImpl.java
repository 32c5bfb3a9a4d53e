/*
 * Presenter for the profile screen that calls UserRepository and sends the results to the
 * ProfilePresenter it holds as its view. Loading, saving and photo upload all pass failures to
 * handleError, which posts unauthorized errors as an event and shows the others. The industry list
 * is shared state: getListIndustry fills it and getSpinnerPosition searches it. Logout clears the
 * SDK user, the repository session and the app session, in that order.
 */
package com.peldavik.qismo.chat.presenter.imp;

import android.content.Context;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.datastore.local.SharedDataLocal;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.util.SessionManager;
import com.lordera.agent.util.remote.UnauthorizedUtils;
import com.peldavik.qismo.chat.Chat;
import com.peldavik.qismo.chat.presenter.ProfilePresenter;
import com.peldavik.sdk.chat.core.PeldavikCore;

import java.util.ArrayList;
import java.util.List;

public class ProfilePresenterImpl {
  /**
   * Empty until getListIndustry runs. Until then getSpinnerPosition returns 0 for any input.
   */
  private final List<String> listIndustry = new ArrayList<>();
  private final UserRepository userRepository;
  private final ProfilePresenter view;

  public ProfilePresenterImpl(ProfilePresenter view, UserRepository userRepository) {
    this.view = view;
    this.userRepository = userRepository;
  }

  public void loadUser() {
    userRepository.getCurrentUser(view::showUser, throwable -> handleError(throwable, ChatMultichannel.getLineCode(ProfilePresenterImpl.class)));
  }

  public void getProfile() {
    // The first callback starts a forced session logout tagged with this class's line code. The
    // profile goes to the view.
    userRepository.getProfile(aBoolean -> ChatMultichannel.getInstance().sessionForceLogout(ChatMultichannel.getLineCode(ProfilePresenterImpl.class)), view::setProfile, throwable -> handleError(throwable, ChatMultichannel.getLineCode(ProfilePresenterImpl.class)));
  }

  private void updateProfile(String type ,String name, String avatarUrl, String email, String address,
                             String industry, String phoneNumber, String companyName, String billingEmail1,
                             String billingEmail2, String billingEmail3) {

    userRepository.updateProfile(type ,name, avatarUrl, email, address, industry, phoneNumber, companyName,
            billingEmail1, billingEmail2, billingEmail3, view::onProfileUpdate,
            e -> handleError(e, ChatMultichannel.getLineCode(ProfilePresenterImpl.class)));
  }

  public void uploadPhoto(String path) {
    view.progressDialog();
    // The first callback does nothing. On success the uploaded uri goes to the view. On failure
    // the error is reported and then the progress dialog shown at the start is dismissed.
    userRepository.uploadPhoto(path, data -> {
    }, uri -> view.onUploadSuccess(uri), throwable -> {
      handleError(throwable, ChatMultichannel.getLineCode(ProfilePresenterImpl.class));
      view.progressDialogDismiss();
    });
  }

  public void saveProfile(String name, String avatarUrl, String email, String address,
                          String industry, String phoneNumber, String companyName, String billingEmail1,
                          String billingEmail2, String billingEmail3) {

    // An ADMIN user type saves as "admin", and any other type saves as "agent".
    if (userRepository.getUserType() == SessionManager.ADMIN) {
      updateProfile("admin" ,name, avatarUrl, email, address, industry, phoneNumber, companyName,
              billingEmail1, billingEmail2, billingEmail3);
    } else {
      updateProfile("agent" ,name, avatarUrl, email, address, industry, phoneNumber, companyName,
              billingEmail1, billingEmail2, billingEmail3);
    }
  }

  public void changePassword(String old_password, String new_password, String confirm_new_password) {
    // A mismatch is reported locally and no request is sent. The comparison is exact and
    // case-sensitive.
    if (new_password.equals(confirm_new_password)) {
      userRepository.changePassword(old_password, new_password,
              confirm_new_password, data -> view.onChangePasswordSuccess(data), err -> {
                // Unauthorized errors are posted as an event. Other errors give the view the
                // server's message.
                if (isUnAuthorized(err)) {
                  handleError(err, ChatMultichannel.getLineCode(ProfilePresenterImpl.class));
                } else {
                  view.onChangePasswordError(err.getMessage());
                }
              });
    } else {
      view.showError("Please, check your inserting password!");
    }
  }

  public void setUser(Context context, final int userMode) {
    userRepository.getCurrentUser(user -> {
      // The fetched user's type is replaced by userMode before it is written to local storage
      // built from the given context.
      user.setType(userMode);
      SharedDataLocal sdo = new SharedDataLocal(context);
      sdo.setUser(user);
    }, error -> {
      handleError(error, ChatMultichannel.getLineCode(ProfilePresenterImpl.class));
    });
  }

  public List<String> getListIndustry() {
    // Each call appends these entries to the shared list and returns that same list. Index 0 holds
    // the placeholder prompt.
    listIndustry.add("Your Industry here");
    listIndustry.add("Automotive");
    listIndustry.add("Banking & Finance");
    listIndustry.add("Consumer Goods");
    listIndustry.add("Pharmaceutical");
    listIndustry.add("Energy");
    listIndustry.add("Mining");
    listIndustry.add("Government");
    listIndustry.add("Healthcare");
    listIndustry.add("Insurance");
    listIndustry.add("Manufacturing");
    listIndustry.add("Media & Entertainment");
    listIndustry.add("Retail");
    listIndustry.add("Property");
    listIndustry.add("Transportation");
    listIndustry.add("Telecommunications");
    listIndustry.add("Other");
    return listIndustry;
  }

  public int getSpinnerPosition(String item) {
    // Returns the index of the first exact match. A null, empty or unknown item gives 0, the
    // placeholder. For example, "Energy" gives 5 once the list is filled.
    int idx = 0;

    if (item != null && !item.equals("")) {
      for (int i = 0; i < listIndustry.size(); i++) {
        if (listIndustry.get(i).equals(item))
          return i;
      }
    }

    return idx;
  }

  public void logout() {
    PeldavikCore.clearUser();
    userRepository.logout();
    Chat.getInstance().onForceLogout();
  }

  public void onDetach() {
    userRepository.onDetach();
  }

  private void handleError(Throwable throwable, String lineCode) {
    if (isUnAuthorized(throwable)) {
      UnauthorizedUtils.postEvent(throwable, lineCode);
    } else view.showError(throwable.getMessage());
  }

  private boolean isUnAuthorized(Throwable throwable) {
    return UnauthorizedUtils.validate(throwable);
  }
}
