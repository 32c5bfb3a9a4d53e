/*
 * Shows a confirmation before opening a chat session that carries a charge, or a notice when
 * credit has run out. Callers configure it through the chained setters before show; initView reads
 * those fields once to choose the text, icon and buttons. When credits were supplied, it also
 * fills a panel with the current credits, free sessions and quota. In the NORMAL case Continue
 * reports back through the listener, passing either the session type or, for a CLOSE session, the
 * stored JSON payload. In NOT_ENOUGH it only closes.
 */
package com.lordera.agent.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.lordera.agent.R;
import com.lordera.agent.data.model.wapricing.WaRequestOpen;
import com.lordera.agent.data.model.wapricing.credits.WaCredits;
import com.lordera.agent.util.text.TextUtils;

import java.text.DecimalFormat;

public class CustomWaSessionChatDialog extends Dialog {

    public interface CustomWaSessionChatDialogListener {
        void onBtnWaSessionClick(WaRequestOpen.TypeSession typeSession);

        void onBtnWaSessionSend(JsonObject dataResult);
    }

    /**
     * NORMAL asks the user to confirm the charge; NOT_ENOUGH shows the run-out notice with a
     * single Close button.
     */
    public enum Initiate {NORMAL, NOT_ENOUGH}

    private final Activity activity;
    private Initiate initiate = Initiate.NORMAL;
    /**
     * These defaults apply when setEstimationPriceType or setInitiateType is not called. priceType
     * selects the unit word in getDetailPrice.
     */
    private String priceType = "free_sessions", pricingCategory = "business_initiated";
    private float price = 1;

    private CustomWaSessionChatDialogListener view;
    private WaRequestOpen.TypeSession typeSession = WaRequestOpen.TypeSession.OPEN_SESSION;
    private JsonObject dataResult;

    // UI components
    private ImageView ivIcon;
    private TextView tvTitle, tvDetail;
    private Button btnContinue, btnCancel;

    // Credits data
    private WaCredits credits;
    private View containerWaCreditsDetail;
    private TextView tvCreditsDetail, tvFreeSessionsDetail, tvQuotaDetail;

