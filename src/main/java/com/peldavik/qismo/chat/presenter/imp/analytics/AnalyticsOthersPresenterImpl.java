/*
 * Combines the analytics URL requests (overall, per agent, and credit for one channel) with a
 * cached lookup of the WaChannelsItem list. URL results go to an AnalyticsOthersListener with the
 * requested range. The channel list comes back through an Action callback supplied on each call.
 * getWaChannel fetches from ChatRoomRepository only until a list is stored in waChannel; after
 * that it answers from the field. onDetach detaches only the multichannel repository and leaves a
 * channel fetch in flight running.
 */
package com.peldavik.qismo.chat.presenter.imp.analytics;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.common.Action;
import com.lordera.agent.data.model.channel.WaChannelsItem;
import com.lordera.agent.data.repository.ChatRoomRepository;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.util.remote.UnauthorizedUtils;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AnalyticsOthersPresenterImpl{

    private AnalyticsOthersListener view;
    private final UserRepository userRepository;
    private final MultichannelRepository multichannelRepository;
    private final ChatRoomRepository chatRoomRepository;
    /**
     * Holds the list cached by getWaChannel; null means not loaded yet. It is written only on the
     * main thread, by the fetch callback.
     */
    private List<WaChannelsItem> waChannel;

    public AnalyticsOthersPresenterImpl(UserRepository userRepository, MultichannelRepository multichannelRepository, ChatRoomRepository chatRoomRepository) {
        this.userRepository = userRepository;
        this.multichannelRepository = multichannelRepository;
        this.chatRoomRepository = chatRoomRepository;
    }

    public void setAnalyticsListener(AnalyticsOthersListener view) {
        this.view = view;
    }

    public void getAnalytics(String range) {
        multichannelRepository.getAnalytics(userRepository.getAppIdUser(), range, jsonObject -> {
            String url = jsonObject.get("data").getAsJsonObject().get("analytics_url").getAsString();
            if (url != null){
                view.onAnalyticsReadyToLoad(range, url);
            }
        }, throwable -> {
            handleError(range, throwable, ChatMultichannel.getLineCode(AnalyticsOthersPresenterImpl.class));
        });
    }

    public void getAgentAnalytics(String range, int agentId, String source) {
        multichannelRepository.getAgentAnalytics(userRepository.getAppIdUser(), range, agentId, source, jsonObject -> {
            String url = jsonObject.get("data").getAsJsonObject().get("analytics_url").getAsString();
            if (url != null){
                view.onAnalyticsReadyToLoad(range, url);
            }
        }, throwable -> {
            handleError(range, throwable, ChatMultichannel.getLineCode(AnalyticsOthersPresenterImpl.class));
        });
    }
    /**
     * Unauthorized errors are posted with this class's line code. Other errors reach showError
     * only when getMessage is non-null.
     */
    private void handleError(String range, Throwable throwable, String lineCode) {
        if (UnauthorizedUtils.validate(throwable)) {
            UnauthorizedUtils.postEvent(throwable,lineCode);
        }else {
            if (throwable.getMessage() != null){
                view.showError(range, throwable);
            }
        }
    }

    public void getAnalyticsWaCredit(String range, int channel_id) {
        // Credit analytics for one channel id use the same reply shape, data.analytics_url, and
        // the same error path as the other requests.
        multichannelRepository.getAnalyticsWaCredit(userRepository.getAppIdUser(), range, channel_id, jsonObject -> {
            String url = jsonObject.get("data").getAsJsonObject().get("analytics_url").getAsString();
            if (url != null){
                view.onAnalyticsReadyToLoad(range, url);
            }
        }, throwable -> {
            handleError(range, throwable, ChatMultichannel.getLineCode(AnalyticsOthersPresenterImpl.class));
        });
    }

    public void onDetach() {
        multichannelRepository.onDetach();
    }

    public void getWaChannel(Action<List<WaChannelsItem>> callback) {
        // If the server returned a null channel list, waChannel stays null and the next call
        // fetches again. Two calls made before the first reply each start their own fetch.
        if (waChannel == null) {
            // The request runs on the io scheduler and delivers on the Android main thread, so
            // callback runs there. On failure the error is only printed and callback is never
            // invoked.
            chatRoomRepository.getChannel()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(channels -> {
                                waChannel = channels.getData().getWaChannels();
                                callback.call(channels.getData().getWaChannels());
                            }
                            , Throwable::printStackTrace
                    );
        } else {
            // On the cached path, callback runs synchronously on the caller's thread with the
            // stored list.
            callback.call(waChannel);
        }
    }

    public interface AnalyticsOthersListener {
        void showError(String range, Throwable throwable);
        void onAnalyticsReadyToLoad(String range, String url);
    }
}
