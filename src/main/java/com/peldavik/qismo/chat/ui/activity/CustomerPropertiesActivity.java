/*
 * Lists a contact's editable custom properties as rows with a label, a text field and a change
 * button, and saves single edits through CustomerPropertiesPresenter. The starting data comes from
 * the "data" extra and is drawn in initView. Each onResume then fetches fresh properties by the
 * contact id, and onProperties rebuilds the rows only when the result differs from the stored
 * data. PropertyTextWatcher shows a row's button only while its text differs from the item's
 * stored value. Saves and errors are reported through CustomAlertDialog.
 */
package com.peldavik.qismo.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.model.ticketing.customerproperties.CustomerProperties;
import com.lordera.agent.data.model.ticketing.customerproperties.CustomerPropertiesItem;
import com.lordera.agent.data.model.ticketing.customerproperties.Data;
import com.lordera.agent.ui.dialog.CustomAlertDialog;
import com.lordera.agent.util.text.TextUtils;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.imp.CustomerPropertiesPresenter;
import com.peldavik.qismo.chat.ui.base.BaseActivity;

import java.util.List;
import java.util.Objects;

public class CustomerPropertiesActivity extends BaseActivity implements CustomerPropertiesPresenter.View {

    /**
     * The Data is sent as a parcelable under "data", the same key initComponent reads.
     */
    public static void generateIntent(Context context, Data data) {
        Intent intent = new Intent(context, CustomerPropertiesActivity.class);
        intent.putExtra("data", data);
        context.startActivity(intent);
    }

    private CustomerPropertiesPresenter presenter;
    private LinearLayoutCompat          container;
    private Data                        dataProperties;
    private View emptyView;

    @Override
    public int getLayout() {
        return R.layout.activity_customer_properties;
    }

    @Override
    public void initComponent(Bundle savedInstanceState) {
        presenter = new CustomerPropertiesPresenter(ChatMultichannel.getInstance().getMultichannelRepository());

        Intent intent = getIntent();
        if(intent != null) {
            dataProperties = intent.getParcelableExtra("data");
        }
    }

    @Override
    public void findView() {
        container   = findViewById(R.id.container_customer_properties);
        emptyView    = findViewById(R.id.emptyView);
    }

    @Override
    public void initView() {
        presenter.onAttachView(this);

        // A missing Data, a null property list or an empty one all show the empty view.
        if(dataProperties != null && dataProperties.getCustomerProperties() != null && dataProperties.getCustomerProperties().size() > 0) {
            updateView(dataProperties);
        } else {
            setEmptyView();
        }
    }

