/*
 * Lets the user pick a WhatsApp broadcast template, choose one of its language variants, see a
 * preview of it, and fill in the values for its header, body and button placeholders. The hosting
 * context provides the presenter. Once the view state is restored, the fragment registers with the
 * presenter, which answers through onResult with template pages or the next page number and reads
 * the finished RequestBroadcast back through getResult. Choosing a template runs setupLanguage,
 * then setupVsPreview, then setupVsDataConfig. Typed values are collected by getDataConfig, and
 * readiness is reported through onReadyToSend, with debounced edits triggering that report.
 */
package com.lordera.agent.ui.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lordera.agent.R;
import com.lordera.agent.data.model.wapricing.broadcast.data.ButtonsItem;
import com.lordera.agent.data.model.wapricing.broadcast.data.HsmDetailsItem;
import com.lordera.agent.data.model.wapricing.broadcast.data.HsmTemplatesItem;
import com.lordera.agent.data.model.wapricing.broadcast.send.ButtonParamsItem;
import com.lordera.agent.data.model.wapricing.broadcast.send.HeaderValue;
import com.lordera.agent.data.model.wapricing.broadcast.send.RequestBroadcast;
import com.lordera.agent.presenter.OpenSessionChatPresenter;
import com.lordera.agent.presenter.impl.OpenSessionChatPresenterImpl;
import com.lordera.agent.ui.view.PeldavikCustomAutoCompleteText;
import com.lordera.agent.util.SessionManager;
import com.lordera.agent.util.content.image.ImageManager;
import com.lordera.agent.util.content.image.ImageUtils;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;

public class WaBroadcastFragment extends Fragment implements OpenSessionChatPresenterImpl.ComponentView<Object, Object> {

    private OpenSessionChatPresenter presenter;
    private Context context;
    private ArrayAdapter<HsmTemplatesItem> templateAdapter;
    private ArrayAdapter<HsmDetailsItem> languageAdapter;
    /**
     * Tab titles for the three variable sections. The same strings are compared against button
     * tags, stored as the first element of each input's tag, and used to pick which status in
     * RequestBroadcast to set.
     */
    private final String[] titleValue = {"Header", "Body", "Button"};

    private HsmDetailsItem hsmDetailsItem;
    /**
     * Rebuilt from scratch each time a language variant is shown, so values typed for another
     * variant or template are dropped.
     */
    private RequestBroadcast requestBroadcast;

    /**
     * Argument keys written by newInstance and read back in initView.
     */
    private static final String KEY_ITEM = "hsm_item";
    private static final String KEY_CATEGORY = "category";
    private TextView tvSearchTemplateName, tvNotAvailable,tvTemplateName, tvBroadcastLanguage, tvWhatsAppAccount, tvWhatsAppAccountDetail
            , tvItemContentPreview, tvItemFooterPreview, tvHeaderPreview;
    private ImageView ivHeaderPreview;
    private Button btnHeader, btnBody, btnButton;
    private View layoutSearchTemplateName, layoutBroadcastPreview, layoutBroadcastDataConfig, btnItemHeaderPlay,
        bgItemPreview, spacerItem;
    private PeldavikCustomAutoCompleteText formSearchTemplate;
    private ListView listDropDown;
    private Spinner spinnerBroadcastLanguage;
    private LinearLayout btnItemContainerPreview, btnContainerDataConfig;
    /**
     * Held only so that unsubscribe can stop a pending document or video preview before a new one
     * starts, and when the view is destroyed.
     */
    private Subscription subscriptionPreviewDocument;
    private Subscription subscriptionPreviewVideo;

    /**
     * Page to request when the dropdown is scrolled to its end. The presenter updates it by
     * passing an Integer to onResult.
     */
    private int currentPage = 1;
    private String category = "";

