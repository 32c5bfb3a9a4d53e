/*
 * Shows the details of one chat room that arrives as an Intent extra: avatar, name, channel label,
 * notes, tags, agents, a bot switch, ticketing buttons and, for "wa"/"wabox" rooms, a
 * customer-window countdown with credit and session figures. The BaseActivity hooks initComponent,
 * findView, initView and listener build the screen and send requests to the presenter. Results
 * come back through the overridden presenter, tag-adapter and notes-dialog callbacks, which update
 * views and shared fields such as peldavikChatRoom, dataItemTags, textNotes, profile and
 * customerProperties. initView relies on initComponent having already set the room, channel,
 * tagsAdapter and notesDialog. The room's options JSON holds channel, resolution, notes, bot flag
 * and timestamps, and changed rooms are written back to PeldavikCore's data store.
 */
package com.peldavik.qismo.chat.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.model.UserInfoResponse.UserInfo;
import com.lordera.agent.data.model.bot.BotResponse;
import com.lordera.agent.data.model.broadcasthistory.BroadcastHistoryResponse;
import com.lordera.agent.data.model.handledbot.Data;
import com.lordera.agent.data.model.handledbot.HandledByBotResponse;
import com.lordera.agent.data.model.otheragent.AgentsItem;
import com.lordera.agent.data.model.profile.Profile;
import com.lordera.agent.data.model.ticketing.config.ConfigTicketing;
import com.lordera.agent.data.model.ticketing.config.ConfigsItem;
import com.lordera.agent.data.model.ticketing.customerproperties.CustomerProperties;
import com.lordera.agent.data.model.updateroom.Room;
import com.lordera.agent.data.model.updateroom.UpdateResponse;
import com.lordera.agent.data.model.userinfo.tags.DataItemTags;
import com.lordera.agent.data.model.userinfo.tags.ItemTags;
import com.lordera.agent.data.model.wapricing.credits.WaCredits;
import com.lordera.agent.data.model.wapricing.session.WaSessions;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.ui.adapter.autocompletetext.OptionTagsAdapter;
import com.lordera.agent.ui.dialog.CustomAlertDialog;
import com.lordera.agent.ui.view.PeldavikCustomAutoCompleteText;
import com.lordera.agent.util.MulticahnnelDateUtils;
import com.lordera.agent.util.SessionManager;
import com.lordera.agent.util.config.KeyboardUtil;
import com.lordera.agent.util.content.image.ImageManager;
import com.lordera.agent.util.remote.JsonUtil;
import com.lordera.agent.util.remote.UnauthorizedUtils;
import com.lordera.agent.util.text.TextUtils;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.InfoDetailChatPresenter;
import com.peldavik.qismo.chat.presenter.imp.InfoDetailChatPresenterImpl;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.AgentsAdapter;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.TagsAdapter;
import com.peldavik.qismo.chat.ui.base.BaseActivity;
import com.peldavik.qismo.chat.ui.dialog.CustomNotesDialog;
import com.peldavik.qismo.chat.ui.dialog.CustomProgressDialog;
import com.peldavik.qismo.chat.ui.dialog.HelpDialog;
import com.peldavik.qismo.chat.ui.view.SubmitTicketingView;
import com.peldavik.qismo.chat.util.NoteStyle;
import com.peldavik.qismo.chat.util.listutil.ListDataUtil;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the view for the presenter, the two tag adapters and the notes dialog, so every one of
 * their callbacks runs on this one activity instance.
 */
