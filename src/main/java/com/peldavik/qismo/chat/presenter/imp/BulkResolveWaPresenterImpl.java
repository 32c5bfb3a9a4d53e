/*
 * Runs bulk resolution for rooms through MultichannelRepository and reports to BulkResolveWaView.
 * getBulkResolveWa fetches the overall bulk state. resolveWaById starts a repeating resolve for
 * one room, sending progress to the view on the UI thread and the final result to
 * onAfterResolveResult. resolveWaDone and resolveWaAbort also end in onAfterResolveResult, after a
 * single fetch or an abort. All failures go through handleError.
 */
package com.peldavik.qismo.chat.presenter.imp;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.model.bulkresolvewa.BulkResolveWa;
import com.lordera.agent.data.model.bulkresolvewa.BulkResolveWaById;
import com.lordera.agent.data.model.bulkresolvewa.Progress;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.ui.common.BulkResolveWaListener;
import com.lordera.agent.util.remote.UnauthorizedUtils;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

public class BulkResolveWaPresenterImpl {
    private final MultichannelRepository multichannelRepository;
    private final BulkResolveWaView view;

    public BulkResolveWaPresenterImpl(MultichannelRepository multichannelRepository, BulkResolveWaView view) {
        this.multichannelRepository = multichannelRepository;
        this.view = view;
    }

    public void getBulkResolveWa() {
        multichannelRepository.bulkResolveWa(
                bulkResolveWa -> {
                    view.onBulkResolvedResult(bulkResolveWa);
                },
                throwable -> handleError(throwable, ChatMultichannel.getLineCode(BulkResolveWaPresenterImpl.class)));
    }

    /**
     * The listener is handed to the repository alongside the three callbacks; how it is used is
     * decided by bulkResolveWaByIdWithRepeat.
     */
    public void resolveWaById(int roomId, BulkResolveWaListener listener) {
        multichannelRepository.bulkResolveWaByIdWithRepeat(roomId, listener,
                progress -> {
                    // Progress updates are posted to the UI thread before they reach the view; the
                    // other callbacks in this class call the view directly, on whatever thread the
                    // repository uses.
                    PeldavikAndroidUtil.runOnUIThread(() -> view.onResolveProgress(roomId, progress));
                },
                bulkResolveWaById -> {
                    view.onAfterResolveResult(bulkResolveWaById);
                },
                throwable -> handleError(throwable, ChatMultichannel.getLineCode(BulkResolveWaPresenterImpl.class)));
    }

    /**
     * Fetches the room's current state once and reports it the same way as the end of
     * resolveWaById.
     */
    public void resolveWaDone(int roomId) {
        multichannelRepository.getBulkResolveWaById(roomId,
                bulkResolveWaById -> {
                    view.onAfterResolveResult(bulkResolveWaById);
                },
                throwable -> handleError(throwable, ChatMultichannel.getLineCode(BulkResolveWaPresenterImpl.class)));
    }

    public void resolveWaAbort(int roomId) {
        multichannelRepository.bulkResolveWaByIdAbort(roomId,
                bulkResolveWaById -> {
                    view.onAfterResolveResult(bulkResolveWaById);
                },
                throwable -> handleError(throwable, ChatMultichannel.getLineCode(BulkResolveWaPresenterImpl.class)));
    }

    private void handleError(Throwable throwable, String lineCode) {
        if (UnauthorizedUtils.validate(throwable)) {
            UnauthorizedUtils.postEvent(throwable, lineCode);
        } else {
            // The view gets the Throwable itself here, not just its message as in some sibling
            // presenters.
            view.onErrorMessage(throwable);
        }
    }

    public void onDetach() {
        multichannelRepository.onDetach();
    }

    public interface BulkResolveWaView {
        void onBulkResolvedResult(BulkResolveWa bulkResolveWa);

        void onErrorMessage(Throwable throwable);

        void onResolveProgress(int roomId, Progress progress);

        void onAfterResolveResult(BulkResolveWaById bulkResolveWaById);
    }
}