    public WaBroadcastFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the category, the first page of templates and the simple class name into the arguments
     * bundle, so they survive the fragment being recreated.
     */
    public static WaBroadcastFragment newInstance(String category, ArrayList<HsmTemplatesItem> templates) {
        WaBroadcastFragment fragment = new WaBroadcastFragment();
        Bundle args = new Bundle();
        args.putString(KEY_CATEGORY, category);
        args.putParcelableArrayList(KEY_ITEM, templates);
        args.putString("class_name", fragment.getClass().getSimpleName());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wa_broadcast, container, false);
    }

    /**
     * Stops any running preview load before the views it targets go away.
     */
    @Override
    public void onDestroyView() {
        unsubscribe();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The adapters are built before the views are looked up. Both exist before
        // onViewStateRestored runs initView and listener, which use them.
        super.onViewCreated(view, savedInstanceState);        initComponent();
        findView(view);
    }

    /**
     * Obtains the presenter and builds both adapters. It has to run after onAttach, because it
     * relies on the stored context.
     */
    private void initComponent() {
        // The context must implement OpenSessionChatView, or this cast throws ClassCastException.
        presenter = ((OpenSessionChatPresenterImpl.OpenSessionChatView) context).obtainPresenter();

        // Backs the template dropdown list. Rows are plain item_custom_list_view views with a
        // background chosen by position.
        templateAdapter = new ArrayAdapter<HsmTemplatesItem>(context
                , R.layout.item_custom_list_view) {

            Drawable itemBackground;
            View itemView;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                itemView = super.getView(position, convertView, parent);
                // The last row gets the bg_list_dropdown background and every other row gets
                // bg_spinner_dropdown, for example rows 0 to 3 of a five-item list versus row 4.
                if (position == (getCount() - 1)) {
                    itemBackground = ContextCompat.getDrawable(context, R.drawable.bg_list_dropdown);
                } else {
                    itemBackground = ContextCompat.getDrawable(context, R.drawable.bg_spinner_dropdown);
                }
                itemView.setBackground(itemBackground);
                return itemView;
            }

            // Rows whose template id is not positive cannot be clicked. The click handler applies
            // the same id check.
            @Override
            public boolean isEnabled(int position) {
                return getItem(position).getId() > 0;
            }
        };

        // Backs the language spinner, with one entry per HsmDetailsItem of the chosen template.
        languageAdapter = new ArrayAdapter<HsmDetailsItem>(context
                , R.layout.item_custom_spinner) {

            Drawable itemBackground;
            View itemView;

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Passes null instead of convertView, so each dropdown row is inflated anew before
                // its background is set.
                itemView = super.getDropDownView(position, null, parent);

                // Highlights the row that matches the spinner's current selection.
                if (position == spinnerBroadcastLanguage.getSelectedItemPosition()) {
                    itemBackground = ContextCompat.getDrawable(context, R.drawable.rounded_corner_accent);
                } else {
                    itemBackground = ContextCompat.getDrawable(context, R.drawable.bg_spinner_dropdown);
                }
                itemView.setBackground(itemBackground);

                return itemView;
            }
        };
        languageAdapter.setDropDownViewResource(R.layout.item_custom_spinner_dropdown);
    }

    private void findView(View view) {
        tvSearchTemplateName = view.findViewById(R.id.tvSearchTemplateName);
        layoutSearchTemplateName = view.findViewById(R.id.layoutSearchTemplateName);
        layoutBroadcastPreview = view.findViewById(R.id.layoutBroadcastPreview);
        layoutBroadcastDataConfig = view.findViewById(R.id.layoutBroadcastDataConfig);

        spinnerBroadcastLanguage = view.findViewById(R.id.spinnerBroadcastLanguage);

        tvNotAvailable = view.findViewById(R.id.tvNotAvailable);
        tvTemplateName = view.findViewById(R.id.tvTemplateName);
        tvBroadcastLanguage = view.findViewById(R.id.tvBroadcastLanguage);
        tvWhatsAppAccount = view.findViewById(R.id.tvWhatsAppAccount);
        tvWhatsAppAccountDetail = view.findViewById(R.id.tvWhatsAppAccountDetail);

        formSearchTemplate = view.findViewById(R.id.formSearchTemplate);
        listDropDown = view.findViewById(R.id.listDropDown);

        tvItemContentPreview = view.findViewById(R.id.tvItemContentPreview);
        tvItemFooterPreview = view.findViewById(R.id.tvItemFooterPreview);
        ivHeaderPreview = view.findViewById(R.id.ivItemHeaderPreview);
        btnItemHeaderPlay = view.findViewById(R.id.btnItemHeaderPlay);
        tvHeaderPreview = view.findViewById(R.id.tvItemHeaderPreview);
        btnItemContainerPreview = view.findViewById(R.id.btnItemContainerPreview);
        bgItemPreview = view.findViewById(R.id.bgItemPreview);
        spacerItem = view.findViewById(R.id.spacerItem);

        btnContainerDataConfig = view.findViewById(R.id.btnContainerDataConfig);
        btnHeader = view.findViewById(R.id.btnHeader);
        btnBody = view.findViewById(R.id.btnBody);
        btnButton = view.findViewById(R.id.btnButton);
    }

    /**
     * Wiring happens here rather than in onViewCreated, so the presenter is registered and
     * listeners are attached after any saved view state has been restored.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        initView();
        listener();
    }

    /**
     * Registers this fragment for the BROADCAST type, then seeds the presenter with the templates
     * passed to newInstance. Those templates come back through onResult.
     */
    private void initView() {
        presenter.setComponentView(OpenSessionChatPresenterImpl.Type.BROADCAST, this);

        if (getArguments() != null) {
            category = getArguments().getString(KEY_CATEGORY);
            presenter.setFirstWaBroadcastTemplate(getArguments().getParcelableArrayList(KEY_ITEM));
        }
    }

    private void listener() {
        // Toggles the template dropdown and flips the arrow icon, 0° when closed and 180° when
        // open. Opening it also asks for page 1 of templates that match the current search text.
        tvSearchTemplateName.setOnClickListener(view -> {
            Drawable imageIcon = ContextCompat.getDrawable(context, R.drawable.ic_new_arrow_down);
            if (layoutSearchTemplateName.getVisibility() == View.VISIBLE) {
                layoutSearchTemplateName.setVisibility(View.GONE);
                imageIcon = ImageUtils.rotateDrawable(context, imageIcon, 0);
            } else {
                layoutSearchTemplateName.setVisibility(View.VISIBLE);
                presenter.getWaBroadcastTemplate(formSearchTemplate.getText().toString(), category,1);
                imageIcon = ImageUtils.rotateDrawable(context, imageIcon, 180);
            }
            tvSearchTemplateName.setCompoundDrawablesWithIntrinsicBounds(null, null, imageIcon, null);

        });

        // Each language pick rebuilds the preview and the variable form for that variant.
        spinnerBroadcastLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                setupVsPreview(languageAdapter.getItem(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Typing in the search box runs a new search after a 1 s pause, through
        // SearchFromTextWatcher.
        formSearchTemplate.addTextChangedListener(new SearchFromTextWatcher());

        // The scroll listener caches the latest scroll position, so that onScrollStateChanged can
        // tell when the list has stopped at its end.
        listDropDown.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int firstVisibleItem = 0;
            private int visibleItemCount = 0;
            private int totalItemCount = 0;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.firstVisibleItem = firstVisibleItem;
                this.visibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Loads more only when the last row is visible, the list is non-empty and
                // scrolling is idle (state 0). For example, first 6 plus visible 4 equals total
                // 10, so page currentPage is requested.
                if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount > 0 && scrollState == 0) {
                        presenter.getWaBroadcastTemplate(formSearchTemplate.getText().toString(), category, currentPage);
                }
            }
        });

        // Picking a real template closes the dropdown, shows the language and account fields, and
        // rebuilds the language spinner. Picking a row with a non-positive id keeps the arrow
        // pointing up.
        listDropDown.setOnItemClickListener((parentView, view, position, id) -> {
            Drawable imageIcon = ContextCompat.getDrawable(context, R.drawable.ic_new_arrow_down);
            HsmTemplatesItem item = templateAdapter.getItem(position);
            if (item.getId() > 0) {
                layoutSearchTemplateName.setVisibility(View.GONE);
                tvSearchTemplateName.setText(item.toString());
                // The tag holds the chosen template id, which getResult returns for every type
                // other than BROADCAST.
                tvSearchTemplateName.setTag(item.getId());
                imageIcon = ImageUtils.rotateDrawable(context, imageIcon, 0);

                tvBroadcastLanguage.setVisibility(View.VISIBLE);
                spinnerBroadcastLanguage.setVisibility(View.VISIBLE);
                tvWhatsAppAccount.setVisibility(View.VISIBLE);
                tvWhatsAppAccountDetail.setVisibility(View.VISIBLE);
                tvWhatsAppAccountDetail.setText(item.getChannelName());
                setupLanguage(item);
            } else {
                imageIcon = ImageUtils.rotateDrawable(context, imageIcon, 180);
            }
            tvSearchTemplateName.setCompoundDrawablesWithIntrinsicBounds(null, null, imageIcon,   null);
        });

        // Each tab handler first saves the inputs currently on screen with getDataConfig, because
        // the form is rebuilt right after and would otherwise lose them.
        btnHeader.setOnClickListener(v -> {
            getDataConfig();
            onButtonColorSelected(titleValue[0], btnHeader, btnBody, btnButton);
            generateDataConfig(titleValue[0], hsmDetailsItem.getHeaderContent(), hsmDetailsItem.getHeaderType());
        });
        btnBody.setOnClickListener(v -> {
            getDataConfig();
            onButtonColorSelected(titleValue[1], btnHeader,btnBody, btnButton);
            generateDataConfig(titleValue[1], hsmDetailsItem.getContent(), titleValue[1]);
        });
        // Buttons can carry several URL placeholders, so this builds one input per placeholder
        // across all buttons.
        btnButton.setOnClickListener(v -> {
            getDataConfig();
            onButtonColorSelected(titleValue[2], btnHeader,btnBody, btnButton);
            btnContainerDataConfig.removeAllViews();
            // A running index across every button. Saved button values are looked up by this
            // overall index, so the second placeholder of the second button after a
            // one-placeholder first button is index 2.
            int total = 0;
            if (hsmDetailsItem.getButtons() != null && hsmDetailsItem.getButtons().size() > 0) {
                for (ButtonsItem item : hsmDetailsItem.getButtons()) {
                    int count = getVariableCount(item.getUrl());
                    for (int i = 0; i < count; i++) {
                        // The row number restarts at 1 for each button, while the saved value
                        // comes from the overall index. The button's type goes into the input's
                        // tag.
                        generateItemConfig(titleValue[2], i + 1, requestBroadcast.getButtonParams().size() > 0 ?
                                requestBroadcast.getButtonParam(total).getValues() : null, item.getType(), count);
                        total++;
                    }
                }
            }
            // Marks the button section EMPTY when no button has any placeholder, and NOT_READY
            // otherwise.
            validateVariableStatus(total, titleValue[2]);

            if (total == 0) {
                // With no button variables, the text "Button" holds no placeholders, so this shows
                // the single empty row.
                generateDataConfig(titleValue[2], titleValue[2], null);
            }
        });
    }

    /**
     * The presenter calls this with either an Integer, the next page to load, or a list of
     * templates. The Integer case only updates currentPage.
     */
    @Override
    public void onResult(Object value) {
        if (value instanceof Integer) {
            currentPage = (int) value;
            return;
        }

        // Any non-Integer result is treated as a template list.
        List<HsmTemplatesItem> items = (List<HsmTemplatesItem>) value;
        // When the template label has no text yet, the first result is auto-selected, or the
        // not-available message is shown if the list is empty.
        if (tvSearchTemplateName.getText().equals("")) {
            setupFirstDataBroadcast(items);
        }

        // The adapter is attached lazily, on the first result.
        if (listDropDown.getAdapter() == null) {
            listDropDown.setAdapter(templateAdapter);
        }

        if (items.size() > 0) {
            Drawable imageIcon = ContextCompat.getDrawable(context, R.drawable.ic_new_arrow_down);
            imageIcon = ImageUtils.rotateDrawable(context, imageIcon, 180);
            tvSearchTemplateName.setCompoundDrawablesWithIntrinsicBounds(null, null, imageIcon,   null);

            addToTemplate(items);
        } else {
            // An empty result adds the no-result entry only when the list is also empty, so paging
            // past the end leaves existing rows in place.
            if (templateAdapter.getCount() == 0) {
                templateAdapter.add(new HsmTemplatesItem(context.getString(R.string.wa_broadcast_no_result)));
            }
        }

        // Resizes the list so it shows at most five rows. See getHeightListView.
        ViewGroup.LayoutParams layoutParams = listDropDown.getLayoutParams();
        layoutParams.height = getHeightListView();
        listDropDown.setLayoutParams(layoutParams);

        templateAdapter.notifyDataSetChanged();
    }

    /**
     * Appends incoming templates, skipping any whose id already appears among the items that were
     * in the adapter before this call.
     */
    private void addToTemplate(List<HsmTemplatesItem> items) {
        boolean hasSameData;

        // The count is captured once, so ids are compared only against existing rows and not
        // against items added earlier in the same batch.
        int templateCount = templateAdapter.getCount();
        if (templateCount == 0) {
            templateAdapter.addAll(items);
        } else {
            for(int i = 0; i < items.size(); i++) {
                HsmTemplatesItem item = items.get(i);

                hasSameData = false;
                for(int j = 0; j < templateCount; j++) {
                    if (item.getId() == templateAdapter.getItem(j).getId()) {
                        hasSameData = true;
                        break;
                    }
                }

                if(!hasSameData) {
                    templateAdapter.add(item);
                }
            }
        }
    }

    /**
     * With at least one template, shows the selection fields and selects the first template. With
     * none, hides them and shows a message that depends on whether SessionManager reports AGENT as
     * not logged in.
     */
    private void setupFirstDataBroadcast(List<HsmTemplatesItem> items) {
        if (items.size() > 0) {
            tvNotAvailable.setVisibility(View.GONE);
            tvSearchTemplateName.setVisibility(View.VISIBLE);
            tvTemplateName.setVisibility(View.VISIBLE);
            layoutSearchTemplateName.setVisibility(View.GONE);
            tvBroadcastLanguage.setVisibility(View.VISIBLE);
            spinnerBroadcastLanguage.setVisibility(View.VISIBLE);
            tvWhatsAppAccount.setVisibility(View.VISIBLE);
            tvWhatsAppAccountDetail.setVisibility(View.VISIBLE);

            HsmTemplatesItem item = items.get(0);
            tvSearchTemplateName.setText(item.toString());
            tvSearchTemplateName.setTag(item.getId());
            tvWhatsAppAccountDetail.setText(item.getChannelName());
            setupLanguage(item);
        } else {
            tvNotAvailable.setText(SessionManager.isLoginNot(SessionManager.AGENT) ?
                    "You dont have any Broadcast Messages Template." :
                    "You dont have any Broadcast Messages Template. Please notify your admin");
            tvNotAvailable.setVisibility(View.VISIBLE);
            tvSearchTemplateName.setVisibility(View.GONE);
            tvTemplateName.setVisibility(View.GONE);
            tvBroadcastLanguage.setVisibility(View.GONE);
            spinnerBroadcastLanguage.setVisibility(View.GONE);
            tvWhatsAppAccount.setVisibility(View.INVISIBLE);
            tvWhatsAppAccountDetail.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the height for the dropdown list. It adds up the measured height of up to five rows:
     * count 3 gives three rows, count 7 gives 4 + 1 = 5 rows. Each row is measured from the view
     * built for position 0.
     */
    private int getHeightListView() {
        int height = 0;
        int total = 4;
        int count = templateAdapter.getCount();
        int totalItem = count > total ? total + 1 : count;
        for (int itemPos = 0; itemPos < totalItem; itemPos++) {
            View listItem = templateAdapter.getView(0, null, listDropDown);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += listItem.getMeasuredHeight();
        }
        return height;
    }

    /**
     * Fills the language spinner with the template's variants and shows the first one.
     * getHsmDetails must be non-empty, because get(0) is called on it.
     */
    private void setupLanguage(HsmTemplatesItem item) {
        if (spinnerBroadcastLanguage.getAdapter() == null) {
            spinnerBroadcastLanguage.setAdapter(languageAdapter);
        }
        languageAdapter.clear();
        languageAdapter.addAll(item.getHsmDetails());
        languageAdapter.notifyDataSetChanged();

        spinnerBroadcastLanguage.setSelection(0);

        setupVsPreview(item.getHsmDetails().get(0));
    }

    /**
     * Starts a new RequestBroadcast for this variant, keyed by its id and the presenter's phone.
     * Opens the Header tab and recomputes all section statuses.
     */
    private void setupVsDataConfig(HsmDetailsItem item) {
        layoutBroadcastDataConfig.setVisibility(View.VISIBLE);
        requestBroadcast = new RequestBroadcast(item.getId(), presenter.getPhone());
        hsmDetailsItem = item;

        onButtonColorSelected(titleValue[0], btnHeader, btnBody, btnButton);
        generateDataConfig(titleValue[0], hsmDetailsItem.getHeaderContent(), hsmDetailsItem.getHeaderType());
        validateVariableAndActivatedButton();
    }

    /**
     * Styles the button whose tag string equals the given tag as selected and every other button
     * as unselected. Each button must have a tag set.
     */
    private void onButtonColorSelected(String tag, Button... buttons) {
        int background;
        int textColor;
        for(Button btn : buttons) {
            if (btn.getTag().toString().equals(tag)) {
                textColor = R.color.colorPrimary;
                background = R.drawable.rounded_corner_bg_selected;
            } else {
                textColor = R.color.text_options;
                background = R.drawable.rounded_corner_gray;
            }

            btn.setTextColor(ContextCompat.getColor(context, textColor));
            btn.setBackground(ContextCompat.getDrawable(context, background));
        }
    }

    /**
     * Fills the preview (header, buttons, body text, optional footer) for one language variant,
     * then builds the variable form for it.
     */
    private void setupVsPreview(HsmDetailsItem item) {
        layoutBroadcastPreview.setVisibility(View.VISIBLE);

        // A malformed media header JSON hides all header preview views instead of stopping the
        // rest of the preview.
        try {
            generateHeaderContent(item);
        } catch (JSONException e) {
            e.printStackTrace();
            tvHeaderPreview.setVisibility(View.GONE);
            ivHeaderPreview.setVisibility(View.GONE);
            btnItemHeaderPlay.setVisibility(View.GONE);
        }

        if (item.getButtons() != null && item.getButtons().size() > 0) {
            generateButton(btnItemContainerPreview, item.getButtons());
        } else {
            btnItemContainerPreview.removeAllViews();
            setupSpacerButton(btnItemContainerPreview, false,0);
        }

        tvItemContentPreview.setText(item.getContent());

        // The footer is shown only when it is non-null and non-empty.
        if (item.getFooter() != null && !item.getFooter().isEmpty()) {
            tvItemFooterPreview.setText(item.getFooter());
            tvItemFooterPreview.setVisibility(View.VISIBLE);
        } else {
            tvItemFooterPreview.setVisibility(View.GONE);
        }
        setupVsDataConfig(item);
    }

    /**
     * Builds one centred TextView per template button, prefixing phone_number and url buttons with
     * an icon, then adjusts the spacer and the preview bottom.
     */
    private void generateButton(LinearLayout layout, List<ButtonsItem> buttons) {
        layout.removeAllViews();
        LinearLayout.LayoutParams layoutParams;
        int margin = context.getResources().getDimensionPixelSize(R.dimen.margin_smaller);
        int textPadding = context.getResources().getDimensionPixelSize(R.dimen.margin_small);
        int textColor = ContextCompat.getColor(context, R.color.button_preview);
        Drawable background = ContextCompat.getDrawable(context, R.drawable.rounded_corner_white);

        TextView textView;
        // Becomes true at the first phone or url button and stays true. From then on, later
        // buttons also get no white background, and the spacer layout is used.
        boolean hasButtons = false;
        for (ButtonsItem item : buttons) {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = margin;

            textView = new TextView(context);
            Spannable textItem;
            if (item.getType().equalsIgnoreCase("phone_number")) {
                hasButtons = true;
                // Three tab characters are added before the label. The ImageSpan then replaces the
                // first of them with the icon, so the label sits after it.
                textItem = new SpannableString("\t" + "\t" + "\t" + item.getText());
                textItem.setSpan(new ImageSpan(context, R.drawable.ic_phone_call, ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (item.getType().equalsIgnoreCase("url")) {
                hasButtons = true;
                textItem = new SpannableString("\t" + "\t" + "\t" + item.getText());
                textItem.setSpan(new ImageSpan(context, R.drawable.ic_external_link, ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                textItem = new SpannableString(item.getText());
            }

            textView.setText(textItem);
            textView.setLayoutParams(layoutParams);
            textView.setPadding(0, textPadding, 0, textPadding);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(textColor);
            textView.setBackground(hasButtons ? null : background);

            layout.addView(textView);
        }

        setupSpacerButton(layout, hasButtons, textPadding);
    }

    /**
     * Pins the bottom of the preview bubble to the button container when action buttons exist,
     * with padding and a spacer colour. Otherwise it pins the bottom to the spacer and clears
     * padding and colour.
     */
    private void setupSpacerButton(LinearLayout layout, boolean hasButtons, int margin) {
        int viewId;
        if (hasButtons) {
            viewId = layout.getId();
            spacerItem.setBackgroundColor(ContextCompat.getColor(context, R.color.button_spacer_preview));
            layout.setPadding(0,margin,0,margin);
        } else {
            viewId = spacerItem.getId();
            spacerItem.setBackground(null);
            layout.setPadding(0,0,0,0);
        }

        // The parent of bgItemPreview must be a ConstraintLayout. The set is cloned from it so
        // that only this one bottom constraint changes.
        ConstraintLayout container = (ConstraintLayout) bgItemPreview.getParent();
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(container);
        constraintSet.connect(bgItemPreview.getId(), ConstraintSet.BOTTOM, viewId, ConstraintSet.BOTTOM,0);
        constraintSet.applyTo(container);
    }

    /**
     * A default header value containing "link" is treated as media JSON and loaded as a preview. A
     * text header shows its content. Any other header hides all three header views.
     */
    private void generateHeaderContent(HsmDetailsItem item) throws JSONException {
        String headerContent = item.getHeaderContent();
        String headerValue = item.getHeaderDefaultValue();
        String headerType = item.getHeaderType();

        if (headerValue != null && headerValue.contains("link")) {
            ivHeaderPreview.setVisibility(View.VISIBLE);
            tvHeaderPreview.setVisibility(View.GONE);
            previewImage(item.getHeaderDefaultValue(), headerType);
        } else {
            if (headerContent != null && headerType.equalsIgnoreCase("text")) {
                tvHeaderPreview.setText(item.getHeaderContent());
                tvHeaderPreview.setVisibility(View.VISIBLE);
                ivHeaderPreview.setVisibility(View.GONE);
                btnItemHeaderPlay.setVisibility(View.GONE);
            } else {
                tvHeaderPreview.setVisibility(View.GONE);
                ivHeaderPreview.setVisibility(View.GONE);
                btnItemHeaderPlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The value must be JSON holding an object keyed by the lower-cased type with a "link" string,
     * for example {"video":{"link":...}}. Otherwise JSONException reaches setupVsPreview.
     */
    private void previewImage(String value, String type) throws JSONException {
        JSONObject jsonObject = new JSONObject(value);
        String url = jsonObject.getJSONObject(type.toLowerCase(Locale.US)).getString("link");

        ivHeaderPreview.setImageResource(R.drawable.peldavik_image_placeholder);
        // Cancels earlier preview loads first, so a slow earlier load cannot overwrite this image.
        unsubscribe();
        if (type.equalsIgnoreCase("document")) {
            subscriptionPreviewDocument = ImageManager.previewDocument(url, ivHeaderPreview);
            btnItemHeaderPlay.setVisibility(View.GONE);
            ivHeaderPreview.setOnClickListener(null);
        } else if (type.equalsIgnoreCase("video")) {
            subscriptionPreviewVideo = ImageManager.previewVideo(url, ivHeaderPreview, 0);
            btnItemHeaderPlay.setVisibility(View.VISIBLE);
            // Tapping a video preview opens its URL in a Custom Tab.
            ivHeaderPreview.setOnClickListener(view -> {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setShowTitle(true);
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(context, Uri.parse(url));
            });
        } else {
            // The image branch keeps no Subscription, so unsubscribe cannot stop it.
            ImageManager.renderImageMessage(url, ivHeaderPreview, url, false);
            btnItemHeaderPlay.setVisibility(View.GONE);
            ivHeaderPreview.setOnClickListener(null);
        }
    }

    /**
     * Rebuilds the form for the header or body tab, and for the button tab when it has no
     * placeholders. It adds one input per variable, prefilled from saved values, or a single
     * empty-state row when there are none.
     */
    private void generateDataConfig(String title, String value, String itemType) {
        btnContainerDataConfig.removeAllViews();

        // The body count comes from the template's argument count. Header and button counts come
        // from the placeholders found in the text.
        int count = title.equals(titleValue[1]) ? hsmDetailsItem.getNumberOfArguments() : getVariableCount(value);
        validateVariableStatus(count, title);

        if (count > 0) {
            for (int i = 0; i <= (count -1) ; i++) {
                // Every header row is prefilled with the one saved header text. Body rows use the
                // saved variable at i, and button rows use the saved button parameter at i, when
                // any are saved.
                generateItemConfig(title, i + 1, title.equals(titleValue[0]) ?
                        (requestBroadcast.getHeaderValue() != null ? requestBroadcast.getHeaderValue().getText() : null) :
                        title.equals(titleValue[1]) ?
                                (requestBroadcast.getVariables().size() > 0 ? requestBroadcast.getVariable(i) : null) :
                                (requestBroadcast.getButtonParams().size() > 0 ? requestBroadcast.getButtonParam(i).getValues() : null) , itemType, count);
            }
        } else {
            // A null position makes generateItemConfig show the empty-section message without an
            // input.
            generateItemConfig(title, null, null, itemType, count);
        }
    }

    /**
     * Sets the status of the section named by the title, EMPTY for zero variables and NOT_READY
     * otherwise. Any title other than Header or Body updates the button status.
     */
    private void validateVariableStatus(int count, String title) {
        if (title.equals(titleValue[0])) {
            requestBroadcast.setHeaderStatus(count == 0 ? RequestBroadcast.Status.EMPTY : RequestBroadcast.Status.NOT_READY);
        } else if (title.equals(titleValue[1])){
            requestBroadcast.setBodyStatus(count == 0 ? RequestBroadcast.Status.EMPTY : RequestBroadcast.Status.NOT_READY);
        } else {
            requestBroadcast.setButtonStatus(count == 0 ? RequestBroadcast.Status.EMPTY : RequestBroadcast.Status.NOT_READY);
        }
    }

    /**
     * Sets the statuses of all three sections up front, so the readiness sent to the presenter
     * covers the whole template, not just the open tab.
     */
    private void validateVariableAndActivatedButton() {
        int count = getVariableCount(hsmDetailsItem.getHeaderContent());
        validateVariableStatus(count, titleValue[0]);
        validateVariableStatus(hsmDetailsItem.getNumberOfArguments(), titleValue[1]);
        int totalButtonVariable = 0;
        if (hsmDetailsItem.getButtons() != null && hsmDetailsItem.getButtons().size() > 0) {
            for (ButtonsItem item : hsmDetailsItem.getButtons()) {
                // Buttons with no URL add no variables.
                if (item.getUrl() != null && !item.getUrl().isEmpty()) {
                    totalButtonVariable += getVariableCount(item.getUrl());
                }
            }
        }
        validateVariableStatus(totalButtonVariable, titleValue[2]);

        // Reports whether the request can be sent, based on the statuses just set.
        presenter.onReadyToSend(requestBroadcast.isStatus());
    }

    /**
     * Adds one form row to the data-config container. A non-null position gives an editable input
     * numbered position of size. A null position gives a message row with a hidden input and no
     * tag.
     */
    private void generateItemConfig(String title, Integer position, String value, String itemType, int size) {
        // Inflated with no parent, because the row is added to btnContainerDataConfig at the end.
        View layout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.layout_wa_broadcast_item_data_config, null);

        TextView tvDataConfigTitle = layout.findViewById(R.id.tvDataConfigTitle);
        EditText etDataConfig = layout.findViewById(R.id.etDataConfig);

        if (position != null) {
            tvDataConfigTitle.setText(Html.fromHtml(context.getString(R.string.wa_broadcast_data_config_title,
                    title, String.valueOf(position))));
            if (value != null) {
                etDataConfig.setText(value);
            } else {
                // The hint names Header for header inputs and Body for every other input, button
                // inputs included.
                etDataConfig.setHint(context.getString(R.string.wa_broadcast_data_config_value, title.equals(titleValue[0]) ?
                        title : titleValue[1]));
            }
            // The last input (position equal to size) shows Done on the keyboard, and earlier
            // inputs show Next.
            etDataConfig.setImeOptions(position == size ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
            etDataConfig.addTextChangedListener(new VariableTextWatcher());
            etDataConfig.setVisibility(View.VISIBLE);
            // getDataConfig reads this tag to tell which section the value belongs to and which
            // header or button type to record.
            etDataConfig.setTag(new String[] { title, itemType });
        } else {
            // The null tag makes getDataConfig skip this row.
            tvDataConfigTitle.setText(Html.fromHtml(context.getString(R.string.wa_broadcast_empty_data_config,
                    title)));
            etDataConfig.setVisibility(View.GONE);
            etDataConfig.setTag(null);
        }

        btnContainerDataConfig.addView(layout);
    }

    // Counts the {{n}} placeholders in a template text
    private int getVariableCount(String value) {
        // The count rises by one for each placeholder whose number exceeds the running count, so
        // repeats do not add. "Hi {{1}}, {{2}} and {{1}}" gives 1, 2, then stays 2. null or empty
        // text gives 0.
        int count = 0;

        if (value != null && !value.isEmpty()) {
            int placeholderNumber;
            String textToSearch = value;
            int firstPosition = textToSearch.indexOf("{{");
            int lastPosition = textToSearch.indexOf("}}");

            while (firstPosition > -1) {
                // The text between the braces must parse as an int, or NumberFormatException is
                // thrown. It uses the first "}}" in the remaining text.
                placeholderNumber = Integer.parseInt(textToSearch.substring(firstPosition + 2, lastPosition));

                if (placeholderNumber > count) {
                    count++;
                }

                // Continues searching after the closing braces that were just read.
                textToSearch = textToSearch.substring(lastPosition + 2);
                firstPosition = textToSearch.indexOf("{{");
                lastPosition = textToSearch.indexOf("}}");
            }
        }

        return count;
    }

    /**
     * Copies every input currently in the form into requestBroadcast, using each row's index as
     * the variable or button-parameter position. Rows with a null tag are skipped.
     */
    private void getDataConfig() {
        EditText editText;
        String[] tags;
        String value, tag;
        int childCount = btnContainerDataConfig.getChildCount() - 1;
        for (int i = 0; i <= childCount; i++) {
            editText = btnContainerDataConfig.getChildAt(i).findViewById(R.id.etDataConfig);
            if (editText.getTag() != null) {
                tags = (String[]) editText.getTag();

                value = editText.getText().toString();
                tag = tags[0];

                if (tags[0].equals(titleValue[0])) {
                    // An empty header input clears the header value instead of storing empty text.
                    // The header type is stored in lower case.
                    requestBroadcast.setHeaderValue(!value.isEmpty() ? new HeaderValue(value, tags[1].toLowerCase(Locale.US)) : null);
                } else if (tag.equals(titleValue[1])) {
                    requestBroadcast.setVariable(i, value);
                } else {
                    // The row index becomes both the list slot and the parameter index, with the
                    // button type stored in lower case.
                    requestBroadcast.setButtonParams(i, new ButtonParamsItem(value, i, tags[1].toLowerCase(Locale.US)));
                }
            }
        }
    }


    /**
     * The BROADCAST type gets the request being built. Any other type gets the selected template
     * id stored on the label's tag, which is null before a template is chosen.
     */
    @Override
    public Object getResult(OpenSessionChatPresenterImpl.Type type) {
        if (type == OpenSessionChatPresenterImpl.Type.BROADCAST) {
            return requestBroadcast;
        }
        return tvSearchTemplateName.getTag();
    }

    @Override
    public void onNotAvailableResult(OpenSessionChatPresenterImpl.Type type) {

    }

    private void unsubscribe() {
        if (subscriptionPreviewDocument != null) {
            subscriptionPreviewDocument.unsubscribe();
        }
        if (subscriptionPreviewVideo != null) {
            subscriptionPreviewVideo.unsubscribe();
        }
    }

    /**
     * Clears the listed templates and asks for page 1 of templates that match the query.
     */
    private void runSearchTempate(String querry) {
        templateAdapter.clear();
        presenter.getWaBroadcastTemplate(querry, category, 1);
    }

    /**
     * Debounces search input. Each change cancels the pending search, and the newest text is
     * searched after 1000 ms.
     */
    private class SearchFromTextWatcher implements TextWatcher {
        private Runnable runnable;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            if (runnable != null) {
                PeldavikAndroidUtil.cancelRunOnUIThread(runnable);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the Editable when the delayed search runs, so it searches the text as it is at
            // that moment.
            runnable = () -> runSearchTempate(s == null ? "" : s.toString());

            PeldavikAndroidUtil.runOnUIThread(runnable, 1000);
        }
    }

    /**
     * Every variable input shares one runnable, so an edit in any field restarts the same 500 ms
     * timer.
     */
    private class VariableTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            PeldavikAndroidUtil.cancelRunOnUIThread(variableRunnable);
            PeldavikAndroidUtil.runOnUIThread(variableRunnable, 500);
        }
    }

    /**
     * Saves the typed values and then reports readiness to the presenter, in that order, so the
     * status reflects the latest input.
     */
    private final Runnable variableRunnable = () -> {
        getDataConfig();
        presenter.onReadyToSend(requestBroadcast.isStatus());
    };
}
