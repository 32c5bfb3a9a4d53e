/*
 * Runs the flows for choosing and sending message templates from an open chat room.
 * setDataForRequest supplies the room, user, channel and phone, and setComponentView supplies the
 * component that returns selected values by Type key and receives results; both must be called
 * before any fetch or send, because the callbacks read them. sendBroadcastTemplate checks the
 * user's sessions and then either requests a charge estimate or sends at once through
 * generateResult. After an estimate, showEstimationPopupOrSend reads a config flag to decide
 * between showing a popup and sending. onDetach unsubscribes every stored subscription.
 */
package com.lordera.agent.presenter.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.common.Action;
import com.lordera.agent.data.model.wapricing.broadcast.data.HsmTemplatesItem;
import com.lordera.agent.data.model.wapricing.broadcast.send.RequestBroadcast;
import com.lordera.agent.data.model.wapricing.credits.WaCredits;
import com.lordera.agent.data.model.wapricing.session.Data;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.presenter.OpenSessionChatPresenter;
import com.lordera.agent.ui.dialog.CustomWaSessionChatDialog;
import com.lordera.agent.util.remote.HttpErrorUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;

import rx.Subscription;

public class OpenSessionChatPresenterImpl implements OpenSessionChatPresenter {

    /**
     * Used in three ways: as the kind of template chosen (curentType), as keys passed to
     * ComponentView.getResult to fetch a selected value, and as codes passed to
     * onNotAvailableResult and onSuccessSend.
     */
    public enum Type {
        WA_HSM_24,
        WA_HSM_24_ID,
        BROADCAST,
        BROADCAST_ID,
        DISABLE,
        EMPTY,
        SHOW_POPUP,
        ERROR
    }

    private final OpenSessionChatView view;
    private ComponentView componentView;
    private final MultichannelRepository multichannelRepository;

    private final List<HsmTemplatesItem> broadcastList = new ArrayList<>();

    private long roomId;
    private int channelId = 0;
    private String waUserId = "";
    private String channelName;
    private boolean hsm24Enabled = false;
    /**
     * WA_HSM_24 selects the template-24 path; any other value is handled as a broadcast in
     * getEstimationCharge and generateResult.
     */
    private Type curentType = Type.WA_HSM_24;
    private float price = 1;
    private String phone;

    private String priceType = "";

    private String currentBroadcastName = "";

    /**
     * Last total page count reported by the repository for the current broadcast query, used by
     * getWaBroadcastTemplate to stop paging past the end.
     */
    private int totalPageBroadcast = 1;

    private Subscription subscriptionWaBroadcast,
            subscriptionSendWaBroadcast,
            subscriptionEstimationCharge,
            subscriptionWaSession,
            subscriptionWaCredits,
            subscriptionGetConfigs;

    public OpenSessionChatPresenterImpl(OpenSessionChatView view, MultichannelRepository repository) {
        this.view = view;
        this.multichannelRepository = repository;
    }

    /**
     * Clears the cached broadcasts and paging state so that a newly attached component starts from
     * page 1 with no query.
     */
    @Override
    public void setComponentView(Type typeResult, ComponentView view) {
        this.curentType = typeResult;
        this.componentView = view;
        broadcastList.clear();
        totalPageBroadcast = 1;
        currentBroadcastName = "";
    }

    /**
     * Fetches the template even when hsm24Enabled is false, and then only reports DISABLE. A
     * failed fetch reports WA_HSM_24 as not available. channelId must already be set.
     */
    @Override
    public void getWaHsm24MessageTemplate() {
        multichannelRepository.getWaMessageTemplate(channelId, waMessagetemplate -> {
            if (hsm24Enabled) {
                componentView.onResult(waMessagetemplate.getData().getMessageTemplate());
            } else {
                componentView.onNotAvailableResult(OpenSessionChatPresenterImpl.Type.DISABLE);
            }
        }, throwable -> {
            throwable.printStackTrace();
            componentView.onNotAvailableResult(OpenSessionChatPresenterImpl.Type.WA_HSM_24);
        });
    }

