/*
 * Decides whether to show an in-app rating dialog. getAppRating fetches the review settings on an
 * IO thread and, back on the main thread, passes them on when rating is enabled. validateTime
 * compares the server date with today and with the date last stored in SharedPrefAppConfig,
 * storing the server date as it goes. Submitting the dialog saves the chosen stars and opens the
 * store page through PlayStoreUtils.
 */
package com.peldavik.qismo.chat.util;

import android.content.Context;
import android.content.DialogInterface;

import com.lordera.agent.data.datastore.local.SharedPrefAppConfig;
import com.lordera.agent.data.datastore.remote.QismoRestApi;
import com.lordera.agent.data.model.apprating.Data;
import com.lordera.agent.util.MulticahnnelDateUtils;
import com.lordera.agent.util.config.PlayStoreUtils;
import com.peldavik.qismo.chat.ui.dialog.CustomRatingDialog;

import java.util.Calendar;
import java.util.Date;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Serves as the listener of the dialog it opens, so submit and cancel come back here.
 */
public class RatingUtils implements CustomRatingDialog.Listener {


    private final SharedPrefAppConfig config;
    private final Context context;

    public RatingUtils(Context context, SharedPrefAppConfig config) {
        this.config = config;
        this.context = context;
    }

    public void getAppRating() {
        // Errors from the request are only printed, so a failure just means no dialog.
        QismoRestApi.getInstance().getMobileAppReview()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rating -> {
                    Data data = rating.getData();
                    if(data.isRatingsAppEnabled()) {
                        showDialog(data);
                    }
                }, Throwable::printStackTrace);
    }

    private void showDialog(Data data) {
        if (null != data.getDateInString() && !data.getDateInString().isEmpty()) {
            if (validateTime(data.getDateInString())) {
                openDialogRating();
            }
        }
    }

    public void openDialogRating() {
        new CustomRatingDialog(context, this).show();
    }


    /**
     * With no stored date, the dialog is due only when the server date equals today at the
     * resolution of getDateTimeAppRatings, and that date is then stored. With a stored date, the
     * server date is stored first and the dialog is due when today is on or after it and the older
     * stored date is before it. Example: stored day 1, server day 5, today day 6 gives true; a
     * later run with server day 5 compares day 5 with day 5 and gives false.
     */
    private boolean validateTime(String dateString) {
        Date dateRating = MulticahnnelDateUtils.getDateTimeAppRatings(dateString);
        Date dateCurrent = MulticahnnelDateUtils.getDateTimeAppRatings(Calendar.getInstance().getTime());
        String date = config.getAppRatingDate();
        if (date.isEmpty()) {
            if (dateCurrent.equals(dateRating)) {
                config.setAppRatingDate(dateString);
                return true;
            } else {
                return false;
            }
        } else {
            config.setAppRatingDate(dateString);
            Date dateSession = MulticahnnelDateUtils.getDateTimeAppRatings(date);
            return (dateCurrent.equals(dateRating) || dateCurrent.after(dateRating)) && dateSession.before(dateRating);
        }
    }

    @Override
    public void onSubmit(Context context, float value) {
        config.setStarAppRatingStar(value);
        PlayStoreUtils.open(context);
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }
}
