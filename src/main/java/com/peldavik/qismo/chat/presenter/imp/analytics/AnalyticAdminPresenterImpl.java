/*
 * Loads the signed-in user's profile and the feature list for an admin analytics screen, and
 * reports results to the AnalyticAdminListener given at construction. getFeatures narrows the
 * feature tree to analytics entries before calling onGetFeature. Both requests send failures
 * through handleError. onDetach detaches both repositories used by the requests.
 */
package com.peldavik.qismo.chat.presenter.imp.analytics;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.model.feature.FeaturesItem;
import com.lordera.agent.data.repository.ChatRoomRepository;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.util.remote.UnauthorizedUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public class AnalyticAdminPresenterImpl{

    private UserRepository userRepository;
    private ChatRoomRepository chatRoomRepository;
    private Subscription subscriptionGetChannels;
    private AnalyticAdminListener view;
    private MultichannelRepository multichannelRepository;

    public AnalyticAdminPresenterImpl(AnalyticAdminListener view, UserRepository userRepository,
                                      ChatRoomRepository chatRoomRepository,
                                      MultichannelRepository multichannelRepository) {
        this.view = view;
        this.userRepository = userRepository;
        this.chatRoomRepository = chatRoomRepository;
        this.multichannelRepository = multichannelRepository;
    }

    public void getProfile() {
        // A role switch reported to the first callback ends the session through a forced logout
        // keyed by this class's line code. Errors on the last callback only go through
        // handleError. A successful profile is ignored.
        userRepository.getProfile(roleSwitched -> {
            String lineCode = ChatMultichannel.getLineCode(AnalyticAdminPresenterImpl.class);
            ChatMultichannel.getInstance().sessionForceLogout(lineCode);
        }, profile -> {
        }, throwable -> {
            handleError(throwable, ChatMultichannel.getLineCode(AnalyticAdminPresenterImpl.class));
        });
    }

    /**
     * UnauthorizedUtils.validate decides whether a failure counts as unauthorized. Those failures
     * are posted as an event tagged with the line code and are not shown. Every other failure goes
     * to errorMessage, and getMessage is passed through unchecked, so the text may be null.
     */
    private void handleError(Throwable throwable, String lineCode) {
        if (UnauthorizedUtils.validate(throwable)) {
            UnauthorizedUtils.postEvent(throwable,lineCode);
        }else {
            view.errorMessage(throwable.getMessage());
        }
    }

    public void getFeatures() {
        // Builds one flat list for the view from three kinds of top-level section and drops all
        // other sections. Example: ANALYTICS with children A and B, OUTBOUND with children X and
        // SELF_TOP_UP_CREDIT, and CHAT gives [A, B, SELF_TOP_UP_CREDIT], in that order.
        multichannelRepository.getFeatures(false, feature -> {
            List<FeaturesItem> analyticsFeatures = new ArrayList<>();
            for (FeaturesItem item : feature.getData().getFeatures()) {
                if (item.getSection().equals("ANALYTICS")) {
                    analyticsFeatures.addAll(item.getFeatures());
                }
                else if (item.getSection().equals("OUTBOUND")) {
                    for (FeaturesItem feature1 : item.getFeatures()) {
                        if (feature1.getName().equals("SELF_TOP_UP_CREDIT")) {
                            analyticsFeatures.add(feature1);
                        }
                    }
                }
                else if (item.getSection().equals("SELF_TOP_UP_CREDIT")) {
                    analyticsFeatures.add(item);
                }
            }
            // This is called even when no section matched, so the view can receive an empty list.
            view.onGetFeature(analyticsFeatures);
        }, throwable -> {
            handleError(throwable, ChatMultichannel.getLineCode(AnalyticAdminPresenterImpl.class));
        });
    }

    public void onDetach() {
        userRepository.onDetach();
        multichannelRepository.onDetach();
        if (subscriptionGetChannels != null) {
            subscriptionGetChannels.unsubscribe();
        }
    }

    public interface AnalyticAdminListener {
        void errorMessage(String message);
        void onGetFeature(List<FeaturesItem> data);
    }
}