    @Override
    public void setFirstWaBroadcastTemplate(List<HsmTemplatesItem> broadcasts) {
        // Passes the integer 2 to onResult, then filters the given list with an empty query, which
        // keeps every item whose channel name equals channelName.
        componentView.onResult(2);
        filerBroadcastList("", broadcasts);
    }

    @Override
    public void getWaBroadcastTemplate(String query, String category, int page) {
        // Stops paging once the requested page is past the known total for the same query. For
        // example, with a total of 3, page 4 and an unchanged query, it returns at once. A new
        // query always fetches, even though totalPageBroadcast still holds the previous query's
        // count.
        if (totalPageBroadcast < page && currentBroadcastName.equals(query)) {
            return;
        }
        this.currentBroadcastName = query;
        // Next-page results reach the component only while one is attached. Each fetched page is
        // merged into broadcastList, but only that page is filtered and shown.
        callBroadcastTemplate(query, category, page, results -> {
            if (componentView != null) {
                componentView.onResult(results);
            }
        }, broadcasts -> {
            addToBroadcastList(broadcasts);
            filerBroadcastList(query, broadcasts);
        }, throwable -> {
            throwable.printStackTrace();
            view.showErrorMessage(throwable.getMessage());
        });

    }

    private void callBroadcastTemplate(String query, String category, int page, Action<Integer> onNextPage, Action<List<HsmTemplatesItem>> successGetData, Action<Throwable> onError) {
        // Requests 20 items per page, and stores the reported total page count for the paging
        // check in getWaBroadcastTemplate.
        subscriptionWaBroadcast = multichannelRepository.getWaBroadcastTemplate(query, category, page, channelId, 20, totalPage -> {
            this.totalPageBroadcast = totalPage;
        }, onNextPage, successGetData, onError);
    }

    /**
     * Appends only the items whose id is not already cached, comparing each new item against the
     * whole list, so duplicates across pages are kept once.
     */
    private void addToBroadcastList(List<HsmTemplatesItem> listToAdd) {
        if (broadcastList.size() == 0) {
            broadcastList.addAll(listToAdd);
        } else {
            for (int i = 0; i < listToAdd.size(); i++) {
                boolean available = false;
                for (int u = 0; u < broadcastList.size(); u++) {
                    if (listToAdd.get(i).getId() == broadcastList.get(u).getId()) {
                        available = true;
                        break;
                    }
                }
                if (!available) {
                    broadcastList.add(listToAdd.get(i));
                }
            }
        }
    }

    /**
     * Keeps the items whose name contains the query (case-sensitive) and whose channel name equals
     * channelName. An empty query matches every name. The result always goes to componentView, so
     * a component must be attached.
     */
    private void filerBroadcastList(String query, List<HsmTemplatesItem> broadcasts) {
        List<HsmTemplatesItem> newFilteredList = new ArrayList<>();
        for (HsmTemplatesItem data : broadcasts) {
            if (data.getName().contains(query) && data.getChannelName().equals(channelName)) {
                newFilteredList.add(data);
            }
        }
        componentView.onResult(newFilteredList);
    }

    /**
     * Must be called before the fetch and send methods: channelId, waUserId and roomId are read by
     * the repository calls, and channelName by the filter.
     */
    public void setDataForRequest(long roomId, String waUserId, int channelId, boolean hsm24Enabled, String channelName, String phoneTarget) {
        this.roomId = roomId;
        this.waUserId = waUserId;
        this.channelId = channelId;
        this.hsm24Enabled = hsm24Enabled;
        this.channelName = channelName;
        this.phone = phoneTarget;
    }

    public void setPricing(float price, String priceType) {
        this.price = price;
        this.priceType = priceType;
    }