public class InfoDetailChatActivity extends BaseActivity implements InfoDetailChatPresenter, TagsAdapter.View,
        OptionTagsAdapter.ViewOptionItemTags, CustomNotesDialog.NotesDialogListener {

    private AgentsAdapter agentAdapter;
    private InfoDetailChatPresenterImpl presenter;
    private UserRepository userRepository;

    private CustomProgressDialog progressDialog;
    private CustomAlertDialog alertDialog;

    protected PeldavikChatRoom peldavikChatRoom;
    private String channel;
    private TagsAdapter tagsAdapter;
    private OptionTagsAdapter optionTagsAdapter;

    /**
     * Reused request body for tag calls; it is cleared before each use so a key set for one
     * request cannot carry over into the next.
     */
    private final Map<String, String> itemTagging = new HashMap<>();
    /**
     * Local mirror of the tags attached to this room. It is used for duplicate checks, shared by
     * reference with OptionTagsAdapter and sent with ticket submissions. It is filled from the
     * server only while it is empty.
     */
    private final List<DataItemTags> dataItemTags = new ArrayList<>();

    private TextView groupName;
    private TextView groupType;
    private TextView groupEmail;
    private ImageView groupAvatar;
    private ImageView groupBadge;
    private ImageView imgBtnCreateTags;

    private TextView tvNotes;
    private String firstNotes;
    private PeldavikCustomAutoCompleteText tvTags;

    private RecyclerView rvTags;
    private RecyclerView rvAgent;
    private TextView tvTitleParticipant;
    private ViewGroup btnNotesSave;
    private ViewGroup containerLayoutTags;
    private ViewGroup containerContactDetail;
    private ViewGroup containerTicketing;
    private CustomerProperties customerProperties;

    private LinearLayout btnActiveSessions;
    private LinearLayout btnCustomerProperties;
    private LinearLayout btnBroadcastHistory;
    private LinearLayout btnAdditionalInfo;
    private TextView tvBroadcastHistory;
    private TextView tvCustomerProperties;
    private TextView tvAdditionalInformation;
    private CustomNotesDialog notesDialog;
    private ViewGroup containerWaCreditsDetail;
    private TextView tvCreditsDetail;
    private TextView tvFreeSessionsDetail;
    private TextView tvQuotaDetail;
    private TextView tvExpiredAt;
    private Switch switchHandledByBot;
    /**
     * Parsed from the "is_resolved" option in initView; Boolean.parseBoolean gives false for a
     * missing key or any text other than "true" in any case.
     */
    private boolean isResolved = false;
    /**
     * Set when the user taps the bot switch and cleared by refreshRoom or showErrorMessage; while
     * set, errors are read as bot-toggle failures and onActiveDeactiveBot leaves the switch alone.
     */
    private boolean isBotToggledByUser = false;
    /**
     * Null until the presenter's profile callback fires; ticket submission is refused while it is
     * still null.
     */
    private Profile profile;
    /**
     * Current note text; it starts as "" so the notes dialog never gets null before the room
     * loads, and refreshRoom and onSave keep it up to date.
     */
    private String textNotes = "";
    /**
     * At most one countdown runs: countDownTime cancels the old timer before starting a new one,
     * and onDestroy cancels whatever is left.
     */
    private CountDownTimer countDownTimer;

    /**
     * Stores the room as a Parcelable under "chatRoom", the same key initComponent reads back.
     */
    public static void generateIntent(Context context, PeldavikChatRoom peldavikChatRoom) {
        Intent intent = new Intent(context, InfoDetailChatActivity.class);
        intent.putExtra("chatRoom", peldavikChatRoom);
        context.startActivity(intent);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_info_detail_chat;
    }

    @Override
    public void initComponent(Bundle savedInstance) {
        // Clears the window background so it is not drawn behind the layout.
        getWindow().setBackgroundDrawable(null);

        // Any failure while unparceling the extra is swallowed and leaves peldavikChatRoom null,
        // which leads to the finish branch below.
        try {
            peldavikChatRoom = getIntent().getParcelableExtra("chatRoom");
        } catch (Throwable t) {
        }

        // The screen cannot work without a room. Returning early leaves presenter, tagsAdapter,
        // channel and notesDialog unset.
        if (null == peldavikChatRoom) {
            finish();
            return;
        }
        createPresenter();
        tagsAdapter = new TagsAdapter(this, this);
        // optString returns "" when "channel" is absent, so channel is never null and the equals
        // checks in waChannelChecker and checkWaChannel cannot throw on it.
        channel = peldavikChatRoom.getOptions().optString("channel");
        notesDialog = new CustomNotesDialog(this, this);
    }

    /**
     * Takes the three repositories from the ChatMultichannel singleton and keeps the user
     * repository for the current-user lookup in onDataAgentReady.
     */
    private void createPresenter() {
        userRepository = ChatMultichannel.getInstance().getUserRepository();
        presenter = new InfoDetailChatPresenterImpl(this, ChatMultichannel.getInstance().
                getChatRoomRepository(), userRepository, ChatMultichannel.getInstance().getMultichannelRepository());
    }

    @Override
    public void findView() {
        // Despite the id, this view shows the customer's user id or a group label; setRoomData
        // fills it.
        groupEmail = findViewById(R.id.group_name_input);
        groupName = findViewById(R.id.group_name);
        groupType = findViewById(R.id.group_type);
        groupAvatar = findViewById(R.id.group_avatar);
        groupBadge = findViewById(R.id.group_badge);
        switchHandledByBot = findViewById(R.id.chatBot);
        btnNotesSave = findViewById(R.id.btn_notes);

        imgBtnCreateTags = findViewById(R.id.btn_create_tags);
        btnAdditionalInfo = findViewById(R.id.btn_additional_info);
        btnCustomerProperties = findViewById(R.id.btnCustomerProperties);
        containerContactDetail = findViewById(R.id.containerContactDetail);
        tvCustomerProperties = findViewById(R.id.tvCustomerProperties);
        tvAdditionalInformation = findViewById(R.id.tv_additional_information);
        containerLayoutTags = findViewById(R.id.container_tags);

        tvNotes = findViewById(R.id.tv_notes);
        tvTags = findViewById(R.id.tv_tags);
        rvTags = findViewById(R.id.rv_tags);
        rvAgent = findViewById(R.id.rv_agents);

        btnBroadcastHistory = findViewById(R.id.btn_broadcast_history);
        tvBroadcastHistory = findViewById(R.id.tv_broadcast_history);
        tvTitleParticipant = findViewById(R.id.tv_title_participant);
        containerTicketing = findViewById(R.id.container_submit_ticketing);
        tvExpiredAt = findViewById(R.id.tvExpiredAt);
        tvCreditsDetail = findViewById(R.id.tvCreditsDetail);
        tvFreeSessionsDetail = findViewById(R.id.tvFreeSessionsDetail);
        tvQuotaDetail = findViewById(R.id.tvQuotaDetail);
        btnActiveSessions = findViewById(R.id.btn_active_sessions);
        containerWaCreditsDetail = findViewById(R.id.containerWaCreditsDetail);

    }

    @Override
    public void initView() {
        // Rebuilds the presenter if initComponent did not create it, so the calls below have a
        // target.
        if (presenter == null)
            createPresenter();

        // The profile is stored whenever the lambda runs; until then onSubmitTicktingClicked shows
        // a wait message instead of submitting.
        presenter.getProfile(data -> profile = data);
        presenter.getCustomerRoom(peldavikChatRoom.getId());

        setTitle("Group Detail");
        // Uses only the room options for the first countdown check; checkWaChannel repeats the
        // check once user info arrives.
        waChannelChecker();
        presenter.getBot();
        presenter.getConfigTicketing();

        isResolved = Boolean.parseBoolean(peldavikChatRoom.getOptions().optString("is_resolved"));
        // Only agents lose the tag input on resolved rooms; other roles keep it. The adapter and
        // the notes dialog are told the resolved state either way.
        if (isResolved && SessionManager.isAgent()) {
            imgBtnCreateTags.setVisibility(View.INVISIBLE);
            containerLayoutTags.setVisibility(View.GONE);
        }
        tagsAdapter.isResolve(isResolved);
        notesDialog.isResolve(isResolved);

        // Flexbox lays tag chips out left to right and wraps them onto new rows.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);
        rvTags.setItemAnimator(new DefaultItemAnimator());
        rvTags.setLayoutManager(layoutManager);
        rvTags.setAdapter(tagsAdapter);
        rvTags.setHasFixedSize(true);

        // Caps the notes text at half the screen width in pixels; for example, a 1080 px wide
        // screen gives 540 px.
        tvNotes.setMaxWidth(getResources().getDisplayMetrics().widthPixels / 2);

        ImageManager.renderLargeAvatar(peldavikChatRoom.getAvatarUrl(), groupAvatar);
        groupName.setText(TextUtils.capitalize(peldavikChatRoom.getName(),
                TextUtils.Config.CAPITALIZE_FIRST));
    }

    @Override
    public void listener() {
        // The info label opens a help dialog that explains the customer window.
        findViewById(R.id.tvCountDownInfo).setOnClickListener(v -> {
            new HelpDialog(this)
                    .setIcon(R.drawable.ic_info_green)
                    .setTitle(getString(R.string.customer_window))
                    .setDefaultContent(getString(R.string.customer_window_detail),
                            R.color.text_description, 14)
                    .show();
        });
        // Index 2 of getCompoundDrawables is the right-hand drawable (order left, top, right,
        // bottom). A touch counts as a tap on the icon when its raw X is at least the view's right
        // edge minus the icon width, for example at 952 or more when right is 1000 and the icon is
        // 48 wide.
        tvExpiredAt.setOnTouchListener((v, event) -> {
            final int DRAWABLE_RIGHT = 2;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (event.getRawX() >= (v.getRight() - ((TextView) v)
                        .getCompoundDrawables()[DRAWABLE_RIGHT]
                        .getBounds()
                        .width())) {
                    String txt = getString(R.string.customer_opt_out_detail);
                    // The text from the first "Learn" to the end of the string becomes a clickable
                    // span that opens the help article in a browser through openLink.
                    new HelpDialog(this)
                            .setIcon(R.drawable.ic_info_green)
                            .setTitle(getString(R.string.customer_opt_out))
                            .setLinkContent(txt, txt.indexOf("Learn"), txt.length(), R.color.text_description, 14, ()
                                    -> openLink("https://support.example/articles/13766924007577")).show();

                    // Consuming the event stops the TextView from handling this tap; touches
                    // outside the icon return false and are handled normally.
                    return true;
                }
            }
            return false;
        });
        switchHandledByBot.setOnClickListener(v -> {
            // The flag is set before the request so the later refresh or error callback can tell
            // that this change came from the user.
            this.isBotToggledByUser = true;
            presenter.setActiveDeactiveBot(peldavikChatRoom.getId(), switchHandledByBot.isChecked());
        });
        btnNotesSave.setOnClickListener(v -> {
            // Prevents a second show call while the dialog is already open; the dialog opens with
            // the current textNotes.
            if(!notesDialog.isShowing()) {
                notesDialog.show(textNotes);
            }
        });
        btnAdditionalInfo.setOnClickListener(v -> AdditionalInformationActivity
                .generateIntent(InfoDetailChatActivity.this, peldavikChatRoom.getId(), isResolved));
        btnCustomerProperties.setOnClickListener(v -> {
            // customerProperties stays null until onCustomerProperties runs, so an early tap only
            // shows a wait message.
            if (customerProperties != null) {
                CustomerPropertiesActivity.generateIntent(InfoDetailChatActivity.this,
                        customerProperties.getData());
            } else {
                printMessage(getString(R.string.customers_properties) + " not ready, please wait!");
            }
        });
        tvTags.setOnKeyboardListener((editText, hasFocus) -> {
            if (hasFocus) {
                if (optionTagsAdapter != null) {
                    // Filtering with an empty query resets the suggestions to the full option
                    // list, so focusing the field shows every available tag.
                    optionTagsAdapter.getFilter().filter("");
                    optionTagsAdapter.notifyDataSetChanged();
                }
            } else {
                hideTagInputKeyboard();
            }
        });

        tvTags.setOnTouchListener((v, event) -> {
            if (!tvTags.isPopupShowing()) {
                tvTags.showDropDown();
            }
            // Returning false lets the field still handle the touch itself, for focus and cursor
            // placement.
            return false;
        });

        tvTags.setOnEditorActionListener((textView, i, keyEvent) -> {
            // Done on a non-empty field submits the tag. Done on an empty field returns false and
            // falls through to the default IME handling.
            if (i == EditorInfo.IME_ACTION_DONE && !tvTags.getText().toString().equals("")) {
                onAddingTags();
                return true;
            }
            return false;
        });

        imgBtnCreateTags.setOnClickListener(v -> {
            if (!tvTags.getText().toString().equals(""))
                onAddingTags();
        });

        findViewById(R.id.nested_scroll).setOnTouchListener((view, motionEvent) -> {
            // Only a touch-down while the tag field has focus is checked. The field's on-screen
            // rectangle and the raw touch point are both in screen coordinates, so they can be
            // compared directly.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && tvTags.isFocused()) {
                Rect tvTagsRect = new Rect();
                tvTags.getGlobalVisibleRect(tvTagsRect);

                if (!tvTagsRect.contains((int) motionEvent.getRawX(), (int) motionEvent.getRawY())) {
                    hideTagInputKeyboard();
                }
            }
            // Returning false keeps the scroll view scrolling normally after the keyboard is
            // hidden.
            return false;
        });

        btnBroadcastHistory.setOnClickListener(view -> BroadcastHistoryActivity
                .generateIntent(InfoDetailChatActivity.this, peldavikChatRoom.getId()));

        // Tapping the name, channel label or id copies its current text.
        groupName.setOnClickListener(copyTextViewListener());
        groupType.setOnClickListener(copyTextViewListener());
        groupEmail.setOnClickListener(copyTextViewListener());

        setOnVisibilityListener();
    }

    /**
     * Each call returns a new listener. The clicked view is cast to TextView, so it may only be
     * attached to TextViews. The clip gets a null label and a toast echoes the copied text.
     */
    private View.OnClickListener copyTextViewListener() {
        return view -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            TextView txtView = (TextView)  view;
            String value = txtView.getText().toString();
            ClipData clip = ClipData.newPlainText(null, value);
            clipboard.setPrimaryClip(clip);
            printMessage(value + " Copied to clipboard");
        };
    }

    private void openLink(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Global layout listeners run after each layout pass and copy each section's visibility onto
     * its shadow or underline view, so any callback that hides or shows a section also updates its
     * decoration.
     */
    private void setOnVisibilityListener() {
        switchHandledByBot.getViewTreeObserver().addOnGlobalLayoutListener(() ->
                findViewById(R.id.shadow_chatBot).setVisibility(switchHandledByBot.getVisibility()));

        containerContactDetail.getViewTreeObserver().addOnGlobalLayoutListener(() ->
                findViewById(R.id.shadow_containerContactDetail).setVisibility(containerContactDetail.getVisibility()));

        btnActiveSessions.getViewTreeObserver().addOnGlobalLayoutListener(() ->
                findViewById(R.id.underline_btn_active_sessions).setVisibility(btnActiveSessions.getVisibility()));

        btnActiveSessions.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            findViewById(R.id.underline_btn_active_sessions).setVisibility(btnActiveSessions.getVisibility());
            // The broadcast-history underline is shown when either active sessions or broadcast
            // history is visible; for example, sessions VISIBLE and history GONE still gives
            // VISIBLE.
            findViewById(R.id.underline_btn_broadcast_history).setVisibility(btnActiveSessions.getVisibility() == View.VISIBLE
                    || btnBroadcastHistory.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        });

        btnBroadcastHistory.getViewTreeObserver().addOnGlobalLayoutListener(() ->
                findViewById(R.id.underline_btn_broadcast_history).setVisibility(btnActiveSessions.getVisibility() == View.VISIBLE
                        || btnBroadcastHistory.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE));

        containerWaCreditsDetail.getViewTreeObserver().addOnGlobalLayoutListener(() ->
                findViewById(R.id.underline_containerWaCreditsDetail).setVisibility(containerWaCreditsDetail.getVisibility()));

        containerTicketing.getViewTreeObserver().addOnGlobalLayoutListener(() ->
                findViewById(R.id.shadow_container_submit_ticketing).setVisibility(containerTicketing.getVisibility()));
    }

    /**
     * Adds the typed tag unless a tag with the same name already exists. The check is exact and
     * case-sensitive against dataItemTags, so "VIP" is not a duplicate of "vip". The input is
     * cleared and the keyboard hidden in both outcomes.
     */
    private void onAddingTags() {
        boolean duplicateTag = false;
        for (DataItemTags tags : dataItemTags) {
            if (tags.getName().equals(tvTags.getText().toString())) {
                duplicateTag = true;
            }
        }
        if (!duplicateTag) {
            // Clearing first removes any keys left from an earlier request, so the body holds only
            // "tag"; the room id goes as a separate int argument.
            itemTagging.clear();
            itemTagging.put("tag", tvTags.getText().toString());
            presenter.addItemTags((int) peldavikChatRoom.getId(), itemTagging);
        } else {
            alertDialog = new CustomAlertDialog(InfoDetailChatActivity.this);
            alertDialog.isFailed("Tag already exist");
            clearTvTags();
        }
        clearTvTags();
        hideTagInputKeyboard();
    }

    /**
     * JSONObject.put changes the room's options in place and returns the same object, so the local
     * room holds the new notes before the server replies. The options text then goes through
     * JsonUtil.toPrettyFormat and is parsed into a Gson tree. That tree is wrapped as {"room_id":
     * id, "room_options": {...}} for the update call. If put throws JSONException, nothing is
     * sent.
     */
    private void saveNotes(String notes) {
        String prettyJson = "";
        try {
            prettyJson = JsonUtil.toPrettyFormat(peldavikChatRoom.getOptions().put("notes",
                    notes).toString());
            JsonElement options = new JsonParser().parse(prettyJson);
            JsonObject parent = new JsonObject();
            parent.addProperty("room_id", peldavikChatRoom.getId());
            parent.add("room_options", options);
            presenter.updateNotes(parent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void createItemTag(String itemTags) {
        itemTagging.clear();
        itemTagging.put("room_id", String.valueOf(peldavikChatRoom.getId()));
        itemTagging.put("tag", itemTags);
        presenter.createdItemTag(itemTagging);
    }

    private void hideTagInputKeyboard() {
        // Drops focus from the tag field before hiding the soft keyboard for it.
        tvTags.clearFocus();
        KeyboardUtil.hideKeyboard(this, tvTags);
    }

    /**
     * Runs only for channel codes "wa" and "wabox", and returns early when there is no
     * last_customer_timestamp or the room_type is "wa_group". Unlike checkWaChannel, it marks the
     * window expired without checking any template setting.
     */
    private void waChannelChecker() {
        if (channel.equals("wa") || channel.equals("wabox")) {
            String lastCustomerTimestamp = (String) peldavikChatRoom.getOptions()
                    .opt("last_customer_timestamp");

            if (lastCustomerTimestamp == null) {
                return;
            }
            if (peldavikChatRoom.getOptions().opt("room_type") != null
                    && peldavikChatRoom.getOptions().opt("room_type").equals("wa_group")) {
                return;
            }

            Date date = MulticahnnelDateUtils.getDateTimeMultichannel(lastCustomerTimestamp);
            // Expired is checked first, so it wins over expiring. When the date is neither, no
            // countdown state is shown, but broadcast history still becomes visible.
            if (MulticahnnelDateUtils.waIsExpired(date.getTime())) {
                setExpired();
            } else if (MulticahnnelDateUtils.waIsExpiring(date.getTime())) {
                countDownTime(date);
            }
            btnBroadcastHistory.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the room each time the screen resumes, for example after returning from another
        // screen, so the notes and bot state come from the latest room.
        presenter.loadRoom(peldavikChatRoom.getId());
        // agentAdapter stays null until onDataAgentReady builds it, so agents are requested on
        // each resume until that first result arrives and never after.
        if (agentAdapter == null) {
            rvAgent.setVisibility(View.VISIBLE);
            tvTitleParticipant.setVisibility(View.VISIBLE);
            presenter.getAllAgent((int) peldavikChatRoom.getId());
        }

        // This second batch of requests runs about 1000 ms after resume, through runOnUIThread's
        // delay argument.
        PeldavikAndroidUtil.runOnUIThread(() -> {
            presenter.getUserInfo(peldavikChatRoom.getId());
            presenter.getBroadcastHistory((int) peldavikChatRoom.getId(), null, null);
            presenter.getTags(peldavikChatRoom.getId());
            presenter.getOptionTags();
            presenter.getCustomerProperties(peldavikChatRoom);
        }, 1000);
    }

    @Override
    public void showErrorMessage(Throwable throwable) {
        dismissProgressDialog();
        if (throwable.getMessage() != null) {
            Log.e(getClass().getSimpleName(), throwable.getMessage());
        }
        tvTags.clearFocus();

        // Only a pending user toggle turns the error into a bot failure alert and hides the
        // switch. The flag is cleared so a later, unrelated error is not reported the same way.
        if (isBotToggledByUser) {
            this.isBotToggledByUser = false;
            alertDialog = new CustomAlertDialog(InfoDetailChatActivity.this);
            alertDialog.isFailed("bot is not integrated or not active");
            switchHandledByBot.setVisibility(View.GONE);
        }
    }

    private void showProgressDialog() {
        progressDialog = new CustomProgressDialog(this);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onActiveDeactiveBot(HandledByBotResponse handledByBotResponse) {
        Data data = handledByBotResponse.getData();
        presenter.loadRoom(Long.parseLong(data.getRoomId()));
        try {
            // Copies the server's bot flag into the room options, then stores the room in the data
            // store.
            peldavikChatRoom.getOptions().put("is_handled_by_bot", data.isIsHandledByBot());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PeldavikCore.getDataStore().addOrUpdate(peldavikChatRoom);
        Log.i("onActiveDeactiveBot: ", data.isIsHandledByBot() ? "Active Handled By Bot" : "Deactive Handled By Bot");
        // After a user toggle the switch already shows the new state, so it is only rewritten from
        // the stored option when the change came from elsewhere.
        if (!isBotToggledByUser)
            switchHandledByBot.setChecked(peldavikChatRoom.getOptions().optString("is_handled_by_bot").equalsIgnoreCase("true"));
    }

    @Override
    public void getBot(BotResponse botResponse) {
        if (botResponse.getData().isIsBotEnabled())
            switchHandledByBot.setVisibility(View.VISIBLE);
        else
            switchHandledByBot.setVisibility(View.GONE);
    }

    @Override
    public void onUserRoomInfo(UserInfo userInfo) {
        setRoomData(userInfo);
        checkWaChannel(userInfo);
        findViewById(R.id.tv_blocked_indicator)
                .setVisibility(userInfo.getData().isBlocked() ? View.VISIBLE : View.GONE);
        String sessionId = userInfo.getData().getSessionId();
        findViewById(R.id.tv_secure_indicator)
                .setVisibility(sessionId != null && !sessionId.isEmpty() ? View.VISIBLE : View.GONE);
        // The count shown is the number of user properties, or 0 when the extras or the property
        // list are missing; Html.fromHtml renders any markup in the formatted string.
        String additionalInfoFull = "";
        if (userInfo.getData().getExtras() != null) {
            if(userInfo.getData().getExtras().getUserProperties() != null){
                additionalInfoFull = getString(
                        R.string.additional_information_full,
                        userInfo.getData().getExtras().getUserProperties().size());
            } else
                additionalInfoFull = getString(R.string.additional_information_full, 0);
        } else additionalInfoFull = getString(R.string.additional_information_full, 0);
        tvAdditionalInformation.setText(Html.fromHtml(additionalInfoFull));
    }

    @Override
    public void onCustomerProperties(CustomerProperties customerProperties) {
        this.customerProperties = customerProperties;
        String customersPropertiesFull = "";
        if(customerProperties.getData() != null) {
            if (customerProperties.getData().getCustomerProperties() != null) {
                customersPropertiesFull = getString(
                        R.string.customers_properties_full,
                        customerProperties.getData().getCustomerProperties().size());
            } else
                customersPropertiesFull = getString(R.string.customers_properties_full, 0);
        } else customersPropertiesFull = getString(R.string.customers_properties_full, 0);
        tvCustomerProperties.setText(Html.fromHtml(customersPropertiesFull));
    }

    /**
     * Repeats the window check once user info is known. Here the expired state needs both an
     * expired timestamp and isWaMessageTemplate24Enabled. An expired room with that flag false
     * goes on to the expiring check instead. It also requests sessions and credits for the user's
     * channel id.
     */
    private void checkWaChannel(UserInfo userInfo) {
        if (channel.equals("wa") || channel.equals("wabox")) {
            if (peldavikChatRoom.getOptions().opt("room_type") != null
                    && peldavikChatRoom.getOptions().opt("room_type").equals("wa_group")) {
                return;
            }
            String lastCustomerTimestamp = (String) peldavikChatRoom.getOptions()
                    .opt("last_customer_timestamp");

            if (lastCustomerTimestamp == null) {
                return;
            }
            Date date = MulticahnnelDateUtils.getDateTimeMultichannel(lastCustomerTimestamp);
            if (MulticahnnelDateUtils.waIsExpired(date.getTime())
                    && userInfo.getData().isWaMessageTemplate24Enabled()) {
                setExpired();
            } else if (MulticahnnelDateUtils.waIsExpiring(date.getTime())) {
                countDownTime(date);
            }
            btnBroadcastHistory.setVisibility(View.VISIBLE);
            presenter.getWaSessions(userInfo.getData().getUserId(),
                    userInfo.getData().getChannelId());
            presenter.getWaCredits(userInfo.getData().getChannelId());
        }
    }

    private void setCountDownContainer() {
        // Shows the countdown container once; later calls find it visible and do nothing.
        View container = findViewById(R.id.containerCountDown);
        if (container.getVisibility() == View.VISIBLE)
            return;
        container.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE hides the countdown but keeps its space, so the expired label stays in the same
     * place with red text.
     */
    private void setExpired() {
        setCountDownContainer();
        findViewById(R.id.tvCountDown).setVisibility(View.INVISIBLE);
        TextView tvExpiredIndicator = findViewById(R.id.tvExpiredIndicator);
        tvExpiredIndicator.setText(getString(R.string.customer_window_expired));
        tvExpiredIndicator.setTextColor(ContextCompat.getColor(this, R.color.red));
    }

    /**
     * Shows the open-window text and a live countdown to 24 hours after the given date.
     */
    private void countDownTime(Date date) {
        setCountDownContainer();
        TextView tvCountDown = findViewById(R.id.tvCountDown);
        TextView tvExpiredIndicator = findViewById(R.id.tvExpiredIndicator);
        tvExpiredAt.setText(Html.fromHtml(getString(
                R.string.customer_window_open, MulticahnnelDateUtils.getCustomerWindow(date))));
        tvExpiredIndicator.setText(R.string.will_expire_soon);
        tvCountDown.setVisibility(View.VISIBLE);
        // 86,400,000 ms is 24 hours. For a last message 20 hours ago: 86,400,000 − 72,000,000 =
        // 14,400,000 ms remaining, so the first tick shows about 04:00:00.
        long startTime = 86400000 - (Calendar.getInstance().getTime().getTime() - date.getTime());
        // Cancels any earlier timer so only one timer writes into tvCountDown.
        if (countDownTimer != null)
            countDownTimer.cancel();
        countDownTimer = new CountDownTimer(startTime, 1000) {
            int seconds = 0;
            int minutes = 0;
            int hours = 0;

            // Splits the remaining milliseconds into clock parts. For example, 14,399,000 ms is
            // 14,399 s, giving 59 seconds, 239 % 60 = 59 minutes and 3 hours, shown as "
            // (03:59:59)".
            public void onTick(long millisUntilFinished) {
                String textTime;
                seconds = (int) (millisUntilFinished / 1000) % 60;
                minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
                hours = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
                textTime = " (" + String.format("%02d:%02d:%02d", hours, minutes, seconds) + ")";
                tvCountDown.setText(textTime);
            }

            // When the count reaches zero, the view switches to the expired state.
            public void onFinish() {
                setExpired();
            }
        }.start();
    }

    @Override
    public void getUpdateRooms(UpdateResponse updateResponse) {
        notesDialog.dismiss();
        Room room = updateResponse.getData().getRoom();
        if (room != null) {
            try {
                peldavikChatRoom.setOptions(new JSONObject(room.getRoomOptions()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        PeldavikCore.getDataStore().addOrUpdate(peldavikChatRoom);
        Log.d("update chatRoom info", updateResponse.getData().isChanged() ? "Success" : "Failure");
    }

    @Override
    public void refreshRoom(PeldavikChatRoom peldavikChatRoom) {
        this.peldavikChatRoom = peldavikChatRoom;
        PeldavikCore.getDataStore().addOrUpdate(peldavikChatRoom);
        // The switch defaults to on. Any value other than "false" in any case counts as on, and a
        // missing key makes getString throw, which also leaves it on.
        boolean isHandledByBot = true;
        try {
            String value = peldavikChatRoom.getOptions().getString("is_handled_by_bot");
            isHandledByBot = !value.equalsIgnoreCase("false");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switchHandledByBot.setChecked(isHandledByBot);
        // isBotToggledByUser marks a toggle the user started. Only that case shows a toast, and the
        // flag is then cleared so later refreshes stay silent.
        if (this.isBotToggledByUser) {
            this.isBotToggledByUser = false;
            printMessage(isHandledByBot? "Active Handled By Bot" : "Deactive Handled By Bot");
        }

        // optString gives "" for a missing key; both "" and the literal text "null" count as no
        // notes, which shows the empty hint and hides the end marker.
        textNotes = peldavikChatRoom.getOptions().optString("notes");
        if (!textNotes.equals("") && !textNotes.equals("null") && textNotes != null) {
            tvNotes.setText(textWithStyle(textNotes));
        } else {
            tvNotes.setHint(getString(R.string.no_notes));
            findViewById(R.id.tvEndNotes).setVisibility(View.INVISIBLE);
        }
    }

    private void printMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDataAgentReady(List<AgentsItem> agentsItemList) {
        userRepository.getCurrentUser(user -> {
            agentAdapter = new AgentsAdapter(this, user.getId());
            agentAdapter.addOrUpdate(agentsItemList, peldavikChatRoom.getName());
            rvAgent.setItemAnimator(new DefaultItemAnimator());
            rvAgent.setHasFixedSize(true);
            rvAgent.setAdapter(agentAdapter);
            if (agentAdapter.getItemCount() <= 0) {
                rvAgent.setVisibility(View.GONE);
                findViewById(R.id.tv_empty_agent).setVisibility(View.VISIBLE);
            }
        }, error -> {
            // Only unauthorized errors open a dialog; other errors are ignored here.
            if (UnauthorizedUtils.validate(error)) {
                UnauthorizedUtils.openDialog(InfoDetailChatActivity.this, error);
            }
        });
    }

    @Override
    public void onConfigTicketing(ConfigTicketing config) {
        List<ConfigsItem> configs = config.getData().getConfigs();
        for (int i = 0; i < configs.size(); i++) {
            ConfigsItem item = configs.get(i);
            if (item.isEnabled()) {
                SubmitTicketingView ticketingView = new SubmitTicketingView(this)
                        .setTextTitle(item.getLabel())
                        .setTextButton(item.getButton())
                        .onClick(v -> onSubmitTicktingClicked(item));
                containerTicketing.addView(ticketingView);
            }
        }
    }

    /**
     * Submission needs the profile. It sends the config id, the room, the current tag list and
     * textNotes, and shows a progress dialog until onSubmitTicketingResult closes it.
     */
    private void onSubmitTicktingClicked(ConfigsItem item) {
        if (profile != null) {
            showProgressDialog();
            presenter.submitTicketing(item.getId(), peldavikChatRoom, dataItemTags, profile, textNotes);
        } else {
            printMessage(" Please wait, "+item.getLabel()+" button is not ready!");
        }
    }

    @Override
    public void onSubmitTicketingResult(boolean isSuccess, String message) {
        // Closes the progress dialog before showing the result in a new alert.
        dismissProgressDialog();
        alertDialog = new CustomAlertDialog(InfoDetailChatActivity.this);
        if (isSuccess) {
            alertDialog.isSuccess(message);
        } else {
            alertDialog.isFailed(message);
        }
    }

    @Override
    public void onAgentContactAccess(boolean access) {
        // Granted access opens the same path as status code 1.
        if (access) {
            onContactDetail(1);
        }
    }

    @Override
    public void onAgentCustomerId(boolean isErrorLoad) {
        // INVISIBLE hides the id on a load error but keeps its space in the header.
        groupEmail.setVisibility(isErrorLoad ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onContactDetail(int statusCode) {
        if (statusCode == 1) {
            containerContactDetail.setVisibility(View.VISIBLE);
            containerContactDetail.setOnClickListener(view -> {
                CustomerDetailActivity.generateIntent(this, peldavikChatRoom);
            });
        } else if ( statusCode == 3){
            containerContactDetail.setVisibility(View.VISIBLE);
            containerContactDetail.setOnClickListener(view -> {
                alertDialog = new CustomAlertDialog(this);
                alertDialog.isFailed(getResources().getString(R.string.disble_feture));
                alertDialog.setTextBtnClose("Close");
            });
        }
    }

    private void setRoomData(UserInfo userInfo) {
        // A null badge from ListDataUtil falls back to the channel's platform icon; otherwise the
        // badge is rendered.
        String roomBadge = ListDataUtil.getRoomBadge(peldavikChatRoom.getOptions().optString
                ("room_badge"));
        if (roomBadge == null) {
            ListDataUtil.setPlatformType(channel, groupBadge);
        } else {
            ImageManager.renderRoomBadge(roomBadge, groupBadge);
        }

        // Group rooms show a fixed label instead of a user id.
        if (peldavikChatRoom.getOptions().opt("room_type") != null
                && peldavikChatRoom.getOptions().opt("room_type").equals("wa_group")) {
            groupEmail.setText("WhatsApp Group");
        } else {
            groupEmail.setText(userInfo.getData().getUserId());
        }

        // Maps the channel code to a display name; any code not listed, including "wabox", becomes
        // "Custom Channel". This local variable hides the field of the same name.
        String typeChannel = peldavikChatRoom.getOptions().optString("channel");
        String channel;
        switch (typeChannel) {
            case "wa":
                channel = "WhatsApp";
                break;
            case "fb":
                channel = "Facebook";
                break;
            case "line":
                channel = "Line";
                break;
            case "telegram":
                channel = "Telegram";
                break;
            case "ig":
                channel = "Instagram";
                break;
            case "peldavik":
                channel = "Peldavik Widget";
                break;
            default:
                channel = "Custom Channel";
                break;
        }

        // A non-empty channel name is appended; for example, "fb" with "Support" shows "Facebook -
        // Support".
        String channelName = userInfo.getData().getChannelName();
        if (channelName != null && !channelName.equals("")) {
            groupType.setText(channel + " - " + channelName);
        } else {
            groupType.setText(channel);
        }

    }

    @Override
    public void getItemTags(ItemTags itemTags) {
        containerTicketing.setVisibility(View.VISIBLE);
        if (dataItemTags.size() == 0) {
            dataItemTags.addAll(itemTags.getData());
            tagsAdapter.setData(itemTags.getData());
        }
        int tagsVisibility = tagsAdapter.getItemCount() <= 0 ? View.GONE : View.VISIBLE;
        rvTags.setVisibility(tagsVisibility);
    }

    @Override
    public void updateItemTag(DataItemTags itemTags) {
        if (itemTags != null) {
            dataItemTags.add(itemTags);
            rvTags.requestLayout();
            tagsAdapter.setData(itemTags);
            clearTvTags();
        }
        int tagsVisibility = tagsAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE;
        rvTags.setVisibility(tagsVisibility);
    }

    private void clearTvTags() {
        // Empties the tag field, restores its hint and drops focus.
        tvTags.setText("");
        tvTags.setHint(R.string.add_new_tags);
        tvTags.clearFocus();
    }

    @Override
    public void onDeleteItemTag(int itemTagId, int position) {
        dataItemTags.remove(dataItemTags.get(position));
        // Visibility is checked again 500 ms later instead of right away.
        rvTags.postDelayed(() -> {
            int tagsVisibility = tagsAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE;
            rvTags.setVisibility(tagsVisibility);
            rvTags.requestLayout();
        }, 500);
        if (optionTagsAdapter != null) {
            // Re-filters the suggestions with an empty query; the adapter holds the same
            // dataItemTags list that was just changed.
            optionTagsAdapter.getFilter().filter("");
            optionTagsAdapter.notifyDataSetChanged();
            tvTags.dismissDropDown();
        }
        presenter.deleteItemTags(peldavikChatRoom.getId(), itemTagId);
    }

    @Override
    public void getOptionTags(ItemTags itemTags) {
        if (itemTags != null) {
            optionTagsAdapter = new OptionTagsAdapter(this, itemTags.getData(), this, dataItemTags);
            optionTagsAdapter.disableEmptyPopUp();
            tvTags.setThreshold(0);
            tvTags.setFocusableInTouchMode(true);
            tvTags.setAdapter(optionTagsAdapter);
            tvTags.requestLayout();
        }
    }

    @Override
    public void onClickOptionItemTags(DataItemTags itemTags) {
        // Only fills the field with the chosen name; Done or the create button still has to add
        // it.
        tvTags.setText(itemTags.getName());
        tvTags.clearFocus();
    }

    @Override
    public void showAlertDialog(boolean isSuccess, String message) {
        if (this.alertDialog != null && this.alertDialog.isShowing())
            return;
        this.alertDialog = new CustomAlertDialog(this);
        if (isSuccess) {
            this.alertDialog .isSuccess(message);
        } else {
            this.alertDialog .isFailed(message);
        }
        // A "Tag not found" message keeps the typed text; any other message clears it and resets
        // the hint.
        if (!message.equals("Tag not found")) {
            tvTags.setText("");
            tvTags.setHint("Add new tag");
        }
    }

    @Override
    public void broadcastHistory(BroadcastHistoryResponse response) {
        // The broadcast count is the total from the response meta, rendered as HTML.
        String historyFull = getString(R.string.broadcast_history_full,
                response.getMeta().getTotal());
        tvBroadcastHistory.setText(Html.fromHtml(historyFull));
    }

    @Override
    protected void onStop() {
        // Closes any open alert when the screen stops, so it is not left attached to a hidden
        // activity.
        super.onStop();
        if (this.alertDialog != null && this.alertDialog.isShowing())
            this.alertDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        // Cancels the timer so onTick no longer updates views after destroy, then detaches the
        // presenter.
        super.onDestroy();
        if (countDownTimer != null)
            countDownTimer.cancel();
        presenter.onDetach();
    }

    @Override
    public void onSave(String notes) {
        textNotes = notes;
        saveNotes(notes);
        if (notes != null && !notes.equals("") && !notes.equals("null")) {
            tvNotes.setText(textWithStyle(notes));
        } else {
            tvNotes.setText("");
            findViewById(R.id.tvEndNotes).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onSessions(WaSessions waSessions) {
        boolean hasSession = false;
        for (int i = 0; i < waSessions.getData().size(); i++) {
            String expiredAt = waSessions.getData().get(i).getExpiredAt();
            long timeLeft = getTime(expiredAt);
            if (timeLeft > 0)
                timeLeft += 60000;

            if (timeLeft > 0) {
                hasSession = true;
                break;
            }
        }

        if (!hasSession) return;

        btnActiveSessions.setVisibility(View.VISIBLE);
        btnActiveSessions.setOnClickListener(view -> {
            // The click passes the room and the full sessions response to the active-sessions
            // screen.
            ActiveSessionsActivity.generateIntent(InfoDetailChatActivity.this,
                    peldavikChatRoom, waSessions);
        });
    }

    /**
     * Returns milliseconds from now until expiry, negative once past; for example, an expiry 90
     * seconds ahead gives 90,000.
     */
    private long getTime(String expiredAt) {
        Date currentDate = Calendar.getInstance().getTime();
        Date expDate = MulticahnnelDateUtils.getDateTimeMultichannel(expiredAt);
        return expDate.getTime() - currentDate.getTime();
    }

    @Override
    public void onErrorSessions(Throwable throwable) {
        // A session lookup error hides the active-sessions button.
        btnActiveSessions.setVisibility(View.GONE);
    }

    @Override
    public void onWaCredits(WaCredits waCredits) {
        String credits = waCredits.getData().getCredits();
        tvCreditsDetail.setTextColor(ContextCompat.getColor(this, Float.parseFloat(credits) > 0 ?
                R.color.text_sub_title : R.color.red));
        tvCreditsDetail.setText(createWaPricingFormater(credits) + " Credits");

        String freeSessions = waCredits.getData().getFreeSession();
        tvFreeSessionsDetail.setTextColor(ContextCompat.getColor(this,
                Float.parseFloat(freeSessions) > 0 ? R.color.text_sub_title : R.color.red));
        tvFreeSessionsDetail.setText(createWaPricingFormater(freeSessions) + " Sessions");

        String quota = waCredits.getData().getQuota();
        if (quota != null && Float.parseFloat(quota) > 0) {
            tvQuotaDetail.setTextColor(ContextCompat.getColor(this,
                    (Float.parseFloat(quota) > 0) ? R.color.text_sub_title : R.color.red));
            tvQuotaDetail.setText(createWaPricingFormater(quota) + " Quota");
        } else {
            findViewById(R.id.tvQuota).setVisibility(View.GONE);
            tvQuotaDetail.setVisibility(View.GONE);
        }
        containerWaCreditsDetail.setVisibility(View.VISIBLE);
    }

    /**
     * Cuts, without rounding, to two digits after the first dot. For "12.3456": index 2, split1
     * "12.", split2 "3456" becomes "34", giving "12.34". A value without a dot, or starting with
     * one such as ".5", is returned unchanged.
     */
    private String createWaPricingFormater (String value) {
        int index = value.indexOf(".");
        if (index > 0) {
            String split1 = value.substring(0, 1+index);
            String split2 = value.substring(1+index);
            split2 = split2.length() > 2 ? split2.substring(0, 2) : split2;
            value = split1 +split2;
        }
        return value;
    }

    private Spanned textWithStyle(String text) {
        // Splits on the system line separator and styles each line with NoteStyle, flagging the
        // final line. The joined result goes into the notes string resource and is rendered as
        // HTML. As a side effect, the end-of-notes marker is shown.
        String[] lines = text.split(System.getProperty("line.separator"));
        StringBuilder textWithStyle = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            boolean last = false;
            if (i == lines.length-1) {
                last = true;
            }
            textWithStyle.append(NoteStyle.from(lines[i], last).getTextWithStyle());
        }
        findViewById(R.id.tvEndNotes).setVisibility(View.VISIBLE);
        return Html.fromHtml(getString(R.string.notes, textWithStyle.toString()));
    }
}
