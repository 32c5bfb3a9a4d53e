/*
 * Backs the inbox filter screen. It builds the spinner options from the login check and the bot
 * flag, and it loads the INBOX features when the check passes. It also turns the selections held
 * by the inherited filterView into filters on the inherited filterHandler. The constructor fills
 * the option list once, and removeFilterAgent edits that same list, which getSpinnerList returns
 * directly. Each createFilterBy method does nothing while filterView is null and reads its
 * selection under a fixed key. Failures from getFeatures go through handleError.
 */
package com.peldavik.qismo.chat.presenter.imp;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.model.feature.FeaturesItem;
import com.lordera.agent.data.repository.ChatRoomRepository;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.handler.filter.FilterHandler;
import com.lordera.agent.util.PeldavikConstant;
import com.lordera.agent.util.SessionManager;
import com.lordera.agent.util.remote.UnauthorizedUtils;
import com.peldavik.qismo.chat.presenter.imp.filter.FilterAllPresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FilterPresenterImpl extends FilterAllPresenter {

    /**
     * getSpinnerList returns this list without copying, so edits made by a caller or by
     * removeFilterAgent show in both places.
     */
    private final List<String> option = new ArrayList<>();
    private final View view;

    public FilterPresenterImpl(FilterHandler filterHandler,
                               MultichannelRepository multichannelRepository,
                               ChatRoomRepository chatRoomRepository,
                               View view) {
        super(filterHandler, multichannelRepository, chatRoomRepository);
        this.view = view;

        // Runs only in the constructor, so the options reflect the session check and BOT_STATUS as
        // they were at construction.
        setSpinnerList();
    }

    private void setSpinnerList() {
        // "Select filter" is always first, and the rest keep this order. For example, when
        // isLoginNot(AGENT) is false and BOT_STATUS is true, the list is Select filter, Channel,
        // Tag, Bot.
        option.add("Select filter");
        option.add("Channel");
        if (SessionManager.isLoginNot(SessionManager.AGENT)) option.add("Agent");
        option.add("Tag");
        if (PeldavikConstant.BOT_STATUS) option.add("Bot");
    }

    public List<String> getSpinnerList() {
        return option;
    }

    public void removeFilterAgent() {
        // Removes the first "Agent" entry if there is one, and does nothing when the constructor
        // left it out.
        option.remove("Agent");
    }

    public void getFeatures() {
        // The same check as in setSpinnerList chooses between fetching features and calling
        // initSpinnerSelection directly; the fetch path never calls initSpinnerSelection here.
        if (SessionManager.isLoginNot(SessionManager.AGENT)) {
            multichannelRepository.getFeatures(false,
                    featureResponse -> {
                        for (FeaturesItem item : featureResponse.getData().getFeatures()) {
                            // onGetFeature fires once for each INBOX section, so several matches
                            // give several calls and no match gives none.
                            if (item.getSection().equals("INBOX")) {
                                view.onGetFeature(item.getFeatures());
                            }
                        }
                    }, throwable -> handleError(throwable, ChatMultichannel.getLineCode(FilterPresenterImpl.class))
            );
        } else {
            view.initSpinnerSelection();
        }
    }

    private void handleError(Throwable throwable, String lineCode) {
        if (UnauthorizedUtils.validate(throwable)) {
            UnauthorizedUtils.postEvent(throwable, lineCode);
        } else {
            view.showErrorMessage(throwable);
        }
    }

    public void onDetach() {
        multichannelRepository.onDetach();
    }

    public void createFilterByChannels() {
        if (filterView != null) {
            //noinspection unchecked
            filterHandler.createFilterByChannels((Set) filterView.getDataFilterResult("channel"),
                    (Set) filterView.getDataFilterResult("multiple_channel"));
        }
    }

    public void createFilterByBot() {
        if (filterView != null) {
            // The bot selection is a single String, not a set.
            filterHandler.createFilterByBot((String) filterView.getDataFilterResult("bot"));
        }
    }

    public void createFilterByTag() {
        if (filterView != null) {
            //noinspection unchecked
            filterHandler.createFilterByTags((Set) filterView.getDataFilterResult("tags"));
        }
    }

    public void createFilterByAgents() {
        if (filterView != null) {
            //noinspection unchecked
            filterHandler.createFilterByAgents((Set) filterView.getDataFilterResult("agents"));
        }
    }

    public void clearFiltered() {
        // Unlike the createFilterBy methods, this does not check filterView first.
        filterHandler.clearFiltered();
    }

    /**
     * this.filterView is the attached view and typeMode is
     * the mode name. "channel" is active only when its mode matches and both channel results are
     * non-null.
     */
    public boolean validateActiveFilter(String typeMode) {
        if (this.filterView == null) {
            return false;
        } else {
            // Every mode other than "channel" is active when the view's mode equals typeMode and
            // that mode's own result is non-null.
            if (typeMode.equals("channel")) {
                return this.filterView.getTypeMode().equals(typeMode)
                        && this.filterView.getDataFilterResult(typeMode) != null
                        && this.filterView.getDataFilterResult("multiple_channel") != null;
            } else {
                return this.filterView.getTypeMode().equals(typeMode)
                        && this.filterView.getDataFilterResult(typeMode) != null;
            }
        }
    }

    public interface View {
        void showErrorMessage(Throwable throwable);

        void initSpinnerSelection();

        void onGetFeature(List<FeaturesItem> featuresResponse);

    }
}