    /**
     * A session counts as open when its category is "referral_conversion" or appears in the
     * message lowercased with Locale.US. For example, "Marketing Promo" becomes "marketing promo",
     * which matches the category "marketing", so generateResult sends directly. If there is no
     * match or the session data is null, getEstimationCharge runs instead.
     */
    public void sendBroadcastTemplate(String msgSend) {
        subscriptionWaSession = multichannelRepository.getWaSessionChat(waUserId, channelId, waSessions -> {
            List<Data> waSessionData = waSessions.getData();
            boolean isContainSessionCategory = false;
            if (waSessionData != null) {
                for (int i = 0; i < waSessionData.size(); i++) {
                    if (waSessionData.get(i).getSessionCategory().equals("referral_conversion") || msgSend.toLowerCase(Locale.US).contains(waSessionData.get(i).getSessionCategory())) {
                        isContainSessionCategory = true;
                        break;
                    }
                }
            }
            if (!isContainSessionCategory) {
                getEstimationCharge();
            } else {
                generateResult();
            }
        }, throwable -> {
            // An HTTP 400 from the session lookup is treated as having no session, so the estimate
            // flow runs. Any other error is printed and reported to the view.
            if (HttpErrorUtils.validateError(throwable, 400)) {
                getEstimationCharge();
            } else {
                throwable.printStackTrace();
                printRealErrorMessage(throwable, ChatMultichannel.getLineCode(OpenSessionChatPresenterImpl.class));
            }
        });
    }

    private void getEstimationCharge() {
        // roomId is narrowed to int. The id argument is read with key WA_HSM_24 or BROADCAST_ID
        // and must be an Integer, because the cast fails otherwise.
        subscriptionEstimationCharge = multichannelRepository.getEstimationCharge((int) roomId,
                (Integer) componentView.getResult(curentType == Type.WA_HSM_24 ? Type.WA_HSM_24 : Type.BROADCAST_ID), object -> {
                    // The template payload is read with the other key of the pair: WA_HSM_24_ID
                    // for template-24, BROADCAST for broadcasts.
                    Object objectSend = componentView.getResult(curentType == Type.WA_HSM_24 ? Type.WA_HSM_24_ID : Type.BROADCAST);
                    String templateData = "";
                    if (objectSend instanceof RequestBroadcast) {
                        templateData = RequestBroadcast.class.cast(objectSend).toString();
                    } else {
                        templateData = objectSend.toString();
                    }
                    // Adds the enum name and the payload's string form to the estimate object, so
                    // that the view and a later showEstimationPopupOrSend call carry them.
                    object.addProperty("template_type", curentType.toString());
                    object.addProperty("template_data", templateData);

                    view.onWaEstimationCharge(object);
                }, throwable -> {
                    throwable.printStackTrace();
                    printRealErrorMessage(throwable, ChatMultichannel.getLineCode(OpenSessionChatPresenterImpl.class));
                });
    }

    /**
     * Sends without any charge check. It is reached when a matching session exists, when the
     * config hides the estimate popup, or when the config fetch fails.
     */
    public void generateResult() {
        if (curentType == Type.WA_HSM_24) {
            onItemLanguageSelect((Integer) componentView.getResult(Type.WA_HSM_24_ID));
        } else {
            sendWaBroadcast((RequestBroadcast) componentView.getResult(Type.BROADCAST));
        }
    }

    private void onItemLanguageSelect(int messageTemplateId) {
        // A roomId of 0 means no room was set, so an error is shown instead of sending.
        if (roomId != 0) {
            sendWaMessageTemplate24((int) roomId, messageTemplateId);
        } else {
            view.showErrorMessage("Room Id is 0");
        }
    }

    public void sendWaMessageTemplate24(int roomId, int templateId) {
        multichannelRepository.sendWaMessageTemplate24(roomId, templateId, responseBody -> {
            // Success is recognised only when the status string equals this exact text; any other
            // status shows the generic failure message.
            if (responseBody.getAsJsonObject().get("status").getAsString().equals("Success sending message")) {
                view.onSuccessSend(OpenSessionChatPresenterImpl.Type.WA_HSM_24);
            } else {
                view.showErrorMessage("Failed to send Message Template");
            }
        }, e -> {
            // An HTTP 500 is shown as an invalid-number dialog; any other error goes through
            // printRealErrorMessage.
            if (!showFailedNumberWaDialog(e)) {
                printRealErrorMessage(e, ChatMultichannel.getLineCode(OpenSessionChatPresenterImpl.class));
            }
        });
    }

