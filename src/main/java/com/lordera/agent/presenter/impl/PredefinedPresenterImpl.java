/*
 * Loads predefined messages through the PredefinedRestApi singleton, fetching on the io scheduler
 * and delivering results or errors to the view on the Android main thread. setConfig should be
 * called first so the API has a URL and token. generateMessage turns a selected message into a
 * card comment whose payload holds its text, image, description, link and a link button.
 */
package com.lordera.agent.presenter.impl;

import com.lordera.agent.data.datastore.remote.PredefinedRestApi;
import com.lordera.agent.data.model.predefinedMessage.PredefinedResponse;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;

import org.json.JSONObject;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PredefinedPresenterImpl {

    private final PredefinedPresenter view;
    private Subscription subscribePredefinedMessage;

    public PredefinedPresenterImpl(PredefinedPresenter view) {
        this.view = view;
    }

    public void setConfig(String url, String token){
        PredefinedRestApi.getInstance().setConfig(url, token);
    }

    /**
     * Cancels any request still in flight, so only the latest query's results reach the view.
     */
    public void getPredefinedMessage(String query, int page) {
        if (subscribePredefinedMessage != null) {
            subscribePredefinedMessage.unsubscribe();
        }
        subscribePredefinedMessage = PredefinedRestApi.getInstance().getPredefinedMessage(query, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(predefinedResponses -> {
                    view.onPredefinedDataReady(predefinedResponses);
                },throwable -> {
                    view.showError(throwable);
                });
    }

    /**
     * Returns null for null data. Otherwise the comment text is the title, and the card's button
     * opens the message URL with method get. Because of String.valueOf, a null field becomes the
     * quoted text "null".
     */
    public PeldavikComment generateMessage(int roomId, PredefinedResponse data) {
        if (data == null) {
            return null;
        } else {
            String text = data.getTitle();
            String rawText = "text : " + quote(data.getTitle());
            String rawImage = "image : " + quote(data.getImage_url());
            String rawTitle = "title : " + quote(data.getTitle());
            String rawDescription = "description : " + quote(data.getDescription());
            String rawUrl = "url : " + quote(data.getUrl());
            String rawButton = "buttons : [{label : " + quote(data.getButton_text()) + ",type : \"link\",payload : { url : " + quote(data.getUrl()) + ",  method : \"get\" }}]";

            PeldavikComment peldavikComment = PeldavikComment.generateMessage(roomId, text);
            peldavikComment.setRawType("card");
            // Builds the card payload from the field values, each quoted as a JSON string.
            peldavikComment.setExtraPayload("{" + rawText + ", " + rawImage + ", " + rawTitle + ", " + rawDescription + ", " + rawUrl + ", " + rawButton + "}");
            return peldavikComment;
        }
    }

    /**
     * Escapes the value and wraps it in double quotes, so quotes or line breaks in a field cannot
     * end the string early.
     */
    private static String quote(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Stops delivery of a pending fetch once the view goes away.
     */
    public void onDetach(){
        if(subscribePredefinedMessage!=null){
            subscribePredefinedMessage.unsubscribe();
        }
    }

    /**
     * Receiver of the fetched message list or of the fetch error.
     */
    public interface PredefinedPresenter{
        void onPredefinedDataReady(List<PredefinedResponse> result);
        void showError(Throwable throwable);
    }

}