    private void updateView(Data data) {
        container.removeAllViews();
        List<CustomerPropertiesItem> customerPropertiesItem = data.getCustomerProperties();
        // With three items, lastIndex is 2, so the spacer is added after the third row.
        final int lastIndex = customerPropertiesItem.size() - 1;

        for (int index = 0; index <= lastIndex; index++) {
            CustomerPropertiesItem item = customerPropertiesItem.get(index);
            container.addView(createPropertyItems(item));

            // bottom spacing after the last property
            if(index == lastIndex) {
                View footerSpace = new View(this);
                // At a density of 2.0 the 22 dp spacer is 44 px tall.
                LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, dpToPx(22));
                footerSpace.setLayoutParams(params);
                container.addView(footerSpace);
            }
        }
    }

    /**
     * The container is hidden here, and onProperties makes it visible again when properties
     * arrive.
     */
    private void setEmptyView() {
        ((TextView) emptyView.findViewById(R.id.tvTitle)).setText(getString(R.string.customers_properties_empty_title));
        ((TextView) emptyView.findViewById(R.id.tvDescription)).setText(getString(R.string.customers_properties_empty_desc));

        emptyView.setVisibility(View.VISIBLE);
        container.setVisibility(View.GONE);
    }

    @Override
    public void listener() {

    }

    @Override
    public void onProperties(CustomerProperties properties) {
        if (properties == null) return;
        // Skip the rebuild when the fetched data equals the stored data, since updateView discards
        // every row along with any text typed into it.
        if (dataProperties != null && dataProperties.equals(properties.getData())) return;

        dataProperties = properties.getData();
        // Fetched data with no properties replaces the stored data and switches to the empty view.
        if (dataProperties.getCustomerProperties() == null || dataProperties.getCustomerProperties().isEmpty()) {
            setEmptyView();
            return;
        }
        emptyView.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
        updateView(dataProperties);
    }

    private View createPropertyItems(CustomerPropertiesItem item) {
        View v = LayoutInflater.from(this).inflate(R.layout.item_customer_properties, null);
        AppCompatTextView tvTitle = v.findViewById(R.id.tvTitle);
        AppCompatEditText etValue = v.findViewById(R.id.etValue);
        AppCompatImageView btnChange = v.findViewById(R.id.btnChangeProperty);

        tvTitle.setText(TextUtils.capitalize(item.getLabel(), TextUtils.Config.REMOVE_UNDERSCORE, TextUtils.Config.CAPITALIZE_AFTER_SPACE));
        etValue.setText(item.getValue());

        btnChange.setOnClickListener(view -> {
            // The stored value is updated before the request, so the watcher now treats this text
            // as unchanged. The contact id is read from dataProperties at click time, and
            // etValue::clearFocus is handed to the presenter as the completion callback.
            item.setValue(Objects.requireNonNull(etValue.getText()).toString());
            presenter.updateProperty(dataProperties.getContactId(), item.getLabel(), Objects.requireNonNull(etValue.getText()).toString(), etValue::clearFocus);
            btnChange.setVisibility(View.GONE);
        });

        etValue.addTextChangedListener(new PropertyTextWatcher(item, btnChange));

        return v;
    }

    private int dpToPx(float dp) {
        // The cast truncates: 22 dp at a density of 1.5 gives 33 px, and 1.3 gives 28 px from
        // 28.6.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onUpdateProperties(CustomerProperties customerProperties) {
        // Only a success dialog is shown. The rows are not rebuilt, because the item already holds
        // the new value.
        CustomAlertDialog alertDialog = new CustomAlertDialog(this);
        alertDialog.isSuccess(getString(R.string.customers_properties_success));
    }

    @Override
    public void onError(Throwable t) {
        // Falls back to the generic failure string when the throwable or its message is null.
        String viewValue = t != null && t.getMessage() != null ? t.getMessage() : getString(R.string.customers_properties_failed);
        CustomAlertDialog alertDialog = new CustomAlertDialog(this);
        alertDialog.isFailed(viewValue);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without starting data there is no contact id to query, so no fetch is made.
        if (dataProperties == null) return;

        presenter.getCustomerProperties(dataProperties.getContactId());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.onDetachView();
    }

    // shows the change button only while the edited text differs from the stored value
    private static class PropertyTextWatcher implements TextWatcher {

        /**
         * This is the same item object the row's change button writes to, so a save moves the
         * baseline this watcher compares against.
         */
        private final CustomerPropertiesItem item;
        private final View manipulateTarget;

        public PropertyTextWatcher(CustomerPropertiesItem item, View manipulateTarget) {
            this.item = item;
            this.manipulateTarget = manipulateTarget;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The typed text is never null, so a null stored value counts as different from any
            // edit and the button appears.
            boolean isSame = Objects.equals(item.getValue(), s.toString());

            // The visibility checks skip setVisibility calls when the button is already in the
            // wanted state.
            if (!isSame && manipulateTarget.getVisibility() != View.VISIBLE) {
                manipulateTarget.setVisibility(View.VISIBLE);
            } else if(isSame && manipulateTarget.getVisibility() != View.GONE){
                manipulateTarget.setVisibility(View.GONE);
            }
        }
    }
}