    public CustomWaSessionChatDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custom_wa_session_chat_dialog);
        getWindow().setBackgroundDrawable(null);
        getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // Not cancelable, so back presses and outside touches do nothing and only the buttons
        // close it.
        setCancelable(false);
        findView();
        initView();
        listener();
    }

    private void findView() {
        ivIcon = findViewById(R.id.ivIcon);
        tvTitle = findViewById(R.id.tv_title);
        tvDetail = findViewById(R.id.tv_detail);
        btnContinue = findViewById(R.id.btn_continue);
        btnCancel = findViewById(R.id.btnCancel);
        containerWaCreditsDetail = findViewById(R.id.containerWaCreditsDetail);
        tvCreditsDetail = findViewById(R.id.tvCreditsDetail);
        tvFreeSessionsDetail = findViewById(R.id.tvFreeSessionsDetail);
        tvQuotaDetail = findViewById(R.id.tvQuotaDetail);
    }

    private void initView() {
        String detail = "";
        if (initiate == Initiate.NORMAL) {
            // Non-alphanumeric characters are stripped from the category before capitalizing, so
            // "business_initiated" first becomes "businessinitiated". The HTML tags are rendered
            // by Html.fromHtml below.
            detail = "To start this <b>"+ TextUtils.capitalize(pricingCategory.replaceAll("[^A-Za-z0-9]", ""), TextUtils.Config.CAPITALIZE_FIRST) +" Conversation  </b> session, the free session will be reduced or charged <font color='#EE5757'><b>" + getDetailPrice() + "</b></font>. Do you want continue sending the message?";
        } else {
            detail = "Top-up credit is only available on the Website version.";
        }
        tvDetail.setText(Html.fromHtml(detail));

        // Equivalent to checking for NORMAL, since the enum has only two values.
        if (initiate != Initiate.NOT_ENOUGH) {
            tvTitle.setText("Open Session Chat");
            ivIcon.setImageResource(R.drawable.ic_info);

            ivIcon.setImageTintList(ContextCompat.getColorStateList(activity, R.color.orangeIcon));
            btnContinue.setText("Continue");
            btnCancel.setText("Let me think again");
        } else {
            tvTitle.setText("Your credit has run out");
            ivIcon.setImageResource(R.drawable.ic_circle_close);

            ivIcon.setImageTintList(ContextCompat.getColorStateList(activity, R.color.red));
            btnContinue.setText("Close");
            btnCancel.setVisibility(View.GONE);
        }

        // Without credits the detail panel keeps its layout state, and only the message, title and
        // buttons are set.
        if (credits == null)
            return;
        String creditsValue = credits.getData().getCredits();
        // Values are numeric strings; zero or negative amounts are drawn in red and positive ones
        // in the subtitle color.
        tvCreditsDetail.setTextColor(ContextCompat.getColor(activity, ((Float.parseFloat(creditsValue) > 0) ? R.color.text_sub_title : R.color.red)));
        tvCreditsDetail.setText(createWaPricingFormater(creditsValue) + " Credits");

        String freeSession = credits.getData().getFreeSession();
        tvFreeSessionsDetail.setTextColor(ContextCompat.getColor(activity, ((Float.parseFloat(freeSession) > 0) ? R.color.text_sub_title : R.color.red)));
        tvFreeSessionsDetail.setText(createWaPricingFormater(freeSession) + " Sessions");

        String quota = credits.getData().getQuota();
        // A missing or non-positive quota hides both the quota label and its value instead of
        // showing zero.
        if ((quota == null) || !(Float.parseFloat(quota) > 0)) {
            findViewById(R.id.tvQuota).setVisibility(View.GONE);
            tvQuotaDetail.setVisibility(View.GONE);
        } else {
            tvQuotaDetail.setTextColor(ContextCompat.getColor(activity, ((Float.parseFloat(quota) > 0) ? R.color.text_sub_title : R.color.red)));
            tvQuotaDetail.setText(createWaPricingFormater(quota) + " Quota");
        }

        containerWaCreditsDetail.setVisibility(View.VISIBLE);
    }

    /**
     * Truncates to at most two fraction digits without rounding: "12.3456" becomes "12.34" and "7"
     * stays "7". A string that starts with "." has index 0 and is returned unchanged.
     */
    private String createWaPricingFormater(String value) {
        int decialPointIndex = value.indexOf(".");
        if (decialPointIndex > 0) {
            String firstString = value.substring(0, decialPointIndex + 1);
            String endString = value.substring(decialPointIndex + 1);
            endString = (endString.length() > 2) ? endString.substring(0, 2) : endString;
            return firstString + endString;
        }

        return value;
    }

    private String getDetailPrice() {
        String priceStr = createWaPricingFormater(price);
        if (priceType.equals("free_sessions"))
            return priceStr + " free sessions";
        else if (priceType.equals("quota"))
            return priceStr + " quota";

        return priceStr + " credits";
    }

    /**
     * This float overload groups thousands and rounds to at most two fraction digits using
     * DecimalFormat's default half-even mode, dropping trailing zeros. For example, 1f gives "1"
     * and 1234.5f gives "1,234.5".
     */
    private String createWaPricingFormater(float value) {
        StringBuilder formatPattern = new StringBuilder();

        formatPattern.append("#,###");
        // adds up to two optional fraction digits
        if (String.valueOf(value).contains(".")) {
            formatPattern.append(".");
            int digitsAfterDot = 2;
            for (int i = 0; i < digitsAfterDot; i++) {
                formatPattern.append("#");
            }
        }

        return new DecimalFormat(formatPattern.toString()).format(value);
    }

    private void listener() {
        btnContinue.setOnClickListener(v -> {
            // With no listener set, or in the NOT_ENOUGH state, the button only dismisses the
            // dialog.
            if (view != null && initiate == Initiate.NORMAL) {
                // A CLOSE session hands back the JSON given to setTypeSession; any other type
                // reports only the type.
                if (typeSession == WaRequestOpen.TypeSession.CLOSE)
                    view.onBtnWaSessionSend(dataResult);
                else
                    view.onBtnWaSessionClick(typeSession);
            }

            dismiss();
        });

        btnCancel.setOnClickListener(v -> dismiss());
    }

    public CustomWaSessionChatDialog setInitiateType(Initiate dialogType, String pricingCategory) {
        this.initiate = dialogType;
        this.pricingCategory = pricingCategory;
        return this;
    }

    public CustomWaSessionChatDialog setEstimationPriceType(String priceType, float price) {
        this.priceType = priceType;
        this.price = price;
        return this;
    }

    public CustomWaSessionChatDialog setBtnCloseListener(CustomWaSessionChatDialogListener view) {
        this.view = view;
        return this;
    }

    public CustomWaSessionChatDialog setWaCredits(WaCredits credits) {
        this.credits = credits;
        return this;
    }

    /**
     * dataResult is used only when typeSession is CLOSE.
     */
    public CustomWaSessionChatDialog setTypeSession(JsonObject dataResult, WaRequestOpen.TypeSession typeSession) {
        this.dataResult = dataResult;
        this.typeSession = typeSession;
        return this;
    }
}
