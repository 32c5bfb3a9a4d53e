/*
 * Shows one chat room's messages in a reversed RecyclerView, with a composer below it for typed
 * text, templates typed after "/", attachments, predefined messages, hold-to-record audio, replies
 * and multi-select actions (copy, reply, delete). The hosting ChatMessageActivity supplies the
 * presenter and the load listener in onAttach. The adapter is built in onCreateView, and the
 * listeners are wired once the view state is restored. From then on the fragment acts as the
 * presenter's view: its callbacks add, update or remove comments in the adapter. For "wa" and
 * "wabox" channels it also follows a chain of presenter callbacks (user info, session state,
 * message template, estimation, credits) that decides which of five banner layouts replaces the
 * message box. Room settings are read through getRoomOptions, which uses the chat room's options
 * JSON first and the validated CustomerRoom second.
 */
package com.lordera.agent.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.R;
import com.lordera.agent.data.datastore.local.SharedPrefAppConfig;
import com.lordera.agent.data.datastore.local.SharedPreferencesAuthority;
import com.lordera.agent.data.model.UserInfoResponse.UserInfo;
import com.lordera.agent.data.model.customerroom.CustomerRoom;
import com.lordera.agent.data.model.predefinedMessage.PredefinedIndexResponse;
import com.lordera.agent.data.model.template.DataItemTemplate;
import com.lordera.agent.data.model.template.Template;
import com.lordera.agent.data.model.wapricing.WaRequestOpen;
import com.lordera.agent.data.model.wapricing.credits.WaCredits;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.handler.AudioHandler;
import com.lordera.agent.presenter.ChatMessagePresenter;
import com.lordera.agent.presenter.impl.OpenSessionChatPresenterImpl;
import com.lordera.agent.ui.activity.ChatMessageActivity;
import com.lordera.agent.ui.activity.ImageMessageActivity;
import com.lordera.agent.ui.activity.OpenSessionChatActivity;
import com.lordera.agent.ui.activity.PredefinedMessageActivity;
import com.lordera.agent.ui.adapter.ChatMessageAdapter;
import com.lordera.agent.ui.adapter.autocompletetext.TemplateAdapter;
import com.lordera.agent.ui.adapter.viewholder.message.CardMessageViewHolder;
import com.lordera.agent.ui.adapter.viewholder.message.component.CarouselItemView;
import com.lordera.agent.ui.adapter.viewholder.message.component.ChatButtonView;
import com.lordera.agent.ui.base.BaseInterface;
import com.lordera.agent.ui.common.ChatMessageView;
import com.lordera.agent.ui.common.CommentSelectedListener;
import com.lordera.agent.ui.common.MessageSelectedListener;
import com.lordera.agent.ui.common.OnItemClickListener;
import com.lordera.agent.ui.common.OnItemRedownloadClickListener;
import com.lordera.agent.ui.common.OnPermissionFileListener;
import com.lordera.agent.ui.common.RemoveRoom;
import com.lordera.agent.ui.dialog.CustomAlertDialog;
import com.lordera.agent.ui.dialog.CustomDeleteMessageDialog;
import com.lordera.agent.ui.dialog.CustomDialogMessageTemplateLanguage;
import com.lordera.agent.ui.dialog.CustomWaSessionChatDialog;
import com.lordera.agent.ui.view.PeldavikChatScrollListener;
import com.lordera.agent.ui.view.PeldavikCustomAutoCompleteText;
import com.lordera.agent.util.MulticahnnelDateUtils;
import com.lordera.agent.util.MultichannelContextUtils;
import com.lordera.agent.util.SessionManager;
import com.lordera.agent.util.config.ColorUtil;
import com.lordera.agent.util.config.KeyboardUtil;
import com.lordera.agent.util.config.PeldavikPermissionsUtil;
import com.lordera.agent.util.content.MultichannelFileUtils;
import com.lordera.agent.util.content.audio.AudioDragListener;
import com.lordera.agent.util.content.audio.AudioRecorderUtil;
import com.lordera.agent.util.content.image.ImageManager;
import com.lordera.agent.util.content.image.PeldavikImageUtil;
import com.lordera.agent.util.message.MessageFileUtils;
import com.lordera.agent.util.text.ClickableTextUtils;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;
import com.peldavik.sdk.chat.core.util.PeldavikErrorLogger;
import com.peldavik.sdk.chat.core.util.PeldavikFileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;

/**
 * One instance receives all of these callbacks: it is the presenter's view, the scroll listener,
 * the action mode callback, the adapter and template dropdown callback, the template-language and
 * session dialog listener, and the permission callback. Presenter results and user input both end
 * up changing the same adapter and composer views.
 */
