/*
 * Shows a message template obtained through a presenter that the host activity supplies, and lets
 * the user pick one of its detail items from a spinner while previewing that item's content. When
 * the view is created, the fragment fetches the presenter from the attached context and looks up
 * its views. On view-state restore it registers itself with the presenter under WA_HSM_24 and asks
 * for the template. The presenter answers through onResult, which fills the spinner and signals
 * readiness to send, or through onNotAvailableResult, which hides the picker and shows a notice.
 * The presenter then reads the chosen ids back through getResult.
 */
package com.lordera.agent.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lordera.agent.R;
import com.lordera.agent.data.model.messagetemplate.MessageTemplate;
import com.lordera.agent.data.model.messagetemplate.MessageTemplateDetailsItem;
import com.lordera.agent.presenter.OpenSessionChatPresenter;
import com.lordera.agent.presenter.impl.OpenSessionChatPresenterImpl;
import com.lordera.agent.util.SessionManager;

public class WaHsm24Fragment extends Fragment implements OpenSessionChatPresenterImpl.ComponentView<MessageTemplate, Integer> {

    /**
     * Shared with the host activity and obtained in initComponent; it must be set before
     * onViewStateRestored uses it.
     */
    private OpenSessionChatPresenter presenter;
    /**
     * Stays null until onResult receives a non-empty detail list, and getResult checks for that.
     */
    private ArrayAdapter<MessageTemplateDetailsItem> adapter;
    private TextView tvContentTitle, tvContentLanguage, tvNotAvailable, tvSelectLaguage;
    private Spinner spinnerOption;
    /**
     * The last template delivered by onResult; getResult reads its template-level id.
     */
    private MessageTemplate messageTemplate;
    /**
     * Saved in onAttach and cast in initComponent, so the host must implement OpenSessionChatView.
     */
    private Context context;

    /**
     * The factory stores the fragment's simple class name under "class_name" in its arguments.
     */
    public static WaHsm24Fragment newInstance() {
        WaHsm24Fragment fragment = new WaHsm24Fragment();
        Bundle args = new Bundle();
        args.putString("class_name", fragment.getClass().getSimpleName());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wa_hsm24, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initComponent();
        findView(view);
    }

    private void initComponent() {
        // A ClassCastException is thrown here if the host context does not implement
        // OpenSessionChatPresenterImpl.OpenSessionChatView.
        presenter = ((OpenSessionChatPresenterImpl.OpenSessionChatView) context).obtainPresenter();
    }

    private void findView(View view) {
        spinnerOption = view.findViewById(R.id.spinner_language);
        tvContentTitle = view.findViewById(R.id.tvContentTitle);
        tvContentLanguage = view.findViewById(R.id.content_language);
        tvNotAvailable = view.findViewById(R.id.tvNotAvailable);
        tvSelectLaguage = view.findViewById(R.id.tvSelectLaguage);
    }

    /**
     * onViewStateRestored runs after onViewCreated on every view creation, so the presenter and
     * views are ready when registration, the fetch and the spinner listener happen here.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        initView();
        listener();
    }

    private void initView() {
        presenter.setComponentView(OpenSessionChatPresenterImpl.Type.WA_HSM_24, this);
        presenter.getWaHsm24MessageTemplate();
    }

    private void listener() {
        spinnerOption.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is non-null here because the spinner only holds items after onResult
                // has set this adapter.
                tvContentLanguage.setText(adapter.getItem(position).getContent());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onResult(MessageTemplate content) {
        this.messageTemplate = content;
        // An empty detail list shows the not-available notice instead of an empty spinner.
        // getHsmDetails must not return null.
        if (content.getHsmDetails().size() == 0) {
            setEmptyHsm(OpenSessionChatPresenterImpl.Type.WA_HSM_24);
        } else {
            adapter = new ArrayAdapter<>(context, R.layout.item_custom_spinner, content.getHsmDetails());
            adapter.setDropDownViewResource(R.layout.item_custom_spinner_dropdown);
            spinnerOption.setAdapter(adapter);

            adapter.notifyDataSetChanged();

            tvNotAvailable.setVisibility(View.GONE);
            // Previews the first item straight away to match the spinner's default selection at
            // position 0, before any selection callback arrives.
            tvContentLanguage.setText(content.getHsmDetails().get(0).getContent());
            presenter.onReadyToSend(true);
        }
    }

    @Override
    public void onNotAvailableResult(OpenSessionChatPresenterImpl.Type type) {
        // BROADCAST is ignored. Every other type hides the picker and shows a notice.
        if (type != OpenSessionChatPresenterImpl.Type.BROADCAST) {
            setEmptyHsm(type);
        }
    }

    private void setEmptyHsm(OpenSessionChatPresenterImpl.Type type) {
        spinnerOption.setVisibility(View.GONE);
        tvContentLanguage.setVisibility(View.GONE);
        tvContentTitle.setVisibility(View.GONE);
        tvSelectLaguage.setVisibility(View.GONE);

        // WA_HSM_24 picks the "don't have" array, and any other type passed in picks the "disable"
        // array.
        CharSequence[] message = getResources().getTextArray(type == OpenSessionChatPresenterImpl.Type.WA_HSM_24 ?
                R.array.dont_have_24_message_template :
                R.array.disable_have_24_message_template);
        // Index 1 is used when SessionManager.isLoginNot(AGENT) is false and 0 otherwise, so both
        // arrays need at least two entries.
        tvNotAvailable.setText(message[!SessionManager.isLoginNot(SessionManager.AGENT) ? 1 : 0]);
        tvNotAvailable.setVisibility(View.VISIBLE);
    }

    @Override
    public Integer getResult(OpenSessionChatPresenterImpl.Type type) {
        // Matches any type whose string form contains WA_HSM_24's, such as WA_HSM_24_ID.
        // WA_HSM_24_ID returns the selected detail's id, other matches return the template id, and
        // 0 means nothing is loaded. Example: with three details loaded and the second selected,
        // WA_HSM_24_ID gives the id of item 1.
        if (type.toString().contains(OpenSessionChatPresenterImpl.Type.WA_HSM_24.toString()) && adapter != null && adapter.getCount() != 0 && messageTemplate != null)
            return type == OpenSessionChatPresenterImpl.Type.WA_HSM_24_ID ? ((MessageTemplateDetailsItem) spinnerOption.getSelectedItem()).getId() : messageTemplate.getId();
        else
            return 0;
    }


}
