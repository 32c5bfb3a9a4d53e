/*
 * A dialog where the user picks a language for a message template from a spinner and previews the
 * content. onCreate builds the adapter from the supplied items, looks up the views and binds the
 * adapter. It shows the first item's content and wires the listeners, in that order. Changing the
 * spinner selection updates the preview. Send reports the selected item's id to the callback and
 * dismisses; cancel only dismisses.
 */
package com.lordera.agent.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.lordera.agent.R;
import com.lordera.agent.data.model.messagetemplate.MessageTemplateDetailsItem;

import java.util.List;

public class CustomDialogMessageTemplateLanguage extends Dialog {

    private final Activity activity;

    private final ViewDialogMessageTemplateLanguage viewItem;
    /**
     * This list backs the adapter and must hold at least one item, because loadView reads position
     * 0.
     */
    private final List<MessageTemplateDetailsItem> detailsItems;

    private Spinner spinnerLanguage;
    /**
     * The field is declared as a raw ArrayAdapter, which is why every getItem call is cast to
     * MessageTemplateDetailsItem.
     */
    private ArrayAdapter adapter;
    private Button btnSend;
    private Button btnCancel;
    private TextView tvContentLanguage;

    public CustomDialogMessageTemplateLanguage(Activity activity, ViewDialogMessageTemplateLanguage viewItem, List<MessageTemplateDetailsItem> detailsItems) {
        super(activity);
        this.activity = activity;
        this.viewItem = viewItem;
        this.detailsItems = detailsItems;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_wa_message_template_language_dialog);
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.getWindow().setBackgroundDrawable(null);
        // The adapter must exist and the views must be found before loadView binds the one to the
        // other.
        initComponent();
        findView();
        loadView();
        listener();
    }

    private void initComponent() {
        adapter = new ArrayAdapter<MessageTemplateDetailsItem>(activity, R.layout.item_custom_spinner, detailsItems);
        adapter.setDropDownViewResource(R.layout.item_custom_spinner_dropdown);
    }

    private void findView() {
        this.spinnerLanguage = findViewById(R.id.spinner_language);
        this.btnSend = findViewById(R.id.btn_send);
        this.btnCancel = findViewById(R.id.btnCancel);
        this.tvContentLanguage = findViewById(R.id.content_language);
    }

    private void loadView() {
        spinnerLanguage.setAdapter(adapter);
        // With an empty list, getItem(0) throws, so the dialog cannot open without items.
        MessageTemplateDetailsItem details = (MessageTemplateDetailsItem) adapter.getItem(0);
        tvContentLanguage.setText(details.getContent());
    }

    private void listener() {
        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the preview text in step with whichever language row is selected.
                MessageTemplateDetailsItem details = (MessageTemplateDetailsItem) adapter.getItem(position);
                tvContentLanguage.setText(details.getContent());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnSend.setOnClickListener(v -> {
            // Reads the spinner's current position at the moment of the tap rather than a cached
            // value.
            MessageTemplateDetailsItem details = (MessageTemplateDetailsItem) adapter.getItem(spinnerLanguage.getSelectedItemPosition());
            // Passes the item's id rather than its spinner position.
            viewItem.onItemLanguageSelect(details.getId());
            tvContentLanguage.setText(details.getContent());
            dismiss();
        });

        // Cancel dismisses without calling onItemLanguageSelect.
        btnCancel.setOnClickListener(v -> {
            dismiss();
        });
    }

    public interface ViewDialogMessageTemplateLanguage {
        /**
         * Receives the selected item's getId() value.
         */
        void onItemLanguageSelect(int templateId);
    }
}