public abstract class ChatMessageFragment extends Fragment
        implements BaseInterface.FragmentInterface, PeldavikChatScrollListener.Listener, ActionMode.Callback,
        ChatMessageView,
        MessageSelectedListener, TemplateAdapter.ViewItemTemplate,
        ChatMessageAdapter.ChatMessageAdapterView,
        CustomDialogMessageTemplateLanguage.ViewDialogMessageTemplateLanguage,
        PeldavikPermissionsUtil.PermissionCallbacks,
        CustomWaSessionChatDialog.CustomWaSessionChatDialogListener,
        OnPermissionFileListener {

    /**
     * Request code for ImageMessageActivity. Its result carries parallel "data" path and "IMG"
     * caption lists, which onActivityResult uploads pair by pair.
     */
    private static final int SET_TEXT_FOR_IMAGE = 0x89;

    /**
     * Request code for PredefinedMessageActivity. The "PREDEFINED" comment in its result is sent
     * and then shown as sending.
     */
    private static final int SET_TEXT_FOR_PREDEFINED = 0x95;

    /**
     * Request code for OpenSessionChatActivity. The "type" in its result bundle picks a popup, an
     * error dialog or a success dialog, and the result also sets isFromWaHsm.
     */
    private static final int REQUEST_WA_HSM = 0x203;

    /**
     * Taken from the activity in onAttach and attached there. detachFragment detaches it on a
     * background thread.
     */
    private ChatMessagePresenter presenter;

    /**
     * Filled only by onUserRoomInfo. Several wa paths check it for null, but openWaSessionChat and
     * onWaEstimationCharge read its data directly, so those paths expect the user info to be
     * loaded first.
     */
    private UserInfo userInfo;

    /**
     * The newest comment this fragment knows about. It starts as the room's last comment and is
     * replaced on send, on incoming comments and on confirmed sends. afterAdapterSetMessage
     * reports it as read through presenter.setUserRead.
     */
    protected PeldavikComment message;

    /**
     * Supplies the FileProvider authority that openCamera uses to build the output uri for the
     * photo.
     */
    private SharedPreferencesAuthority sharedPref;

    /**
     * Built in initComponent. It stays null when the engine needs a logout, and setRoomData,
     * afterAdapterFirstSetMessage, onFailedSendMessage and scrollToPosition all allow for that.
     */
    protected ChatMessageAdapter adapter;

    /**
     * Set to reverse layout with stack-from-end, so position 0 is the newest message, drawn at the
     * bottom. Every "first visible position" check therefore counts items up from the newest
     * message.
     */
    private LinearLayoutManager layoutManager;

    private UserRepository userRepository;

    /**
     * Requests audio focus while recording and abandons it afterwards. Its media is released in
     * both detachFragment and onDestroy.
     */
    private AudioHandler audioHandler;

    /**
     * Comes from the "chatRoom" argument, or from presenter.getRoomData(roomId) when it or its
     * options are missing. The validated room from onResume replaces it.
     */
    private PeldavikChatRoom peldavikChatRoom;

    /**
     * Told when the room is removed, through isRemoveRoom. detachFragment clears it.
     */
    private RemoveRoom removeRoom;

    /**
     * Notified once, after the first batch of messages has been scrolled into place and the list
     * revealed.
     */
    private LoadMessageListener loadMessageListener;

    /**
     * Set by onValidateChatRoom. getRoomOptions falls back to it only while the chat room has no
     * options JSON.
     */
    private CustomerRoom customerRoom;

    /**
     * The "id" argument, or 0 when it is absent. onItemLanguageSelect refuses to send a template
     * while it is 0.
     */
    private long roomId = 0L;

    /**
     * The host is kept as an Activity. Other methods cast it to ChatMessageActivity or
     * AppCompatActivity, and several check it for null before use.
     */
    private Activity context;


    /**
     * v is the inflated root. The others are looked up in findView, except the reply bar
     * mLayoutRepliedMessage, which initiatePeldavikChannel binds only for the peldavik channel.
     */
    private View v, layoutAttachment, containerAttachment, btnAttachmentCamera, btnAttachmentGallery,
            btnAttachmentFile, containerMessage, templateMessageButton,
            predefinedButton, mLayoutRepliedMessage, containerAudioRecorder, mViewMessageBox, mProgressBar;

    private PeldavikCustomAutoCompleteText mEditComment;

    /**
     * Hint popup shown after a failed recording. A global layout change on the root, such as the
     * keyboard opening, dismisses it.
     */
    private PopupWindow popupHoldRecord;

    private RecyclerView rv;

    private ImageView mImageRepliedMessage, mImageSend, btnCloseReply,
            btnAttachment, mRecordAudio, shadowMessageBox;

    private TextView mTextRepliedMessage, mTextRepliedUser, mTextNewChatNotif;

    private FloatingActionButton mFabScrollToBottom;

    /**
     * The comment picked with the reply action. sendMessage sends it as a reply only while the
     * reply bar is visible.
     */
    private PeldavikComment repliedPeldavikComment;

    /**
     * imageFilePath holds the camera temp file path until the TAKE_PICTURE_REQUEST result reads it
     * back. channel is resolved in getDataArg and filled again in onResume only while it is null
     * or empty.
     */
    private String imageFilePath = "", channel;

    /**
     * Counts incoming messages while the user is scrolled up. It resets on reaching the bottom or
     * tapping the notice.
     */
    private int newMessageCount = 0;

    /**
     * Non-null while the selection action bar is shown. onDestroyActionMode sets it back to null.
     */
    private ActionMode actionMode;

    /**
     * Only the most recent un-highlight task is kept. onPause cancels it.
     */
    private Runnable commentHighlightTask;

    private TemplateAdapter templateAdapter;

    /**
     * Stays true until the first template result arrives, so opening the keyboard triggers the
     * initial empty-query load only once.
     */
    private boolean loadTemplate = true;

    /**
     * Set to true after an OpenSessionChatActivity result. The next incoming comment in a wa
     * channel clears it and skips the session re-check once. Every other activity result sets it
     * back to false.
     */
    private boolean isFromWaHsm = false;

    /**
     * Fires when the 24-hour window counted from the session start has passed. It is cancelled in
     * onPause and replaced on each countDownTime call.
     */
    private CountDownTimer countDownTimer;
    /**
     * Subscription for compressing the camera photo. onDestroy unsubscribes it so the callback
     * cannot start the preview afterwards.
     */
    private Subscription subcritionCompreedImage;

    private Button btnSessionChat;

    private TextView tvSessionChat;

    /**
     * The five wa banners that can replace the message box. The observers in initObserverListener
     * hide the others whenever one becomes visible, and the shadow image switches to the rounded
     * background while any banner shows.
     */
    private View layoutWaSessionChat, layoutWaMessageTemplate,
            layoutDontHaveWaMessageTemplate, layoutWaMessageTemplateDisable,
            layoutWaMessageTemplateEmpty;

    public void setRemoveRoom(RemoveRoom removeRoom) {
        this.removeRoom = removeRoom;
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_chat_message;
    }

    /**
     * Must run before onCreateView, because initComponent uses the presenter, the layoutManager
     * and the audioHandler created here. The casts require the host to be a ChatMessageActivity.
     * isDestroy is reset so that onDestroy cleanup runs again after the fragment is re-attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = (Activity) context;
        ChatMessageActivity activity = (ChatMessageActivity) context;
        loadMessageListener = activity.getProgressListener();
        presenter = activity.createOrGetPresenter();
        presenter.attachVew(this);
        userRepository = ChatMultichannel.getInstance().getUserRepository();
        sharedPref = new SharedPreferencesAuthority(context);
        layoutManager = new LinearLayoutManager(context);
        audioHandler = new AudioHandler(context);
        isDestroy = false;
    }

    /**
     * Inflates with the stored context because the given inflater may be null. initComponent runs
     * before findView because it needs only arguments and the presenter, not views.
     */
    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        v = LayoutInflater.from(context).inflate(getLayout(), container, false);
        initComponent(inflater, container, savedInstanceState);
        findView(v);
        return v;
    }

    /**
     * Runs after onCreateView, so loadView can use rv and the adapter. The reply views are bound
     * here once the room's channel is known.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadView();
        initiatePeldavikChannel(view);
    }

    /**
     * Also called from onResume when the channel first becomes known after validation. In that
     * case the long-click listener is set again on the same adapter.
     */
    private void initiatePeldavikChannel(@NonNull View view) {
        // A long press only starts a selection. While comments are already selected,
        // onItemCommentLongClick ignores it.
        adapter.setOnLongItemClickListener((view1, position) -> onItemCommentLongClick(adapter.getData().get(position)));
        // The reply views are bound only for the peldavik channel. Every other use of them sits
        // behind the same channel check, or the reply action is removed from the menu.
        if (getRoomOptions("channel").equals("peldavik")) {
            btnCloseReply = view.findViewById(R.id.iv_close_reply);
            mImageRepliedMessage = view.findViewById(R.id.iv_replied_image);
            mTextRepliedMessage = view.findViewById(R.id.tv_replied_message);
            mTextRepliedUser = view.findViewById(R.id.tv_replied_username);
            mLayoutRepliedMessage = view.findViewById(R.id.layout_reply);
        }
    }

    /**
     * Reads a room setting as a string. The chat room's options JSON wins whenever it exists, even
     * when customerRoom is set. optString returns "" for a missing key. Without options JSON, only
     * four keys are mapped from customerRoom, and any other key returns "". For example, options
     * {"channel":"wa"} give "wa" for "channel".
     */
    private String getRoomOptions(String key) {
        String value = "";

        if (peldavikChatRoom != null && peldavikChatRoom.getOptions() != null) {
            value = peldavikChatRoom.getOptions().optString(key);
        } else {
            if (customerRoom != null) {
                switch (key) {
                case "last_customer_timestamp":
                    value = customerRoom.getLastCustomerTimestamp();
                    break;
                case "is_resolved":
                    // Converted to the literal strings "true" and "false" because
                    // onValidateChatRoom compares the result with "true".
                    value = customerRoom.isResolved() ? "true" : "false";
                    break;
                case "room_type":
                    value = customerRoom.getRoomType();
                    break;
                case "channel":
                    value = customerRoom.getSource();
                    break;
                }
            }
        }
        return value;
    }

    /**
     * listener() runs here rather than in onViewCreated so that it runs after findView and
     * loadView. It runs again each time the view is recreated.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        listener();
    }

    /**
     * getDataArg must run first, because the telegram flag on the adapter needs channel. When the
     * engine needs a logout it returns before the adapter exists, and the later steps that use the
     * adapter assume this did not happen.
     */
    @Override
    public void initComponent(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        getDataArg();
        // Reverse layout with stack-from-end puts index 0 (the newest comment) at the bottom.
        // Every scroll to position 0 means "go to the latest message".
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        // The click listeners must exist before the adapter is built, because the constructor
        // receives them.
        initClickButtonViewListener();
        if (context != null) {

            if (ChatMultichannel.getInstance().needLogoutForInitEngine(context)) {
                return;
            }
            adapter = new ChatMessageAdapter(context, audioHandler, PeldavikCore.getPeldavikAccount().getEmail(),
                    chatButtonClickListener, itemClickListener, cardItemClickListener, this);

            // channel must already be non-null here. It is compared in lowercase so any casing of
            // "telegram" matches.
            adapter.setTelegramChannel(channel.toLowerCase(Locale.US).equals("telegram"));
        }

        // Adapter selection changes are routed through this listener to onMessageSelected, which
        // starts or updates the action bar.
        commentSelectedListener = this::onMessageSelected;

    }

    /**
     * Requires fragment arguments. When the parcelled room or its options are missing, the
     * presenter's stored room for roomId is used instead. channel is resolved before the adapter
     * is built, and message starts as the room's last comment.
     */
    private void getDataArg() {
        Bundle bundle = getArguments();
        peldavikChatRoom = bundle.getParcelable("chatRoom");
        roomId = bundle.getLong("id", 0L);
        if (peldavikChatRoom == null || peldavikChatRoom.getOptions() == null) {
            peldavikChatRoom = presenter.getRoomData(roomId);
        }
        channel = getRoomOptions("channel");
        message = peldavikChatRoom.getLastComment();
    }

    /**
     * The reply views are not looked up here. They exist only for the peldavik channel, through
     * initiatePeldavikChannel.
     */
    @Override
    public void findView(View view) {
        rv = view.findViewById(R.id.rv_data);
        mTextNewChatNotif = view.findViewById(R.id.tv_new_chat_notif);
        mRecordAudio = view.findViewById(R.id.iv_record_audio);
        mImageSend = view.findViewById(R.id.iv_send);
        mProgressBar = view.findViewById(R.id.progress_bar);
        mEditComment = view.findViewById(R.id.field_message);
        mViewMessageBox = view.findViewById(R.id.message_box);
        mFabScrollToBottom = view.findViewById(R.id.fab_scroll);
        btnAttachment = view.findViewById(R.id.iv_attachment);
        btnAttachmentCamera = view.findViewById(R.id.att_camera);
        btnAttachmentGallery = view.findViewById(R.id.att_gallery);
        btnAttachmentFile = view.findViewById(R.id.att_file);
        containerAttachment = view.findViewById(R.id.container_attachment);
        layoutAttachment = view.findViewById(R.id.layout_attachment);
        shadowMessageBox = view.findViewById(R.id.shadow_message_box);
        containerMessage = view.findViewById(R.id.layout_message);
        containerAudioRecorder = view.findViewById(R.id.layout_audio_record);
        predefinedButton = view.findViewById(R.id.att_predefined_message);
        templateMessageButton = view.findViewById(R.id.att_template_message);
        btnSessionChat = view.findViewById(R.id.btnSessionChat);
        tvSessionChat = view.findViewById(R.id.tv_session_chat);
        layoutWaMessageTemplate = view.findViewById(R.id.layout_wa_message_template);
        layoutDontHaveWaMessageTemplate = view.findViewById(R.id.layout_dont_have_wa_message_template);
        layoutWaMessageTemplateDisable = view.findViewById(R.id.layout_wa_message_template_disable);
        layoutWaMessageTemplateEmpty = view.findViewById(R.id.layout_wa_message_template_empty);
        layoutWaSessionChat = view.findViewById(R.id.layout_wa_session_chat);
    }

    /**
     * The send button starts disabled and grey. ChatMessageTextWatcher enables it once non-blank
     * text is typed.
     */
    private void loadView() {
        setViewEnabled(mImageSend, false);
        changeImageSendTint(mImageSend, R.color.peldavik_disabled);
        adapter.setChatRoom(peldavikChatRoom);
        // Stable ids let the adapter keep item views across addOrUpdate calls.
        adapter.setHasStableIds(true);

        // A dedicated pool keeps up to 25 recycled views of view type 0.
        RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
        viewPool.setMaxRecycledViews(0, 25);
        rv.setRecycledViewPool(viewPool);

        rv.setLayoutManager(layoutManager);
        // Removing the item animator makes addOrUpdate and the highlight refreshes redraw without
        // animating.
        rv.setItemAnimator(null);
        rv.setAnimation(null);
        rv.clearAnimation();
        rv.setAdapter(adapter);
        // Starting tag that setBackgroundMessageBox compares against to decide whether to swap the
        // drawable.
        shadowMessageBox.setTag("shadow");

    }

    private void listener() {
        rv.setOnFlingListener(new RecyclerView.OnFlingListener() {
            // Caps the fling speed at 8000 px/s in either direction. For example, a fling of 12000
            // becomes a fling of 8000, and returning true consumes the original. Slower flings
            // pass through unchanged.
            final int maxFling = 8000;

            @Override
            public boolean onFling(int velocityX, int velocityY) {
                if (velocityY > maxFling) {
                    rv.fling(velocityX, maxFling);
                    return true;
                } else if (velocityY < -maxFling) {
                    rv.fling(velocityX, -maxFling);
                    return true;
                }

                return false;
            }
        });
        // The scroll listener reports top, middle and bottom positions back to
        // onTopOffListMessage, onMiddleOffListMessage and onBottomOffListMessage.
        rv.addOnScrollListener(new PeldavikChatScrollListener(layoutManager, this));

        initObserverListener();

        initClickListener();

        initTypingListener();
    }

    private void initObserverListener() {
        v.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            //Hide popup when keyboard layout change
            if (popupHoldRecord != null && popupHoldRecord.isShowing()) {
                popupHoldRecord.dismiss();
            }

        });

        // When the message box shows, all five banners are hidden, so typing and the wa banners
        // are never shown together.
        containerMessage.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (containerMessage.getVisibility() == View.VISIBLE) {
                setVisibilityTemplate(View.GONE,
                        layoutWaSessionChat,
                        layoutWaMessageTemplateEmpty,
                        layoutWaMessageTemplateDisable,
                        layoutDontHaveWaMessageTemplate,
                        layoutWaMessageTemplate);
                setBackgroundMessageBox();
            }
        });

        // The remaining observers repeat one pattern: a visible banner hides the other four.
        layoutWaMessageTemplate.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (layoutWaMessageTemplate.getVisibility() == View.VISIBLE) {
                setVisibilityTemplate(View.GONE,
                        layoutWaSessionChat,
                        layoutWaMessageTemplateEmpty,
                        layoutWaMessageTemplateDisable,
                        layoutDontHaveWaMessageTemplate);
            }
            setBackgroundMessageBox();
        });

        layoutDontHaveWaMessageTemplate.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (layoutDontHaveWaMessageTemplate.getVisibility() == View.VISIBLE) {
                setVisibilityTemplate(View.GONE, layoutWaSessionChat,
                        layoutWaMessageTemplateEmpty,
                        layoutWaMessageTemplateDisable,
                        layoutWaMessageTemplate);
            }
            setBackgroundMessageBox();
        });
        layoutWaMessageTemplateDisable.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (layoutWaMessageTemplateDisable.getVisibility() == View.VISIBLE) {
                setVisibilityTemplate(View.GONE,
                        layoutWaSessionChat,
                        layoutWaMessageTemplateEmpty,
                        layoutDontHaveWaMessageTemplate,
                        layoutWaMessageTemplate);
            }
            setBackgroundMessageBox();
        });

        layoutWaMessageTemplateEmpty.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (layoutWaMessageTemplateEmpty.getVisibility() == View.VISIBLE) {
                setVisibilityTemplate(View.GONE,
                        layoutWaSessionChat,
                        layoutWaMessageTemplateDisable,
                        layoutDontHaveWaMessageTemplate,
                        layoutWaMessageTemplate);
            }
            setBackgroundMessageBox();
        });

        layoutWaSessionChat.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (layoutWaSessionChat.getVisibility() == View.VISIBLE) {
                setVisibilityTemplate(View.GONE,
                        layoutWaMessageTemplateEmpty,
                        layoutWaMessageTemplateDisable,
                        layoutDontHaveWaMessageTemplate,
                        layoutWaMessageTemplate);
            }
            setBackgroundMessageBox();
        });
    }

    /**
     * Views already at the target visibility are skipped, so a settled state produces no further
     * changes when the observers run again.
     */
    private void setVisibilityTemplate(int visibility, View... views) {
        for (View view : views) {
            if (view.getVisibility() != visibility) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * The tag records which drawable is shown, so the image is swapped only on a transition. For
     * example, a banner appears while the tag is "shadow": the drawable becomes
     * bg_message_template and the tag "rounded". Later passes with the same state change nothing.
     */
    private void setBackgroundMessageBox() {
        boolean visible = layoutWaMessageTemplate.getVisibility() == View.VISIBLE ||
                layoutDontHaveWaMessageTemplate.getVisibility() == View.VISIBLE ||
                layoutWaMessageTemplateDisable.getVisibility() == View.VISIBLE ||
                layoutWaMessageTemplateEmpty.getVisibility() == View.VISIBLE ||
                layoutWaSessionChat.getVisibility() == View.VISIBLE;
        String type = visible ? "rounded" : "shadow";
        if (visible && shadowMessageBox.getTag().equals("shadow")
                || !visible && shadowMessageBox.getTag().equals("rounded")) {
            shadowMessageBox.setTag(type);
            shadowMessageBox.setImageDrawable(ContextCompat.getDrawable(context,
                    visible ? R.drawable.bg_message_template : R.drawable.shadow_above));
        }
    }

    /**
     * The first time the keyboard opens, templates are fetched with an empty query so the dropdown
     * has data before any "/" is typed.
     */
    private void initTypingListener() {
        mEditComment.setOnKeyboardListener((text, isStart) -> {
            if (loadTemplate && templateAdapter == null) {
                loadTemplate("");
            }

        });

        mEditComment.addTextChangedListener(new ChatMessageFragment.ChatMessageTextWatcher());
    }

    /**
     * Template errors are only printed, so the dropdown keeps whatever data it already had.
     */
    @Override
    public void loadTemplate(String message) {
        presenter.getTemplate(message, 3, this::setTemplate,
                Throwable::printStackTrace);
    }

    /**
     * The first result creates the dropdown adapter. Later results replace its data and relayout
     * the field. Any successful result ends the one-time initial load.
     */
    private void setTemplate(Template template) {
        List<DataItemTemplate> templateList = template.getDataTemplate().getData();
        if (templateAdapter == null && context != null) {
            templateAdapter = new TemplateAdapter(context, templateList, this);
            templateAdapter.setNotifyOnChange(true);
            mEditComment.setAdapter(templateAdapter);
        } else {
            templateAdapter.setData(templateList);
            mEditComment.requestLayout();
        }
        loadTemplate = false;
    }

    /**
     * An empty template string closes the dropdown. Any other template replaces the typed text and
     * puts the cursor at its end.
     */
    @Override
    public void onClickItemTemplate(String messageTemplate) {
        if (!messageTemplate.equals("")) {
            mEditComment.setText(messageTemplate);
            mEditComment.setSelection(messageTemplate.length());
        } else {
            mEditComment.dismissDropDown();
        }
    }

    private CarouselItemView.ChatItemClickListener itemClickListener;

    private ChatButtonView.ChatButtonClickListener chatButtonClickListener;

    private CardMessageViewHolder.ChatItemClickListener cardItemClickListener;

    /**
     * Carousel and card taps send their "postback_text" as a plain text message. A chat button
     * sends its "payload" with its "label" as title, as a "button_postback_response".
     */
    private void initClickButtonViewListener() {
        itemClickListener = object -> {
            String payload = object.optString("postback_text");
            presenter.generateMessage(payload, "text");

        };

        cardItemClickListener = object -> {
            String payload = object.optString("postback_text");
            presenter.generateMessage(payload, "text");
        };

        chatButtonClickListener = object -> {
            String payload = object.optString("payload");
            String title = object.optString("label");
            presenter.generateButtonMessage(payload, title, "button_postback_response");
        };
    }

    private void initClickListener() {
        // Tapping the dimmed area around the attachment sheet closes it.
        containerAttachment.setOnClickListener(v -> hideAttachment());
        btnAttachment.setOnClickListener(v -> {
            showOrHideAttachment();
            mFabScrollToBottom.setVisibility(View.GONE);
        });

        listenerAttachmentButton();
        // The sheet is closed before sending, so a send never leaves it open.
        mImageSend.setOnClickListener(v -> {
            hideAttachment();
            sendMessage();
        });
        rv.setOnClickListener(v -> {
            if (containerAttachment.getVisibility() == View.VISIBLE) {
                animateAttachment(View.GONE);
            }
        });

        // Jumps to the newest message and clears the new-message counter and notice.
        mTextNewChatNotif.setOnClickListener(v -> {
            scrollToPosition(0);
            newMessageCount = 0;
            mTextNewChatNotif.setVisibility(View.GONE);
        });

        mFabScrollToBottom.setOnClickListener(v -> {
            mFabScrollToBottom.setVisibility(View.GONE);
            scrollToPosition(0);
        });

        // The position is checked against the current data size because the list may have shrunk
        // since the view was bound.
        adapter.setOnItemClickListener((OnItemClickListener<Integer>) (view, position) -> {
            if (position < adapter.getData().size()) {
                onItemCommentClick(adapter.getData().get(position));
            }
        });

        // The comment is shown as sending again and then re-sent through the presenter.
        adapter.setOnItemRedownloadClickListener((OnItemRedownloadClickListener<PeldavikComment>) (view, comment) -> {
            // try to resend
            sendingMessage(comment);
            presenter.sendMessage(comment);
        });

        // Tapping a reply preview jumps to the quoted comment. If that comment is not loaded yet,
        // older messages are fetched first.
        adapter.setOnReplyItemClickListener(repliedComment -> scrollToComment(repliedComment.getReplyTo()));
        adapter.setOnPermissionFileListener(this);

        // Hold-to-record wiring. Recording starts only when checkAudioPermission returns true. The
        // first start tick swaps the text field for the recorder row, and later ticks only update
        // the duration. A finished file is uploaded with an empty caption, an error shows the hold
        // hint, and end or cancel restore the composer. Every outcome gives up audio focus.
        mRecordAudio.setOnTouchListener(new AudioDragListener(new AudioRecorderUtil(context),
                String.valueOf(peldavikChatRoom.getId()))
                .setDragLimit(v.findViewById(R.id.tv_audio_slider))
                .setAudioPermissionListener(this::checkAudioPermission)
                .setOnPrepare(v -> {
                    // Prepare resets the duration label to 00:00, closes the attachment sheet and
                    // asks the adapter to stop other audio before focus is taken.
                    hideAttachment();
                    ((TextView) this.v.findViewById(R.id.tv_audio_duration))
                            .setText("00:00");
                    adapter.stopAnotherAudio(-2L);
                    // request audio focus
                    audioHandler.audioRequestFocus();
                })
                .setOnStart(duration -> {
                    // The recorder row is still GONE only on the first tick, so the UI swap
                    // happens once per recording.
                    if (containerAudioRecorder.getVisibility() == View.GONE) {
                        onShowTextFieldArea(false);
                        containerAudioRecorder.setVisibility(View.VISIBLE);
                        mRecordAudio.setImageDrawable(ContextCompat.getDrawable(context,
                                R.drawable.ic_hold_audio_mic));
                        v.findViewById(R.id.iv_stop_record).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.tv_audio_duration).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.tv_audio_slider).setVisibility(View.VISIBLE);
                    }
                    ((TextView) v.findViewById(R.id.tv_audio_duration)).setText(duration);
                })
                .setOnSuccess(file -> {
                    presenter.uploadFile(file, "");
                    // Request to unFocus audio after record
                    audioHandler.abandonAudioFocus();
                })
                .setOnError(v -> {
                    showHoldAudioPopup();
                    // Request to unFocus audio after record
                    audioHandler.abandonAudioFocus();
                })
                .setOnEnd(v -> {
                    onShowTextFieldArea(true);
                    containerAudioRecorder.setVisibility(View.GONE);
                    mRecordAudio.setImageDrawable(ContextCompat.getDrawable(context,
                            R.drawable.ic_audio_mic));
                    // Request to unFocus audio after record
                    audioHandler.abandonAudioFocus();
                })
                .setOnCancel(reason -> {
                    // Cancel fades the stop icon, the duration and the slider out over 400 ms,
                    // then shows the cancel reason as a toast.
                    List<View> visibles = new ArrayList<>();
                    visibles.add(v.findViewById(R.id.iv_stop_record));
                    visibles.add(v.findViewById(R.id.tv_audio_duration));
                    visibles.add(v.findViewById(R.id.tv_audio_slider));
                    showOrHideViewAnim(visibles, 400, false);
                    showError(reason);
                    // Request to unFocus audio after record
                    audioHandler.abandonAudioFocus();
                }));
    }

    /**
     * Returns true only when the audio permission is held and none of the five wa banners is
     * visible. Without the permission it requests it and returns false, so the current touch does
     * not record.
     */
    private boolean checkAudioPermission() {
        if (PeldavikPermissionsUtil.hasPermissions(context, PeldavikPermissionsUtil.AUDIO_PERMISSION)) {
            return layoutWaMessageTemplate.getVisibility() == View.GONE &&
                    layoutWaMessageTemplateEmpty.getVisibility() == View.GONE &&
                    layoutWaMessageTemplateDisable.getVisibility() == View.GONE &&
                    layoutDontHaveWaMessageTemplate.getVisibility() == View.GONE &&
                    layoutWaSessionChat.getVisibility() == View.GONE;

        } else {
            requestAudioPermission();
        }
        return false;
    }

    /**
     * Targets are added before beginDelayedTransition so that only these views fade. The
     * visibility changes made after the call are what the transition animates.
     */
    private void showOrHideViewAnim(List<View> viewList, int duration, boolean visible) {
        Transition transition = new Fade();
        transition.setDuration(duration);
        for (int i = 0; i < viewList.size(); i++) {
            transition.addTarget(viewList.get(i));
        }
        TransitionManager.beginDelayedTransition((ViewGroup) v, transition);
        for (int i = 0; i < viewList.size(); i++) {
            viewList.get(i).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Runs 300 ms after the scroll is stopped. If the hint is already showing, a second failure
     * dismisses it instead of reopening it. It is anchored at the mic's right edge, at y = bottom
     * + height/2, for example bottom 900 and height 48 give y 924.
     */
    private void showHoldAudioPopup() {
        rv.stopScroll();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (MultichannelContextUtils.isValid(context)) {
                if (popupHoldRecord != null && popupHoldRecord.isShowing()) {
                    popupHoldRecord.dismiss();
                    return;
                } else {
                    View popupView = LayoutInflater.from(context).inflate(R.layout.item_dialog_hold_audio,
                            null);
                    popupHoldRecord = new PopupWindow(context);
                    popupHoldRecord.setContentView(popupView);
                    popupHoldRecord.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupHoldRecord.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupHoldRecord.setFocusable(true);
                    popupHoldRecord.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    popupView.setOnClickListener(v -> popupHoldRecord.dismiss());
                }
                int yPos = mRecordAudio.getBottom() + (mRecordAudio.getHeight() / 2);
                popupHoldRecord.showAtLocation(mRecordAudio, Gravity.TOP, mRecordAudio.getRight(), yPos);
            }
        }, 300);
    }

    /**
     * Toggles the sheet based on the outer container's visibility.
     */
    private void showOrHideAttachment() {
        if (containerAttachment.getVisibility() == View.GONE) {
            animateAttachment(View.VISIBLE);
        } else {
            animateAttachment(View.GONE);
        }
    }

    /**
     * The fade lasts 50 ms. When showing, the container becomes visible at the start and the inner
     * layout at the end. When hiding, the inner layout goes at once and the container at the end.
     * On cancel both take the final state, so a quick toggle cannot leave them out of step.
     */
    private void animateAttachment(final int visibility) {
        if (visibility == View.GONE) layoutAttachment.setVisibility(visibility);
        containerAttachment.animate()
                .alpha(visibility == View.VISIBLE ? 1f : 0f)
                .setDuration(50)
                .setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animator) {
                        if (visibility == View.VISIBLE) {
                            containerAttachment.setVisibility(visibility);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        layoutAttachment.setVisibility(visibility);
                        containerAttachment.setVisibility(visibility);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (visibility == View.VISIBLE) {
                            layoutAttachment.setVisibility(visibility);
                        } else {
                            containerAttachment.setVisibility(visibility);
                        }
                    }
                });
    }

    /**
     * Each button acts at once when its permission is held and otherwise only requests it.
     * onPermissionsGranted here does not launch the picker, so the user taps again after granting.
     */
    private void listenerAttachmentButton() {
        if (context == null) {
            return;
        }

        btnAttachmentCamera.setOnClickListener(v -> {

            if (PeldavikPermissionsUtil.hasPermissions(context, PeldavikPermissionsUtil.CAMERA_PERMISSION)) {
                openCamera();
                animateAttachment(View.GONE);
            } else {
                requestCameraPermission();
            }
        });

        btnAttachmentGallery.setOnClickListener(v -> {
            if (PeldavikPermissionsUtil.hasPermissions(context, PeldavikPermissionsUtil.FILE_PERMISSION)) {
                pickImage();
                animateAttachment(View.GONE);
            } else {
                requestGalleryPermission();
            }
        });

        btnAttachmentFile.setOnClickListener(v -> {
            if (hasFilePermission()) {
                pickFile();
                animateAttachment(View.GONE);
            } else {
                requestFilePermission();
            }
        });

        // Opens the wa session screen of type OPEN_SESSION. openWaSessionChat reads userInfo, so
        // this needs the user info loaded.
        templateMessageButton.setOnClickListener(v -> {
            openWaSessionChat(WaRequestOpen.TypeSession.OPEN_SESSION);
            animateAttachment(View.GONE);
        });

    }

    /**
     * If the quoted comment is already in the adapter, it is scrolled to and highlighted.
     * Otherwise the presenter loads messages up to it, and the result comes back through
     * showCommentsAndScrollToLast.
     */
    private void scrollToComment(PeldavikComment repliedComment) {
        int position = adapter.findPosition(repliedComment);
        if (position >= 0) {
            scrollToPosition(position);
            highlightComment(adapter.getData().get(position));
        } else {
            presenter.loadUntilMessage(repliedComment);
        }
    }

    /**
     * The highlight lasts 2000 ms. The clearing task is stored so onPause can cancel it, and a
     * newer highlight replaces the stored task.
     */
    private void highlightComment(PeldavikComment peldavikComment) {
        peldavikComment.setHighlighted(true);
        adapter.notifyDataSetChanged();
        commentHighlightTask = () -> {
            peldavikComment.setHighlighted(false);
            adapter.notifyDataSetChanged();
        };
        PeldavikAndroidUtil.runOnUIThread(commentHighlightTask, 2_000);
    }

    /**
     * With nothing selected, a tap only matters on a failed image, audio, video or file comment:
     * the file is resent and the failed copy is removed from the list. With a selection active, a
     * tap toggles the listed types. CUSTOM is not in that list, though a long press can select it.
     */
    private void onItemCommentClick(PeldavikComment peldavikComment) {
        if (adapter.getSelectedComments().isEmpty()) {
            if (peldavikComment.getState() == PeldavikComment.STATE_FAILED
                    && (peldavikComment.getType() == PeldavikComment.Type.IMAGE
                            || peldavikComment.getType() == PeldavikComment.Type.AUDIO
                            || (peldavikComment.getType() == PeldavikComment.Type.FILE
                                    && MessageFileUtils.isAudioFile(peldavikComment.getMessage()))
                            || peldavikComment.getType() == PeldavikComment.Type.VIDEO
                            || peldavikComment.getType() == PeldavikComment.Type.FILE)) {
                presenter.resendFile(peldavikComment);
                adapter.remove(peldavikComment);
            }
        } else if (peldavikComment.getType() == PeldavikComment.Type.TEXT
                || peldavikComment.getType() == PeldavikComment.Type.LINK
                || peldavikComment.getType() == PeldavikComment.Type.IMAGE
                || peldavikComment.getType() == PeldavikComment.Type.AUDIO
                || peldavikComment.getType() == PeldavikComment.Type.VIDEO
                || peldavikComment.getType() == PeldavikComment.Type.FILE
                || peldavikComment.getType() == PeldavikComment.Type.REPLY
                || peldavikComment.getType() == PeldavikComment.Type.CONTACT
                || peldavikComment.getType() == PeldavikComment.Type.LOCATION) {
            toggleSelectComment(peldavikComment);
        }
    }

    /**
     * A long press starts a selection only when nothing is selected yet. After that, taps go
     * through onItemCommentClick.
     */
    private void onItemCommentLongClick(PeldavikComment peldavikComment) {
        if (adapter.getSelectedComments().isEmpty()
                && (peldavikComment.getType() == PeldavikComment.Type.TEXT
                        || peldavikComment.getType() == PeldavikComment.Type.LINK
                        || peldavikComment.getType() == PeldavikComment.Type.IMAGE
                        || peldavikComment.getType() == PeldavikComment.Type.AUDIO
                        || peldavikComment.getType() == PeldavikComment.Type.VIDEO
                        || peldavikComment.getType() == PeldavikComment.Type.FILE
                        || peldavikComment.getType() == PeldavikComment.Type.REPLY
                        || peldavikComment.getType() == PeldavikComment.Type.CONTACT
                        || peldavikComment.getType() == PeldavikComment.Type.LOCATION
                        || peldavikComment.getType() == PeldavikComment.Type.CUSTOM)) {
            toggleSelectComment(peldavikComment);
        }
    }

    /**
     * The adapter flips the comment's selected state. The listener then receives the whole current
     * selection so the action bar can update.
     */
    private void toggleSelectComment(PeldavikComment peldavikComment) {
        adapter.setSelected(peldavikComment);

        if (commentSelectedListener != null) {
            commentSelectedListener.onCommentSelected(adapter.getSelectedComments());
        }
    }

    /**
     * Text that is blank after trimming is rejected with a toast. Clearing the field afterwards
     * makes the text watcher disable send and show the mic again.
     */
    private void sendMessage() {

        String msg = mEditComment.getText().toString();
        if (msg.trim().equals("")) {
            Toast.makeText(context, "Message cannot be empty", Toast.LENGTH_SHORT).show();
        } else {
            // Only the peldavik channel has bound reply views. A reply needs both a visible bar
            // and a stored comment; otherwise plain text is sent.
            if (getRoomOptions("channel").equals("peldavik")) {
                // A reply is sent only while the reply bar is visible and a replied comment is
                // set. The bar is hidden after any send. Non-peldavik channels never bind the reply
                // views, so they are not touched there.
                if (mLayoutRepliedMessage.getVisibility() != View.VISIBLE
                        || repliedPeldavikComment == null) {
                    presenter.generateMessage(msg, "text");
                } else {
                    presenter.generateReplyMessage(repliedPeldavikComment, msg);
                }
                mLayoutRepliedMessage.setVisibility(View.GONE);
            } else {
                presenter.generateMessage(msg, "text");
            }
            mEditComment.setText("");
        }

    }

    /**
     * Enabled, clickable and focusable are all switched together so a disabled send button ignores
     * taps and focus.
     */
    private void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setClickable(enabled);
        view.setFocusable(enabled);
    }

    private void changeImageSendTint(ImageView imageView, int colorId) {
        if (context != null) {
            imageView.setColorFilter(context.getResources().getColor(colorId), PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void pickFile() {
        if (context != null) {
            MultichannelFileUtils.pickFile(context, 0x01);
        }
    }

    /**
     * Returns with a toast when no camera app resolves the intent. The temp file path is kept in
     * imageFilePath for the result. When the file cannot be created, no camera is started, but the
     * sheet still closes.
     */
    private void openCamera() {
        if (context == null) {
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = PeldavikImageUtil.createImageFile();
                imageFilePath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                PeldavikErrorLogger.print(ex);
                Toast.makeText(context, "Failed to write temporary picture!", Toast.LENGTH_SHORT).show();
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera writes to a FileProvider uri made with the authority from shared
                // preferences, not to a raw file path.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(context,
                                sharedPref.getProviderAuthorities(), photoFile));
                startActivityForResult(takePictureIntent, MultichannelFileUtils.TAKE_PICTURE_REQUEST);
            }
            animateAttachment(View.GONE);
        } else {
            Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the media picker through MultichannelFileUtils. Its result arrives as
     * REQUEST_CODE_PHOTO.
     */
    private void pickImage() {
        if (context != null) {
            MultichannelFileUtils.pickMedia(context, 30, true);
        }
    }

    /**
     * Each request below uses its own request code. The gallery and file buttons both ask for
     * FILE_PERMISSION, but only the file button's code 0x02 triggers the preference update in
     * onPermissionsGranted.
     */
    private void requestCameraPermission() {
        if (context != null
                && !PeldavikPermissionsUtil.hasPermissions(context, PeldavikPermissionsUtil.CAMERA_PERMISSION)) {
            PeldavikPermissionsUtil.requestPermissions(this, context.getString(R.string.peldavik_permission_request_title),
                    0x80, PeldavikPermissionsUtil.CAMERA_PERMISSION);
        }
    }

    @Override
    public boolean hasFilePermission() {
        return PeldavikPermissionsUtil.hasPermissions(context, PeldavikPermissionsUtil.FILE_PERMISSION);
    }

    @Override
    public void requestFilePermission() {
        if (context == null) {
            return;
        }

        if (!PeldavikPermissionsUtil.hasPermissions(context, PeldavikPermissionsUtil.FILE_PERMISSION)) {
            PeldavikPermissionsUtil.requestPermissions(this, context.getString(R.string.peldavik_permission_request_title),
                    0x02, PeldavikPermissionsUtil.FILE_PERMISSION);
        }
    }

    private void requestGalleryPermission() {
        if (context == null) {
            return;
        }

        if (!PeldavikPermissionsUtil.hasPermissions(context, PeldavikPermissionsUtil.FILE_PERMISSION)) {
            PeldavikPermissionsUtil.requestPermissions(this, context.getString(R.string.peldavik_permission_request_title),
                    0x05, PeldavikPermissionsUtil.FILE_PERMISSION);
        }
    }

    private void requestAudioPermission() {
        if (context == null) {
            return;
        }

        if (!PeldavikPermissionsUtil.hasPermissions(context, PeldavikPermissionsUtil.AUDIO_PERMISSION)) {
            PeldavikPermissionsUtil.requestPermissions(this, context.getString(R.string.peldavik_permission_request_title),
                    0x04, PeldavikPermissionsUtil.AUDIO_PERMISSION);
        }
    }

    /**
     * The oldest loaded comment is at the last index because the layout is reversed. A load starts
     * only when the spinner is hidden, meaning no load is in flight, and when that comment has id
     * -1 or a positive commentBeforeId. For example, id 57 with commentBeforeId 0 requests
     * nothing. The spinner appears 100 ms later and setOlderComment hides it.
     */
    private void loadMoreComments() {
        if (mProgressBar.getVisibility() == View.GONE
                && adapter.getItemCount() > 0) {
            PeldavikComment peldavikComment = adapter.getData()
                    .get(adapter.getItemCount() - 1);
            if (peldavikComment.getId() == -1 || peldavikComment.getCommentBeforeId() > 0) {
                presenter.loadOlderRoomMessages(peldavikComment);
                mProgressBar.postDelayed(() -> mProgressBar.setVisibility(View.VISIBLE), 100);
            }
        }
    }

    @Override
    public void onTopOffListMessage() {
        loadMoreComments();
    }

    /**
     * In the peldavik channel the scroll-down button stays hidden while the reply bar or the
     * attachment sheet is open, so it does not cover them.
     */
    @Override
    public void onMiddleOffListMessage() {
        if (getRoomOptions("channel").equals("peldavik")) {
            if (mLayoutRepliedMessage.getVisibility() == View.VISIBLE
                    || containerAttachment.getVisibility() == View.VISIBLE) {
                mFabScrollToBottom.hide();
            } else {
                mFabScrollToBottom.show();
            }

        } else {
            mFabScrollToBottom.show();
        }
    }

    /**
     * Reaching the newest message clears the new-message notice, the counter and the scroll
     * button.
     */
    @Override
    public void onBottomOffListMessage() {
        if (mTextNewChatNotif.getVisibility() == View.VISIBLE) {
            mTextNewChatNotif.setVisibility(View.GONE);
        }
        mFabScrollToBottom.hide();
        newMessageCount = 0;
    }

    /**
     * Only a grant of the file request (code 0x02) resets the all-files preference flag. Other
     * grants do nothing here.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == 0x02) {
            SharedPrefAppConfig.getInstance().setPermissionAllFiles30(false);
        }
    }

    /**
     * The results are forwarded to PeldavikPermissionsUtil, which calls back onPermissionsGranted
     * or onPermissionsDenied on this fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PeldavikPermissionsUtil.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Every branch needs RESULT_OK and a context. Each non-wa result clears isFromWaHsm, and the
     * wa result sets it at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || context == null) {
            return;
        }

        if (requestCode == MultichannelFileUtils.REQUEST_CODE_PHOTO) {
            isFromWaHsm = false;
            ArrayList<String> mContents = data.getStringArrayListExtra("SELECTED_PHOTOS");
            if (mContents == null || mContents.size() == 0) {
                return;
            }

            // The "SELECTED_PHOTOS" list is copied into an array for the ImageMessageActivity
            // preview, which returns captions as SET_TEXT_FOR_IMAGE.
            String[] paths = new String[mContents.size()];
            for (int i = 0; i < mContents.size(); i++) {
                paths[i] = mContents.get(i);
            }
            Intent img = ImageMessageActivity.generateIntent(context, peldavikChatRoom, MultichannelFileUtils.REQUEST_CODE_PHOTO, paths);
            startActivityForResult(img, SET_TEXT_FOR_IMAGE);
        } else if (requestCode == MultichannelFileUtils.TAKE_PICTURE_REQUEST) {
            isFromWaHsm = false;
            // Returns quietly when the camera produced no file. Otherwise the photo is compressed
            // first, and the preview starts from the compression callback.
            File photoFile = new File(imageFilePath);
            if (!photoFile.exists()) {
                return;
            }
            subcritionCompreedImage = PeldavikImageUtil.compressImage(photoFile, file -> {
                String[] paths = new String[]{file.getAbsolutePath()};
                Intent img = ImageMessageActivity.generateIntent(context, peldavikChatRoom, MultichannelFileUtils.TAKE_PICTURE_REQUEST, paths);
                startActivityForResult(img, SET_TEXT_FOR_IMAGE);
            });
        } else if (requestCode == SET_TEXT_FOR_IMAGE) {
            isFromWaHsm = false;
            ArrayList<String> paths = data.getStringArrayListExtra("data");
            ArrayList<String> captions = data.getStringArrayListExtra("IMG");
            // paths and captions are parallel, so caption i belongs to path i. Each path is stored
            // as a uri string and parsed back to a file path before upload.
            for (int i = 0; i < paths.size(); i++) {
                File file = new File(Uri.parse(paths.get(i)).getPath());
                presenter.uploadImage(file, captions.get(i));
            }
        } else if (requestCode == MultichannelFileUtils.REQUEST_CODE_DOC) {
            isFromWaHsm = false;
            ArrayList<String> mContents = data.getStringArrayListExtra("SELECTED_DOCS");
            // Only the first selected document is uploaded.
            String path = mContents.get(0);
            presenter.uploadFile(new File(path), "");
        } else if (requestCode == SET_TEXT_FOR_PREDEFINED) {
            isFromWaHsm = false;
            presenter.sendMessage(data.getParcelableExtra("PREDEFINED"));
            sendingMessage(data.getParcelableExtra("PREDEFINED"));
        } else if (requestCode == REQUEST_WA_HSM) {
            // SHOW_POPUP carries an estimation JSON that opens the credit dialog with type CLOSE.
            // ERROR shows its message in a failed dialog. EMPTY shows nothing. Any other type
            // shows a success text: index 0 of the description array for BROADCAST, index 1
            // otherwise.
            Bundle bundle = data.getBundleExtra("result");
            String type = bundle.getString("type");
            if (type.equals(OpenSessionChatPresenterImpl.Type.SHOW_POPUP.toString())) {
                String estimation = bundle.getString("estimation");
                onWaEstimationCharge(new Gson().fromJson(estimation, JsonObject.class), true, WaRequestOpen.TypeSession.CLOSE);
            } else if (type.equals(OpenSessionChatPresenterImpl.Type.ERROR.toString())) {
                showFailedDialog(bundle.getString("message"));
            } else if (!type.equals(OpenSessionChatPresenterImpl.Type.EMPTY.toString())){
                String[] descriptions = getResources().getStringArray(R.array.wa_template_description_result);
                String description = descriptions[type.equals(OpenSessionChatPresenterImpl.Type.BROADCAST.toString()) ? 0 : 1];
                showSuccessDialog(description);
            }
            isFromWaHsm = true;
        }
    }

    /**
     * On the first batch the list is hidden and the adapter is told to scroll to the first item.
     * afterAdapterFirstSetMessage reveals the list once that scroll has happened.
     */
    @Override
    public void setRoomData(List<PeldavikComment> comments) {
        if (adapter == null) return;

        if (adapter.getItemCount() == 0) {
            rv.setVisibility(View.INVISIBLE);
            adapter.setScrollToFirst(true);
        }

        adapter.addOrUpdate(comments);
    }

    @Override
    public void afterAdapterFirstSetMessage(boolean firstSet) {
        if (firstSet && adapter != null) {
            // After 600 ms the list jumps to the newest message, the adapter flag is cleared, the
            // load listener hears completion, and only then does the list become visible.
            rv.postDelayed(() -> {
                rv.scrollToPosition(0);
                adapter.setScrollToFirst(false);
                loadMessageListener.onLoadCompleted();
                rv.setVisibility(View.VISIBLE);
            }, 600);
        }
    }

    @Override
    public void afterAdapterSetMessage() {
        presenter.setUserRead(message);
    }

    /**
     * Hides the spinner shown by loadMoreComments, which allows the next older-page request.
     */
    @Override
    public void setOlderComment(List<PeldavikComment> comments) {
        mProgressBar.setVisibility(View.GONE);
        adapter.addOrUpdate(comments);
    }

    /**
     * The percentage is not shown; any upload progress only makes the spinner visible.
     */
    @Override
    public void setUploadProgress(long percentage) {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void uploadSuccess() {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * The comment is added right away and the list scrolls to the bottom, before the server
     * confirms it.
     */
    @Override
    public void sendingMessage(PeldavikComment comment) {
        message = comment;
        adapter.addOrUpdate(comment);
        rv.smoothScrollToPosition(0);
    }

    @Override
    public void errorMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * For an agent, a system event with exactly "Admin blocked this contact" deletes the local
     * room and closes the screen. Otherwise the comment is added and either counted as new or
     * scrolled to. For wa channels a session-start event reloads the user info, and a new customer
     * message after an expired window reopens the message box.
     */
    @Override
    public void onNewComment(PeldavikComment peldavikComment) {

        if (SessionManager.isAgent()
                && peldavikComment.getType() == PeldavikComment.Type.SYSTEM_EVENT
                && peldavikComment.getMessage().equals("Admin blocked this contact")
                && context != null) {
            PeldavikCore.getDataStore().deleteChatRoom(roomId);
            context.finish();
            return;
        }

        message = peldavikComment;
        adapter.addOrUpdate(peldavikComment);

        if (shouldShowNewMessageButton(peldavikComment)) {
            newMessageCount++;
            // The count goes straight into the text, for example 3 gives "3 new message".
            String newChatText = newMessageCount + " new message";
            mTextNewChatNotif.setText(newChatText);
            if (mTextNewChatNotif.getVisibility() == View.GONE) {
                mTextNewChatNotif.setVisibility(View.VISIBLE);
            }
        } else {
            scrollToPosition(0);
        }

        if (channel != null && (channel.equals("wa") || channel.equals("wabox"))) {
            // Skips the session re-check once after returning from OpenSessionChatActivity.
            if (isFromWaHsm) {
                isFromWaHsm = false;
                return;
            }
            if (isWaSessionStarted(peldavikComment)) {
                presenter.getUserInfo(roomId);
            } else {
                // validate last comment should be change from customer
                if (containerMessage.getVisibility() == View.GONE &&
                        validateWaNeMessage(peldavikComment) && isCustomer(peldavikComment)) {
                    // if Wa timer message template is expired
                    if (isWaCustomerChatExpired()) {
                        try {
                            // The room's last comment and last_customer_timestamp are updated so
                            // later expiry checks use this customer message. Creating options when
                            // they are missing also means getRoomOptions reads from the JSON from
                            // now on instead of customerRoom.
                            peldavikChatRoom.setLastComment(peldavikComment);
                            String customerTime = MulticahnnelDateUtils.getStringTimeMultichannel(peldavikComment.getTime());
                            if (peldavikChatRoom.getOptions() == null) {
                                peldavikChatRoom.setOptions(new JSONObject());
                            }
                            peldavikChatRoom.getOptions().put("last_customer_timestamp", customerTime);
                        } catch (JSONException ignored) {}
                        showTextFieldAreaWithRecorder(true);
                    }
                }
            }
        }

    }

    /**
     * Returns its argument so that showTextFieldAreaWithRecorder can chain the mic visibility onto
     * it.
     */
    private boolean onShowTextFieldArea(boolean isShow) {
        containerMessage.setVisibility(isShow ? View.VISIBLE : View.GONE);
        return isShow;
    }

    @Override
    public void showTextFieldAreaWithRecorder(boolean isShow) {
        mRecordAudio.setVisibility(onShowTextFieldArea(isShow) ? View.VISIBLE : View.GONE);
    }

    /**
     * False when the comment has the same id as the room's last comment, so a repeated delivery of
     * the last comment does not reopen the message box.
     */
    private boolean validateWaNeMessage(PeldavikComment peldavikComment) {
        return peldavikChatRoom.getLastComment().getId() != peldavikComment.getId();
    }

    /**
     * A substring match, so any system event text that contains the phrase counts.
     */
    private boolean isWaSessionStarted(PeldavikComment peldavikComment) {
        return peldavikComment.getType() == PeldavikComment.Type.SYSTEM_EVENT &&
                peldavikComment.getMessage().contains("Conversation session started");
    }

    /**
     * True when the sender email equals the wa user id from userInfo, or when the adapter gives
     * view type 1 for these arguments. The second test works without userInfo.
     */
    private boolean isCustomer(PeldavikComment peldavikComment) {
        return (userInfo != null
                && userInfo.getData() != null
                && peldavikComment.getSenderEmail().equals(userInfo.getData().getUserId()))
                || (adapter.getItemViewType(peldavikComment, 0, 1, 0, 0) == 1);
    }

    /**
     * Swaps the pending copy for the confirmed one and makes it the newest known comment.
     */
    @Override
    public void onMessageSuccess(PeldavikComment peldavikComment) {
        adapter.updateSendingComment(peldavikComment);
        message = peldavikComment;
    }

    /**
     * The failed comment is stored back in the adapter so it can be tapped to resend. The generic
     * toast comes first and the specific error, when there is one, 500 ms later.
     */
    @Override
    public void onFailedSendMessage(Throwable e, PeldavikComment peldavikComment) {
        if (adapter != null) {
            adapter.addOrUpdate(peldavikComment);
        }
        showError("Failed to send message");
        if (e.getMessage() != null) {
            Handler delay = new Handler(Looper.getMainLooper());
            delay.postDelayed(() -> showError(e.getMessage()), 500);
        }
    }

    /**
     * True only when the user is more than 2 items above the newest message, the comment is not
     * their own, and it is not a bot reply. For example, a first visible position of 5 with a
     * customer message increments the counter, while position 1 scrolls instead.
     */
    private boolean shouldShowNewMessageButton(PeldavikComment peldavikComment) {
        return layoutManager.findFirstVisibleItemPosition() > 2
                && !peldavikComment.isMyComment()
                && (peldavikComment.getExtras() == null ||
                        !peldavikComment.getExtras().optString("action").equals("bot_reply"));
    }

    /**
     * Used after loadUntilMessage. The comment at the last index, the oldest in this reversed
     * list, is scrolled to and highlighted.
     */
    @Override
    public void showCommentsAndScrollToLast(List<PeldavikComment> comments) {
        if (!comments.isEmpty()) {
            adapter.addOrUpdate(comments);
            scrollToPosition(adapter.getItemCount() - 1);
            PeldavikComment peldavikComment = adapter.getData()
                    .get(adapter.getItemCount() - 1);
            highlightComment(peldavikComment);
        }
    }

    @Override
    public void updateLastDeliveredMessage(long lastDeliveredCommentId) {
        adapter.updateLastDeliveredComment(lastDeliveredCommentId);
    }

    @Override
    public void updateLastReadComment(long lastReadCommentId) {
        adapter.updateLastReadComment(lastReadCommentId);
    }

    @Override
    public void onCommentDeleted(PeldavikComment peldavikComment) {
        adapter.remove(peldavikComment);
    }

    @Override
    public void refreshComment(PeldavikComment peldavikComment) {
        adapter.addOrUpdate(peldavikComment);
    }

    /**
     * After a reconnect, messages after the latest sent comment are fetched to fill what was
     * missed while disconnected.
     */
    @Override
    public void onRealtimeStatusChanged(boolean connected) {
        if (connected) {
            PeldavikComment latestSentComment = adapter.getLatestSentComment();
            if (latestSentComment != null) {
                presenter.loadMessagesAfter(userRepository.getAppIdUser(), latestSentComment);
            }
        }
    }

    @Override
    public void onLoadMore(List<PeldavikComment> comments) {
        adapter.addOrUpdate(comments);
    }

    /**
     * Passes the participant text to the host's detail line.
     */
    @Override
    public void setDetailParticipant(String participant) {
        if (context != null) ((ChatMessageActivity) context).setTextDetail(participant);
    }

    @Override
    public void dismissLoading() {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void showError(String message) {
        if (message != null && context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Releases audio, reports the newest sent comment as read and detaches the presenter; the view
     * detach runs on a background thread. removeRoom is cleared so isRemoveRoom no longer notifies
     * it.
     */
    public void detachFragment() {
        audioHandler.destroyMedia();
        audioHandler.detach();
        presenter.notifyLastRead(adapter.getLatestSentComment());
        presenter.onDetach();
        PeldavikAndroidUtil.runOnBackgroundThread(() -> presenter.detachView());
        removeRoom = null;
    }

    /**
     * The validated room replaces the local one. If the channel was still unknown, it is resolved
     * now and the adapter room and reply views are bound. The lock is the fragment, because this
     * inside the lambda is the enclosing instance.
     */
    @Override
    public void onResume() {
        super.onResume();
        presenter.validateChatRoom(peldavikChatRoom, peldavikChatRoom -> {
            synchronized (this) {
                this.peldavikChatRoom = peldavikChatRoom;
                if (channel == null || channel.isEmpty()) {
                    channel = getRoomOptions("channel");

                    adapter.setChatRoom(this.peldavikChatRoom);

                    initiatePeldavikChannel(v);
                }
            }

        });

        // These run without waiting for validation, so they use the room as it was before the
        // callback. setParticipants receives the room id cast to int.
        presenter.notifyLastRead(adapter.getLatestSentComment());
        presenter.getPredefinedIndex();
        presenter.setParticipants((int) peldavikChatRoom.getId());
    }

    /**
     * Makes the cleanup in onDestroy run once per attach; onAttach resets it.
     */
    private boolean isDestroy = false;

    /**
     * Audio is released before super.onDestroy on every call. Detaching the adapter and cancelling
     * the photo compression happen only on the first call.
     */
    @Override
    public void onDestroy() {
        audioHandler.destroyMedia();
        audioHandler.detach();
        super.onDestroy();
        if (isDestroy) {
            return;
        }

        rv.setAdapter(null);
        if (subcritionCompreedImage != null) {
            subcritionCompreedImage.unsubscribe();
        }
        isDestroy = true;
    }

    /**
     * Stores customerRoom as the fallback for getRoomOptions. A resolved room where
     * SessionManager.isLoginNot(AGENT) is false hides the mic; otherwise the message box is shown
     * and the dropdown anchor hidden. Resolved rooms call callMessage, others callRoomData. An
     * agent on a resolved room loses the text field; every other case goes on to the wa check
     * after 500 ms.
     */
    @Override
    public void onValidateChatRoom(CustomerRoom customerRoom) {
        this.customerRoom = customerRoom;
        Boolean isResolved = getRoomOptions("is_resolved").equals("true");
        if (isResolved && (!SessionManager.isLoginNot(SessionManager.AGENT))) {
            mRecordAudio.setVisibility(View.GONE);
        } else {
            shadowMessageBox.setVisibility(View.VISIBLE);
            mViewMessageBox.setVisibility(View.VISIBLE);
            View textTyping = context.findViewById(R.id.dropdown_anchor);
            textTyping.setVisibility(View.INVISIBLE);
            showAudioRecorder(true);
        }

        if (!isResolved) {
            presenter.callRoomData(roomId);
        } else {
            presenter.callMessage(roomId);
        }

        if (SessionManager.isAgent() && isResolved) {
            showTextFieldAreaWithRecorder(false);
        } else {
            checkWaChannel(500);
        }

    }

    /**
     * wa and wabox rooms fetch user info after the delay, which starts the session and template
     * chain in onUserRoomInfo. Other channels only ask whether the text field should show.
     */
    private void checkWaChannel(int delay) {
        if (channel != null && (channel.equals("wa") || channel.equals("wabox"))) {
            PeldavikAndroidUtil.runOnUIThread(() -> presenter.getUserInfo(roomId), delay);
        } else {
            presenter.getFeaturesShowTextFiledArea();
        }
    }

    /**
     * The button is hidden when the response is missing, disabled, or has a null or empty url.
     * Otherwise a tap closes the sheet and opens the predefined list for this room and url.
     */
    @Override
    public void onGetPredefined(PredefinedIndexResponse predefined) {
        if (predefined == null || !predefined.getData().isEnabled() ||
                predefined.getData().getUrl() == null || predefined.getData().getUrl().equals("")) {
            predefinedButton.setVisibility(View.GONE);
            return;
        }
        predefinedButton.setVisibility(View.VISIBLE);

        predefinedButton.setOnClickListener(v -> {
            animateAttachment(View.GONE);
            if (context != null) {
                Intent predefinedMessageIntent = PredefinedMessageActivity.generateIntent(context, roomId,
                        predefined.getData().getUrl());
                startActivityForResult(predefinedMessageIntent, SET_TEXT_FOR_PREDEFINED);

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        replyButton();

    }

    /**
     * Cancels the pending un-highlight, closes the sheet and stops the session timer. Only
     * countDownTime starts the timer again, through onWaSessionChatShow.
     */
    @Override
    public void onPause() {
        super.onPause();
        presenter.setLastChat(false);

        if (commentHighlightTask != null) {
            PeldavikAndroidUtil.cancelRunOnUIThread(commentHighlightTask);
        }
        if (containerAttachment.getVisibility() == View.VISIBLE) {
            animateAttachment(View.GONE);
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void replyButton() {

        new ChatButtonView.ChatButtonClickListener() {
            @Override
            public void onChatButtonClick(JSONObject object) {

                try {
                    String msg = new JSONObject().getJSONObject(object.optString("payload")).optString("payload");
                    presenter.generateButtonMessage(msg, object.optString("postback_text"),
                            "button_postback_response");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * The menu comes from peldavik_comment_action. onPrepareActionMode then trims it by channel.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.peldavik_comment_action, menu);
        return true;
    }

    /**
     * Reply and delete are removed outright for non-peldavik channels. That is why
     * onMessageSelected checks those items for null. Copy is always kept as an action.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        menu.findItem(R.id.action_copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (!getRoomOptions("channel").equals("peldavik")) {
            menu.removeItem(R.id.action_reply);
            menu.removeItem(R.id.action_delete);
        } else {
            menu.findItem(R.id.action_reply).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    /**
     * The action runs on the current selection, and the selection is cleared afterwards.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        onSelectedCommentsAction(mode, item, adapter.getSelectedComments());
        adapter.clearSelectedComments();
        return false;
    }

    /**
     * Reply binds the first selected comment into the bar. Delete asks for confirmation and then
     * deletes one comment or the whole list. Every path ends the action mode, which lands in
     * onDestroyActionMode.
     */
    private void onSelectedCommentsAction(ActionMode mode, MenuItem item,
            List<PeldavikComment> peldavikComments) {
        int i = item.getItemId();
        if (i == R.id.action_copy) {
            copyComments(peldavikComments);

        } else if (i == R.id.action_reply) {
            mLayoutRepliedMessage.setVisibility(View.VISIBLE);
            if (peldavikComments.size() > 0) {
                replyComment(peldavikComments.get(0), mLayoutRepliedMessage);
            }
        } else if (i == R.id.action_delete) {
            if (peldavikComments.size() > 0 && context != null) {
                CustomDeleteMessageDialog deleteDialog = new CustomDeleteMessageDialog(context);
                deleteDialog.show();
                deleteDialog.onDeleteMessage(() -> {
                    if (peldavikComments.size() == 1) {
                        presenter.deleteMessage(peldavikComments.get(0));
                    } else {
                        presenter.deleteMessage(peldavikComments);
                    }
                });
            }
        }
        mode.finish();
    }

    /**
     * Ending the bar, by an action or by back, clears the selection in the adapter too.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        adapter.clearSelectedComments();
    }

    /**
     * Stores the comment and fills the preview. The close button hides the bar, which makes
     * sendMessage send plain text again. The keyboard opens on the field.
     */
    private void replyComment(PeldavikComment peldavikComment, View replyComment) {

        try {

            repliedPeldavikComment = peldavikComment;
            bindRepliedMessage(repliedPeldavikComment, replyComment);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        btnCloseReply.setOnClickListener(v -> replyComment.setVisibility(View.GONE));
        if (context != null) KeyboardUtil.showKeyboard(context, mEditComment);
    }

    /**
     * One comment copies its text, or its attachment name when it is an attachment. Several
     * comments copy one "sender: text" line each, for example "S1: hi\nS2: ok\n". The toast shows
     * how many were copied.
     */
    private void copyComments(List<PeldavikComment> peldavikComments) {
        String clip;
        if (peldavikComments.size() == 1) {
            PeldavikComment peldavikComment = peldavikComments.get(0);
            clip = peldavikComment.isAttachment() ? peldavikComment.getAttachmentName()
                    : peldavikComment.getMessage();
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            for (PeldavikComment peldavikComment : peldavikComments) {
                stringBuilder.append(peldavikComment.getSender())
                        .append(": ")
                        .append(peldavikComment.isAttachment() ? peldavikComment.getAttachmentName()
                                : peldavikComment.getMessage())
                        .append('\n');
            }
            clip = stringBuilder.toString();
        }

        if (context != null) {
            ClipboardManager clipboardManager = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText(context.getString(R.string.peldavik_chat_activity_label_clipboard),
                    clip);

            if (clipboardManager != null) {
                clipboardManager.setPrimaryClip(clipData);
            }

            Toast.makeText(context,
                    context.getString(R.string.peldavik_copied_message, peldavikComments.size()), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Image and video show the local file if it exists, otherwise a blurry thumbnail of the
     * attachment url. File and audio show a fixed file icon. Other types show a thumbnail only
     * when the message is an image url, and otherwise text alone. The sender name is always set
     * and the bar revealed.
     */
    private void bindRepliedMessage(PeldavikComment peldavikComment, View replyComment)
            throws JSONException {
        switch (peldavikComment.getType()) {
        case IMAGE:
        case VIDEO: {
            mImageRepliedMessage.setPadding(0, 0, 0, 0);
            mImageRepliedMessage.clearColorFilter();
            mImageRepliedMessage.setVisibility(View.VISIBLE);
            File localPath = PeldavikCore.getDataStore().getLocalPath(peldavikComment.getId());
            if (localPath != null) {
                ImageManager.renderIcon(localPath.getAbsolutePath(), mImageRepliedMessage,
                        peldavikComment.getUniqueId());
            } else if (MessageFileUtils.isImage(peldavikComment.getMessage())) {
                String url = PeldavikFileUtil.getBlurryThumbnailURL(
                        new MessageFileUtils().getFileAttachment(peldavikComment));
                ImageManager.renderIcon(url, mImageRepliedMessage, peldavikComment.getUniqueId());
            } else {
                ImageManager.renderIcon(
                        PeldavikFileUtil.getBlurryThumbnailURL(peldavikComment.getAttachmentUri().toString()),
                        mImageRepliedMessage,
                        peldavikComment.getUniqueId());
            }
            mTextRepliedMessage.setText(peldavikComment.getAttachmentName());
            break;
        }

        case FILE:
        case AUDIO: {
            // Without a context the method returns here, so the sender line and the bar are left
            // as they were.
            if (context == null) {
                return;
            }
            // The size is turned from dp to px. For example, density 2.0 gives a 116 px square
            // icon with 24 px padding above and below.
            float d = context.getResources().getDisplayMetrics().density;
            int imgSize = Math.round(58 * d);
            int imgPadding = Math.round(12 * d);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imgSize, imgSize);
            lp.addRule(RelativeLayout.END_OF, R.id.line_reply);
            mImageRepliedMessage.setLayoutParams(lp);
            mImageRepliedMessage.setPadding(0, imgPadding, 0, imgPadding);
            mImageRepliedMessage.setVisibility(View.VISIBLE);
            mImageRepliedMessage.setImageResource(R.drawable.ic_file_reply);
            mImageRepliedMessage.setColorFilter(ContextCompat.getColor(context, R.color.peldavik_secondary_text));
            mTextRepliedMessage.setText(peldavikComment.getAttachmentName());
            break;
        }

        default:
            if (MessageFileUtils.isImage(peldavikComment.getMessage())) {
                String mediaUrl = PeldavikFileUtil.getBlurryThumbnailURL(
                        new MessageFileUtils().getFileAttachment(peldavikComment));
                mImageRepliedMessage.setVisibility(View.VISIBLE);
                ImageManager.renderIcon(mediaUrl, mImageRepliedMessage, peldavikComment.getUniqueId());
            } else {
                mImageRepliedMessage.setVisibility(View.GONE);
            }

            mTextRepliedMessage.setText(peldavikComment.getMessage());
            break;
        }

        mTextRepliedUser.setText(peldavikComment.getSender());
        replyComment.setVisibility(View.VISIBLE);
        mFabScrollToBottom.hide();
    }

    /**
     * Deletes the local room, closes the screen and then notifies removeRoom if it is still set.
     */
    @Override
    public void isRemoveRoom() {
        PeldavikCore.getDataStore().deleteChatRoom(peldavikChatRoom.getId());
        if (context != null) {
            context.finish();
        }
        if (removeRoom != null) {
            removeRoom.isRemoved();
        }
    }

    private CommentSelectedListener commentSelectedListener;

    /**
     * The first selection starts the action bar and an empty selection finishes it. Reply shows
     * only for a single comment whose state is at least STATE_ON_PELDAVIK. Copy shows only when
     * every selected comment is text-like. Delete shows only when all selected comments are the
     * user's own.
     */
    @Override
    public void onMessageSelected(List<PeldavikComment> peldavikComments) {
        boolean hasSelected = peldavikComments.size() > 0;
        if (hasSelected && actionMode == null && context != null) {
            actionMode = ((AppCompatActivity) context).startSupportActionMode(this);
        } else if (!hasSelected && actionMode != null) {
            actionMode.finish();
        }

        if (actionMode != null) {
            actionMode.setTitle(context.getString(R.string.peldavik_selected_comment, peldavikComments.size()));

            // Reply is only offered for a single message that already reached the server
            if (peldavikComments.size() == 1 && peldavikComments.get(0).getState() >= PeldavikComment.STATE_ON_PELDAVIK
                    && actionMode.getMenu().findItem(R.id.action_reply) != null) {
                actionMode.getMenu().findItem(R.id.action_reply).setVisible(true);
            } else if (actionMode.getMenu().findItem(R.id.action_reply) != null) {
                actionMode.getMenu().findItem(R.id.action_reply).setVisible(false);
            }

            actionMode.getMenu().findItem(R.id.action_copy).setVisible(onlyTextOrLinkType(peldavikComments));

            if (actionMode.getMenu().findItem(R.id.action_delete) != null && isAllMyMessages(peldavikComments)) {
                actionMode.getMenu().findItem(R.id.action_delete).setVisible(true);
            } else if (actionMode.getMenu().findItem(R.id.action_delete) != null) {
                actionMode.getMenu().findItem(R.id.action_delete).setVisible(false);
            }
        }
    }

    /**
     * Also accepts REPLY, CONTACT and LOCATION, and stops at the first other type. An empty list
     * returns true.
     */
    private boolean onlyTextOrLinkType(List<PeldavikComment> peldavikComments) {
        boolean onlyText = true;
        for (PeldavikComment comment : peldavikComments) {
            if (comment.getType() != PeldavikComment.Type.TEXT && comment.getType() != PeldavikComment.Type.LINK
                    && comment.getType() != PeldavikComment.Type.REPLY
                    && comment.getType() != PeldavikComment.Type.CONTACT
                    && comment.getType() != PeldavikComment.Type.LOCATION) {
                onlyText = false;
                break;
            }

        }
        return onlyText;
    }

    /**
     * An empty list returns true. Any comment that is not the user's own makes it false.
     */
    private boolean isAllMyMessages(List<PeldavikComment> peldavikComments) {
        boolean isMine = true;
        for (int i = 0; i < peldavikComments.size(); i++) {
            PeldavikComment comment = peldavikComments.get(i);
            if (!comment.isMyComment()) {
                isMine = false;
            }
        }
        return isMine;
    }

    /**
     * Returns true only when it actually closed the sheet.
     */
    @Override
    public boolean hideAttachment() {
        if (containerAttachment.getVisibility() == View.VISIBLE) {
            animateAttachment(View.GONE);
            return true;
        }
        return false;

    }

    /**
     * Implemented by the host activity. It is called once the first batch is shown.
     */
    public interface LoadMessageListener {

        void onLoadCompleted();

    }

    /**
     * An inactive channel gets the bold banner. The bold typeface is what tells
     * showWaLayoutSessionChat to hide the start button.
     */
    @Override
    public void onWaChannelEnable(boolean active) {
        if (!active) {
            showWaLayoutSessionChat("This channel is currently inactive. Please activate this channel first.",
                    Typeface.DEFAULT_BOLD);
        } else {
            presenter.getFeaturesShowTextFiledArea();
        }
    }

    /**
     * Only agents have the template button tied to the broadcast flag; for other roles it is left
     * unchanged.
     */
    @Override
    public void onAgentCanSendBroadcast(boolean broadcast) {
        if (SessionManager.isAgent()) {
            templateMessageButton.setVisibility(broadcast ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * When the banner cannot show, cannot start, or the session is already active: an expired
     * customer window with user info fetches the message template. Otherwise all banners are
     * hidden and the timer runs from the session start. When a session can be started and none is
     * active, the start banner is shown.
     */
    @Override
    public void onWaSessionChatShow(boolean canShow, boolean canStart, boolean active, Date startedTimestamp) {

        if (!canShow || !canStart || active) {
            if (isWaCustomerChatExpired() && (userInfo != null && userInfo.getData() != null)) {
                presenter.getWaMessageTemplate(userInfo.getData().getChannelId(), "", userInfo.getData().isWaMessageTemplate24Enabled());
            } else {
                isFromWaHsm = false;
                setVisibilityTemplate(View.GONE,
                        layoutWaSessionChat,
                        layoutWaMessageTemplateEmpty,
                        layoutWaMessageTemplateDisable,
                        layoutDontHaveWaMessageTemplate,
                        layoutWaMessageTemplate);

                presenter.getFeaturesShowTextFiledArea();
                countDownTime(startedTimestamp);
                waScrollToLast();
            }
        } else {
            showWaLayoutSessionChat("There is no active session in this room. You can start a new session by clicking the Start Chat button.",
                    Typeface.DEFAULT);
        }

    }

    /**
     * Remaining time is 24 h minus the time since the start. For example, a start 20 h ago gives a
     * 14,400,000 ms timer, and a start 25 h ago gives a negative value, so no new timer. The
     * previous timer is cancelled in both cases.
     */
    private void countDownTime(Date date) {
        if (date == null) {
            return;
        }
        Calendar now = Calendar.getInstance();
        Date currentDate = now.getTime();
        long milisecondDay = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
        long difference = milisecondDay - (currentDate.getTime() - date.getTime());
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (difference <= 0) {
            return;
        }
        countDownTimer = new CountDownTimer(difference, 1000) {

            // Ticks every second but does nothing; only onFinish matters.
            @Override
            public void onTick(long millisUntilFinished) {
            }

            // After the window passes, the banners are worked out again from fresh or stored user
            // info.
            @Override
            public void onFinish() {
                // reload user info once the session window has passed
                if (userInfo == null) {
                    presenter.getUserInfo(roomId);
                } else {
                    onUserRoomInfo(userInfo);
                }
            }
        };

        countDownTimer.start();
    }

    /**
     * Hides the text field and shows the banner. The plain DEFAULT typeface marks the
     * start-session case, the only one with a visible button.
     */
    private void showWaLayoutSessionChat(String message, Typeface typeface) {
        showTextFieldAreaWithRecorder(false);
        layoutWaSessionChat.setVisibility(View.VISIBLE);
        tvSessionChat.setText(message);
        tvSessionChat.setTypeface(typeface);
        if (typeface == Typeface.DEFAULT) {
            btnSessionChat.setVisibility(View.VISIBLE);
            btnSessionChat.setOnClickListener(v -> {
                openWaSession();
            });
        } else {
            btnSessionChat.setVisibility(View.GONE);
        }
        waScrollToLast();
    }

    /**
     * When the customer window has expired, the session screen opens through onBtnWaSessionClick.
     * Otherwise an estimation is fetched first, leading to the credit dialog.
     */
    private void openWaSession() {
        if (isWaCustomerChatExpired()) {
            onBtnWaSessionClick(WaRequestOpen.TypeSession.OPEN_SESSION);
        } else {
            presenter.getEstimationCharge(true, WaRequestOpen.TypeSession.OPEN_SESSION);
        }
    }

    /**
     * With isOpen the credits are fetched and the dialog shown. Without it the click goes straight
     * to onBtnWaSessionClick. The credits call reads userInfo directly.
     */
    @Override
    public void onWaEstimationCharge(JsonObject estimation, boolean isOpen, WaRequestOpen.TypeSession typeSession) {

        if (isOpen) {
            presenter.getWaCredits(userInfo.getData().getChannelId(), estimation, typeSession);
        } else {
            onBtnWaSessionClick(typeSession);
        }
    }

    /**
     * The estimation JSON must contain source, price, availability and pricing_category.
     * Availability false opens the dialog in NOT_ENOUGH mode. The dialog is skipped when the
     * context is no longer valid.
     */
    @Override
    public void onWaCredits(WaCredits waCredits, JsonObject estimation, WaRequestOpen.TypeSession typeSession) {
        if (MultichannelContextUtils.isValid(context)) {
            new CustomWaSessionChatDialog(context)
                    .setBtnCloseListener(this)
                    .setEstimationPriceType(
                            estimation.get("source").getAsString(),
                            estimation.get("price").getAsFloat())
                    .setInitiateType(
                            estimation.get("availability").getAsBoolean() ? CustomWaSessionChatDialog.Initiate.NORMAL : CustomWaSessionChatDialog.Initiate.NOT_ENOUGH,
                            estimation.get("pricing_category").toString())
                    .setTypeSession(estimation, typeSession)
                    .setWaCredits(waCredits)
                    .show();
        }
    }

    /**
     * Sends the template chosen in the credit dialog, based on its estimation.
     */
    @Override
    public void onBtnWaSessionSend(JsonObject estimation) {
        presenter.generateTemplateByResult(estimation);
    }

    /**
     * When the customer window has expired and user info is present, the session screen opens.
     * Otherwise the presenter gets a session date of now plus 24 h.
     */
    @Override
    public void onBtnWaSessionClick(WaRequestOpen.TypeSession typeSession) {
        if (isWaCustomerChatExpired() && userInfo!=null && userInfo.getData() != null) {
            openWaSessionChat(typeSession);

        } else {
            Calendar now = Calendar.getInstance();
            Date currentDate = now.getTime();
            long milisecondDay = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
            presenter.setShowFieldWaSessionChat(false, true, new Date(currentDate.getTime() + milisecondDay));

        }
    }

    /**
     * The wa user id fills both the user id and the phone in the request. The result returns under
     * REQUEST_WA_HSM.
     */
    private void openWaSessionChat(WaRequestOpen.TypeSession typeSession) {
        WaRequestOpen request = new WaRequestOpen().setId(peldavikChatRoom.getId())
                .setTypeStartSession(typeSession)
                .setWaUserId(userInfo.getData().getUserId())
                .setChannelId(userInfo.getData().getChannelId())
                .setWaMessageTemplate24Enabled(userInfo.getData().isWaMessageTemplate24Enabled())
                .setChannelName(userInfo.getData().getChannelName())
                .setPhone(userInfo.getData().getUserId());

        Intent openSession = OpenSessionChatActivity.generateIntent(context, request);
        startActivityForResult(openSession, REQUEST_WA_HSM);
    }

    /**
     * A missing timestamp means "not expired". Otherwise the stored customer time is parsed and
     * checked by MulticahnnelDateUtils.waIsExpired.
     */
    private boolean isWaCustomerChatExpired() {
        String lastCustomer = getRoomOptions("last_customer_timestamp");
        if (lastCustomer.isEmpty()) {
            return false;
        }
        Date customerTimeStamp = MulticahnnelDateUtils.getDateTimeMultichannel(lastCustomer);

        return MulticahnnelDateUtils.waIsExpired(customerTimeStamp.getTime());
    }

    /**
     * wa_group rooms skip templates and only re-check the text field. Others hide the field and
     * show the template banner, with the text from "customer" through the last "window" made into
     * a link; the +6 covers the six letters of "window".
     */
    @Override
    public void onAvailableMessageTemplate(Integer defaultLang, boolean available) {
        String roomType = getRoomOptions("room_type");
        if (!(roomType.isEmpty()) && Objects.equals(roomType, "wa_group")) {
            presenter.getFeaturesShowTextFiledArea();
            return;
        }
        showTextFieldAreaWithRecorder(false);

        layoutWaMessageTemplate.setVisibility(View.VISIBLE);
        TextView tvTitle = v.findViewById(R.id.tv_title_message_template);
        String description = tvTitle.getText().toString();
        new ClickableTextUtils()
                .textToSpan(description)
                .setAction(() -> onLink("https://developers.facebook.com/docs/whatsapp/conversation-types#customer-service-window"))
                .spanLength(description.indexOf("customer"), description.lastIndexOf("window") + 6)
                .spanColor(ContextCompat.getColor(context, R.color.blue_system))
                .setUnderscore()
                .setStyle(Typeface.BOLD)
                .viewTarget(tvTitle)
                .create();

        // Passing false makes onWaEstimationCharge skip the credit dialog and go to
        // onBtnWaSessionClick with FOLLOW_UP.
        v.findViewById(R.id.btn_send_message_template)
                .setOnClickListener(v -> presenter.getEstimationCharge(false, WaRequestOpen.TypeSession.FOLLOW_UP));

        waScrollToLast();
    }

    private void onLink(String url) {
        Intent browser = new Intent(Intent.ACTION_VIEW);
        browser.setData(Uri.parse(url));
        startActivity(browser);
    }

    /**
     * The exact error text "disable_wa_message_template!" picks the disabled wording, and anything
     * else the missing-template wording. When SessionManager.isLoginNot(AGENT) is false, a note to
     * contact the admin is added.
     */
    @Override
    public void onNotAvailableMessageTemplate(Throwable throwable) {
        showTextFieldAreaWithRecorder(false);
        layoutDontHaveWaMessageTemplate.setVisibility(View.VISIBLE);

        String description;
        if (throwable.getMessage() != null && throwable.getMessage().equals("disable_wa_message_template!")) {
            description = SessionManager.isLoginNot(SessionManager.AGENT) ?
                    "Your 24 Hours Messages Template is disabled."
                    : "Your 24 Hours Messages Template is disabled. Please notify your admin";
        } else {
            description = SessionManager.isLoginNot(SessionManager.AGENT) ?
                    "You dont have any 24 Hours Messages Template."
                    : "You dont have any 24 Hours Messages Template. Please notify your admin";
        }

        TextView tvTitle = v.findViewById(R.id.tv_dont_have_wa_message_template);
        tvTitle.setText(description);
    }


    /**
     * The room id is cast to int for the presenter; a room id of 0 shows an error instead.
     */
    @Override
    public void onItemLanguageSelect(int templateId) {

        if (roomId != 0) {
            presenter.sendWaMessageTemplate24((int) roomId, templateId);
        } else {
            showError("Room Id is 0");
        }
    }

    /**
     * Also reached from the countdown's onFinish. wa_group rooms stop after the text field check.
     * A missing or inactive channel shows the inactive banner; otherwise the session state is
     * fetched, which answers through onWaSessionChatShow.
     */
    @Override
    public void onUserRoomInfo(UserInfo userInfo) {

        this.userInfo = userInfo;

        String roomType = getRoomOptions("room_type");
        if (!(roomType.isEmpty()) && Objects.equals(roomType, "wa_group")) {
            presenter.getFeaturesShowTextFiledArea();
            return;
        }

        templateMessageButton.setVisibility(View.VISIBLE);

        if (userInfo.getData().getChannel() == null || !userInfo.getData().getChannel().isIsActive()) {
            onWaChannelEnable(false);
        } else {
            presenter.getChannelWaSessionChat(userInfo.getData().getUserId(), userInfo.getData().getChannelId());
        }
    }

    /**
     * Same description choice as the REQUEST_WA_HSM result: index 0 for BROADCAST, index 1 for any
     * other type.
     */
    @Override
    public void onMessageTemplateSend(OpenSessionChatPresenterImpl.Type type) {
        String[] descriptions = getResources().getStringArray(R.array.wa_template_description_result);
        String description = descriptions[type == OpenSessionChatPresenterImpl.Type.BROADCAST ? 0 : 1];
        showSuccessDialog(description);
    }

    /**
     * The mic shows only when isShow is true and the message box is visible. Send becomes
     * INVISIBLE rather than GONE, so it keeps its space while the mic is shown.
     */
    private void showAudioRecorder(boolean isShow) {
        mImageSend.setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);
        mRecordAudio.setVisibility(containerMessage.getVisibility() != View.VISIBLE || !isShow ? View.GONE : View.VISIBLE);
    }

    @Override
    public void stopAnotherAudio(PeldavikComment peldavikComment) {
        adapter.stopAnotherAudio(peldavikComment.getId());
    }

    @Override
    public String saveMediaFile(PeldavikComment.Type typeFile, File sourceFile) {
        return MultichannelFileUtils.saveFileToMedia(context, sourceFile, typeFile);
    }

    /**
     * Jumps to the newest message only when the user is within 3 items of it, so reading older
     * history is not interrupted.
     */
    private void waScrollToLast() {
        if (adapter != null && layoutManager.findFirstVisibleItemPosition() <= 3) {
            scrollToPosition(0);
        }
    }

    /**
     * Positions at or past the item count are ignored; for example, position 10 with 10 items does
     * nothing. The scroll waits 100 ms after stopScroll so a running fling does not override it.
     */
    private void scrollToPosition(int position) {
        if (adapter!=null && adapter.getItemCount()>position) {
            rv.stopScroll();
            rv.postDelayed(() -> layoutManager.scrollToPosition(position), 100);
        }

    }

    /**
     * Each change cancels the pending tasks, so only the last keystroke's tasks run. For example,
     * typing "/gr" loads templates for "gr" straight away, and filters the dropdown with "/gr"
     * after 1000 ms unless another key arrives first.
     */
    private class ChatMessageTextWatcher implements TextWatcher {
        private Runnable run;

        private Runnable runFilter;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Whitespace-only text counts as empty, so the mic stays and send stays disabled.
            if (charSequence.length() > 0 && !charSequence.toString().trim().equals("")) {
                setViewEnabled(mImageSend, true);
                changeImageSendTint(mImageSend, ColorUtil.getInstance().getColorPrimary());
                showAudioRecorder(false);
            } else {
                setViewEnabled(mImageSend, false);
                changeImageSendTint(mImageSend, R.color.peldavik_disabled);
                showAudioRecorder(true);
            }

            if (run != null) {
                PeldavikAndroidUtil.cancelRunOnUIThread(run);
            }
            if (runFilter != null) {
                PeldavikAndroidUtil.cancelRunOnUIThread(runFilter);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            run = () -> {
                String s = editable.toString();
                if (s.startsWith("/")) {
                    loadTemplate(s.substring(1));
                }
            };

            runFilter = () -> {
                if (editable.toString().startsWith("/")
                        && templateAdapter != null) {
                    templateAdapter.getFilter().filter(editable.toString(),
                            result -> mEditComment.onFilterComplete(result));

                }
            };

            PeldavikAndroidUtil.runOnUIThread(run);
            PeldavikAndroidUtil.runOnUIThread(runFilter, 1000);
        }
    }

    /**
     * Re-checks whether the text field should show before the success dialog opens.
     */
    @Override
    public void showSuccessDialog(String message) {
        presenter.getFeaturesShowTextFiledArea();
        CustomAlertDialog alertDialog = new CustomAlertDialog(context);
        alertDialog.isSuccess(message);
    }

    /**
     * Re-checks whether the text field should show before the failure dialog opens.
     */
    @Override
    public void showFailedDialog(String message) {
        presenter.getFeaturesShowTextFiledArea();
        CustomAlertDialog alertDialog = new CustomAlertDialog(context);
        alertDialog.isFailed(message);
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {}
}
