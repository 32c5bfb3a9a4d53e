/*
 * Presenter that loads the message history of one contact conversation and passes it to an
 * attached view. Callers must call onAttach and setConvesationParam before
 * requestContactConversationDetail, because that method reads both the view and the contact and
 * conversation ids. onDetach cancels the fetch that was started most recently.
 */
package com.peldavik.qismo.chat.presenter.imp.contact;

import com.lordera.agent.data.model.contact.conversation.ConversationDataParam;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.data.repository.UserRepository;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

import java.util.List;

import rx.Subscription;

public class ContactConversationPresenterImpl {
    private final MultichannelRepository multichannelRepository;
    private final UserRepository userRepository;
    private ConversationDataParam param;
    private ContactConversationView view;
    private Subscription subscriptionContactConversationDetail;

    public ContactConversationPresenterImpl(MultichannelRepository multichannelRepository, UserRepository userRepository) {
        this.multichannelRepository = multichannelRepository;
        this.userRepository = userRepository;
    }

    public void onAttach(ContactConversationView view) {
        this.view = view;
    }

    public ConversationDataParam getConvesationParam() {
        return param;
    }

    public void setConvesationParam(ConversationDataParam param) {
        this.param = param;
    }

    /**
     * cursorAfter is passed through unchanged. Each call overwrites the stored subscription, so
     * onDetach can cancel only the latest one.
     */
    public void requestContactConversationDetail(Long cursorAfter) {
        // The access token is read from userRepository on every call. The view::... method
        // references capture the view held at this moment, so a later onAttach does not redirect
        // this result.
        subscriptionContactConversationDetail = multichannelRepository.getContactConversationDetail(param.getContactId(),
                param.getConversationId(), userRepository.getTokenQismo(), cursorAfter,
                view::onConversations,
                view::onError
        );
    }

    public void onDetach() {
        if (subscriptionContactConversationDetail != null) {
            subscriptionContactConversationDetail.unsubscribe();
        }
    }

    public interface ContactConversationView {

        void onConversations(List<PeldavikComment> comments);

        void onError(Throwable throwable);
    }
}