    private void sendWaBroadcast(RequestBroadcast requestBroadcast) {
        subscriptionSendWaBroadcast = multichannelRepository.sendWaBroadcast(requestBroadcast, response -> {
            // onSuccessSend is called only when the first broadcast log is not marked failed; on
            // failure, isFailedSendBroadcast has already shown the dialog.
            if (!isFailedSendBroadcast(response)) {
                view.onSuccessSend(OpenSessionChatPresenterImpl.Type.BROADCAST);
            }
        }, throwable -> {
            if (!showFailedNumberWaDialog(throwable)) {
                printRealErrorMessage(throwable, ChatMultichannel.getLineCode(OpenSessionChatPresenterImpl.class));
            }
        });
    }

    /**
     * Inspects only the first entry of data.broadcast_logs. If its status is "failed", the entry's
     * notes are shown and true is returned. A null data field or an empty log array returns false.
     */
    private boolean isFailedSendBroadcast(JsonElement responseBody) {
        JsonObject jsonObject = responseBody.getAsJsonObject();
        if (!jsonObject.isJsonNull() && !jsonObject.get("data").isJsonNull()) {
            JsonArray array = jsonObject.get("data").getAsJsonObject().get("broadcast_logs").getAsJsonArray();
            if (!array.isJsonNull() && array.size() > 0) {
                jsonObject = array.get(0).getAsJsonObject();
                if (jsonObject.get("status").getAsString().equals("failed")) {
                    view.showFailedDialog(jsonObject.get("notes").getAsString());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For HTTP errors, the error body is parsed as JSON and errors.message is shown in a dialog. A
     * read, parse or missing-field failure shows that exception's message instead. Other
     * throwables show their message, or nothing when it is null.
     */
    private void printRealErrorMessage(Throwable throwable, String lineCode) {
        if (throwable instanceof HttpException) {
            ResponseBody errorBody = ((HttpException) throwable).response().errorBody();
            try {
                JSONObject jObjError = new JSONObject(errorBody.string());
                view.showFailedDialog(jObjError.getJSONObject("errors").getString("message"));
            } catch (IOException | NullPointerException | JSONException e) {
                view.showErrorMessage(e.getMessage());
            }
        } else if (throwable.getMessage() != null) {
            view.showErrorMessage(throwable.getMessage());
        }
    }

    /**
     * Returns true when the error is an HTTP 500 and the dialog has been shown, so that callers
     * skip their generic error handling.
     */
    private boolean showFailedNumberWaDialog(Throwable throwable) {
        if (HttpErrorUtils.validateError(throwable, 500)) {
            view.showFailedDialog("phone number is invalid or don't have WA account");
            return true;
        }
        return false;
    }

    /**
     * Check Config
     */

    public void showEstimationPopupOrSend(JsonObject jsonObject) {
        // The popup is skipped only when user_hide_popup_estimation_inbox is present, not null and
        // true. If the config request fails, the template is sent without a popup.
        subscriptionGetConfigs = multichannelRepository.getConfig(false, (config) -> {
            boolean hidePopup = false;
            if (!config.isJsonNull() && config.has("user_hide_popup_estimation_inbox")
                    && !config.get("user_hide_popup_estimation_inbox").isJsonNull()) {
                hidePopup = config.get("user_hide_popup_estimation_inbox").getAsBoolean();
            }
            if (hidePopup) {
                generateResult();
            } else {
                view.onShowPopupEstimation(jsonObject);
            }
        }, throwable -> {
            generateResult();
        });
    }

    /**
     * On failure, passes null credits so the view still receives the initiate value and the
     * message.
     */
    private void getWaCredits(CustomWaSessionChatDialog.Initiate initiate, String message) {
        subscriptionWaCredits = multichannelRepository.getWaCredits(channelId, waCredits -> {
            view.onWaCredits(waCredits, initiate, message);
        }, throwable -> {
            view.onWaCredits(null, initiate, message);
        });
    }

    /**
     * Run on Detach
     */
    @Override
    public void onDetach() {
        if (subscriptionWaBroadcast != null) {
            subscriptionWaBroadcast.unsubscribe();
        }
        if (subscriptionSendWaBroadcast != null) {
            subscriptionSendWaBroadcast.unsubscribe();
        }
        if (subscriptionEstimationCharge != null) {
            subscriptionEstimationCharge.unsubscribe();
        }

        if (subscriptionWaSession != null) {
            subscriptionWaSession.unsubscribe();
        }
        if (subscriptionWaCredits != null) {
            subscriptionWaCredits.unsubscribe();
        }
        if (subscriptionGetConfigs != null) {
            subscriptionGetConfigs.unsubscribe();
        }
        multichannelRepository.onDetach();
    }

    @Override
    public void onReadyToSend(boolean allReady) {
        view.activatedButtonApply(allReady);
    }

    @Override
    public String getPhone() {
        return phone;
    }

    public float getPrice() {
        return this.price;
    }

    public String getPriceType() {
        return priceType;
    }

    /**
     * The unit word is chosen from priceType, with "credits" as the fallback. For example, price
     * 1500.5 with "quota" gives "1,500.5 quota" in a US-style locale, and price 2 with an unknown
     * type gives "2 credits".
     */
    public String getDetailPrice() {
        String result = createWaPricingFormater(price);
        if (priceType.equals("free_sessions")) {
            return result + " free sessions";
        } else if (priceType.equals("quota")) {
            return result + " quota";
        } else {
            return result + " credits";
        }
    }

    /**
     * Float.toString of any finite value contains ".", so the pattern becomes "#,###.##": at most
     * two decimals, and trailing zeros dropped, so 2.0 prints as "2". Grouping and decimal symbols
     * follow the default locale.
     */
    private String createWaPricingFormater(float amount) {
        StringBuilder result = new StringBuilder("#,###");

        if (String.valueOf(amount).contains(".")) {
            result.append(".");

            for (int i = 0; i < 2; i++) {
                result.append("#");
            }
        }

        return new DecimalFormat(result.toString()).format(amount);
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    /**
     * Callbacks the presenter makes on the screen: dialogs and errors, the apply button state,
     * send success, session lookups, credits and the estimation popup.
     */
    public interface OpenSessionChatView {
        void showFailedDialog(String message);

        void showErrorMessage(String message);

        void activatedButtonApply(boolean enabled);

        void onSuccessSend(OpenSessionChatPresenterImpl.Type id);

        void onSessionsNotExist(Throwable throwable);

        void onSessionsExist(String category, ArrayList<HsmTemplatesItem> wabroadcastTemplates);

        void onWaCredits(WaCredits waCredits, CustomWaSessionChatDialog.Initiate initiate, String message);

        void onShowPopupEstimation(JsonObject object);

        void onWaEstimationCharge(JsonObject object);

        OpenSessionChatPresenter obtainPresenter();
    }

    /**
     * The component both receives results of type T and supplies selected values of type U by Type
     * key. The presenter holds it as a raw type, so each getResult call site casts.
     */
    public interface ComponentView<T, U> {
        void onResult(T results);

        U getResult(OpenSessionChatPresenterImpl.Type type);

        void onNotAvailableResult(OpenSessionChatPresenterImpl.Type type);
    }

    /**
     * Loads page 1 of the broadcast templates for the category with an empty query, ignoring the
     * next-page callback. Success is reported as onSessionsExist with a copied list, and errors as
     * onSessionsNotExist. It also replaces subscriptionWaBroadcast and updates totalPageBroadcast.
     */
    public void getWaSessions(String category) {
        callBroadcastTemplate("", category, 1, (total) -> {

        }, broadcastTemplates -> {
            view.onSessionsExist(category, new ArrayList<>(broadcastTemplates));
        }, view::onSessionsNotExist);
    }

    public Type getCurrentType() {
        return curentType;
    }
}
