/*
 * Lists a room's sessions that have not expired, each with a category icon, a title, an expiry
 * date and the time remaining. generateIntent copies the session list into the launch intent.
 * initComponent rebuilds a WaSessions from that list and hands it to ActiveSessionsPresenter, and
 * initView asks the presenter for sessions, which arrive in onSessions. Each session is inflated
 * into a row and appended to the container only while its expiry is in the future. The string
 * arrays cbp_wa_category and cbp_wa_type map a session's category to its icon and its title.
 */
package com.peldavik.qismo.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.model.wapricing.session.Data;
import com.lordera.agent.data.model.wapricing.session.WaSessions;
import com.lordera.agent.util.MulticahnnelDateUtils;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.imp.ActiveSessionsPresenter;
import com.peldavik.qismo.chat.ui.base.BaseActivity;
import com.peldavik.qismo.chat.ui.dialog.HelpDialog;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActiveSessionsActivity extends BaseActivity implements ActiveSessionsPresenter.View {
    private ActiveSessionsPresenter presenter;
    private static final String SESSION_KEY = "sessions";
    private LinearLayout container;

    /**
     * Starts the activity itself instead of returning an intent; waSessions.getData() must be
     * non-null.
     */
    public static void generateIntent(Context context, PeldavikChatRoom data, WaSessions waSessions) {
        Intent intent = new Intent(context, ActiveSessionsActivity.class);
        List<Data> sessions = waSessions.getData();

        intent.putExtra("chatRoom", data);
        intent.putParcelableArrayListExtra(SESSION_KEY, new ArrayList<>(sessions));
        context.startActivity(intent);
    }

    @Override
    public void initComponent(Bundle savedInstanceState) {
        PeldavikChatRoom data = getIntent().getParcelableExtra("chatRoom");
        this.presenter = new ActiveSessionsPresenter(
                data,
                ChatMultichannel.getInstance().getUserRepository(),
                ChatMultichannel.getInstance().getMultichannelRepository(),
                 this);

        // Missing when the activity is launched without the extra; then no sessions are preset on
        // the presenter.
        List<Data> sessions = getIntent().getParcelableArrayListExtra(SESSION_KEY);
        if (sessions != null) {
            WaSessions waSessions = new WaSessions().setDefault(true);
            waSessions.getData().addAll(sessions);
            presenter.setWaSessions(waSessions);
        }
    }

    @Override
    public void findView() {
        container = findViewById(R.id.container);
    }

    @Override
    public void initView() {
        presenter.getWaSessions();
    }

    @Override
    public void onSessions(List<Data> data) {
        // The indicator is shown for any non-empty list, even when every session turns out to have
        // expired.
        if (data.size() > 0) {
            findViewById(R.id.tvIndicator).setVisibility(View.VISIBLE);
        }

        View lastAdded = null;
        for (int i = 0; i < data.size(); i++) {
            // Inflated without a parent, so the XML layout params are dropped; createItemView sets
            // MATCH_PARENT/WRAP_CONTENT explicitly.
            View rootView = LayoutInflater.from(this).inflate(R.layout.item_active_sessions, null);

            Data session = data.get(i);
            long remainingMillis = getTime(session.getExpiredAt());
            // The text is built from the unadjusted value; for example 45,000 ms gives "(1 minutes
            // remaining)".
            String remaining = getRemainingText(remainingMillis);
            if (remainingMillis > 0) remainingMillis += 60000;
            // Sessions whose expiry has passed, so that getTime is zero or negative, get no row.
            if (remainingMillis > 0) {
                container.addView(createItemView(rootView, session, remaining));
                lastAdded = rootView;
            }
        }
        // The last added row hides its shadow so no divider shows below the list.
        if (lastAdded != null) {
            lastAdded.findViewById(R.id.shadow).setVisibility(View.INVISIBLE);
        }
    }

    private View createItemView(View rootView, Data session, String remaining) {
        rootView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        String[] arrayCategory = getResources().getStringArray(R.array.cbp_wa_category);
        ImageView ivIcon = rootView.findViewById(R.id.ivIcon);
        ivIcon.setImageDrawable(getCategoryIcon(session.getSessionCategory(), arrayCategory));

        String[] arrayType = getResources().getStringArray(R.array.cbp_wa_type);
        String title = getCategoryText(session.getSessionCategory(), arrayType);
        ((TextView) rootView.findViewById(R.id.tvTitle)).setText(title);

        setClickToWaInfo(rootView, title, arrayType);

        ((TextView) rootView.findViewById(R.id.tvDate))
                .setText(MulticahnnelDateUtils.getCbpWa(session.getExpiredAt()));

        ((TextView) rootView.findViewById(R.id.tvRemaining)).setText(remaining);

        return rootView;
    }

    private void setClickToWaInfo(View rootView, String title, String[] arrayType) {
        // Only the type at index 4 gets the info icon, so cbp_wa_type needs at least five entries.
        if (title.equals(arrayType[4])) {
            ImageView ivInfo = rootView.findViewById(R.id.ivInfo);
            ivInfo.setVisibility(View.VISIBLE);
            ivInfo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_info_green));
            ivInfo.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
            ivInfo.setOnClickListener(v -> openDialogInfo(title, getString(R.string.waInfodesciption)));
        }
    }

    private void openDialogInfo(String title, String message) {
        HelpDialog dialog = new HelpDialog(this);
        dialog.setIcon(R.drawable.ic_info_green)
                .setTitle(title)
                .setDefaultContent(message, R.color.text_description, 14)
                .show();
    }

    /**
     * Builds e.g. 3,725,000 ms as 3725 s, so second=5, minute=62%60=2, hour=1, giving "(1 hours 2
     * minutes remaining)"; zero or negative gives an empty string.
     */
    private String getRemainingText(long milliSeconds) {
        String result = "";
        if (milliSeconds <= 0) return result;

        int second = (int) ((milliSeconds / 1000) % 60);
        int minute = (int) ((milliSeconds / (1000 * 60)) % 60);
        // Hours are not wrapped at 24, so two days left reads "48 hours".
        int hour   = (int) ((milliSeconds / (1000 * 60 * 60)));

        if (hour > 0) result = hour + " hours";
        if (minute > 0) result += (hour > 0 ? " " : "") + minute + " minutes";
        // less than a minute left is shown as one minute
        if (hour == 0 && minute == 0 && second > 0) result += (hour > 0 || minute > 0 ? " " : "" ) + "1" + " minutes";

        if (!result.isEmpty()) result = "(" + result + " remaining)";
        return result;
    }

    /**
     * Milliseconds from the device clock to the parsed expiry; negative once it has passed.
     */
    private long getTime(String expiredAt) {
        Date current = Calendar.getInstance().getTime();
        Date expired = MulticahnnelDateUtils.getDateTimeMultichannel(expiredAt);
        return expired.getTime() - current.getTime();
    }

    private Drawable getCategoryIcon(String category, String[] arrayCategory) {
        int icon;
        // Exact string match against indexes 0, 4, 2 and 3; any other category, including the one
        // at index 1, gets the generic ic_cbp_wa icon.
        if (category.equals(arrayCategory[0])) icon = R.drawable.ic_cbp_marketing;
        else if (category.equals(arrayCategory[4])) icon = R.drawable.ic_cbp_service;
        else if (category.equals(arrayCategory[2])) icon = R.drawable.ic_cbp_authentication;
        else if (category.equals(arrayCategory[3])) icon = R.drawable.ic_cbp_utility;
        else icon = R.drawable.ic_cbp_wa;
        return ContextCompat.getDrawable(this, icon);
    }

    /**
     * Case-insensitive substring match in which the first type containing the category wins, and
     * an empty category matches the first entry. With no match the last entry is used.
     */
    private String getCategoryText(String session, String[] cbpWaType) {
        String result = null;
        for (String category : cbpWaType) {
            if (category.toLowerCase(Locale.US).contains(session.toLowerCase(Locale.US))) {
                result = category;
                break;
            }
        }
        if (result == null) result = cbpWaType[cbpWaType.length - 1];
        return result;
    }

    @Override
    public void onError(Throwable throwable) {
        // Throwables without a message show no toast.
        if (throwable.getMessage() != null) {
            Toast.makeText(this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getLayout() {
        return R.layout.activity_active_sessions;
    }

    @Override
    public void listener() {

    }
}
