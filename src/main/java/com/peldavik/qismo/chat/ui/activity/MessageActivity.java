/*
 * Shows one chat room, built on a shared chat message activity, with a toolbar, a resolve button
 * and a "more" popup menu, all driven by a MessagePresenterImp. The room comes in either as a
 * parcelable extra or as an id. callChatRoom then loads it through the presenter, and once a room
 * is known isButtonActivated lets the resolve and menu buttons respond. The static fields
 * chatRoom, isRemove and isResolved are shared by every instance, and initComponent resets the two
 * flags. MessageView callbacks from the presenter update the popup items, the resolve state and
 * the block status for rooms on the wa or wabox channel. The @Subscribe methods pass room, MQTT,
 * resend, delete and received-comment events on to the presenter.
 */
package com.peldavik.qismo.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.common.Action;
import com.lordera.agent.data.datastore.local.SharedPreferencesAuthority;
import com.lordera.agent.data.model.event.ConnectionEvent;
import com.lordera.agent.data.model.otheragent.AgentsItem;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.presenter.ChatMessagePresenter;
import com.lordera.agent.service.ChatNotification;
import com.lordera.agent.ui.activity.ChatMessageActivity;
import com.lordera.agent.ui.dialog.CustomAlertDialog;
import com.lordera.agent.ui.dialog.CustomBlockingDialog;
import com.lordera.agent.ui.dialog.CustomLeaveRoomAgent;
import com.lordera.agent.ui.fragment.ChatMessageFragment;
import com.lordera.agent.util.SessionManager;
import com.lordera.agent.util.message.ChatConstant;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.imp.MessagePresenterImp;
import com.peldavik.qismo.chat.ui.common.MessageView;
import com.peldavik.qismo.chat.ui.dialog.CustomProgressDialog;
import com.peldavik.qismo.chat.ui.dialog.CustomResolveDialog;
import com.peldavik.qismo.chat.ui.fragment.MessageFragment;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.local.PeldavikCacheManager;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;
import com.peldavik.sdk.chat.core.data.model.PeldavikRoomMember;
import com.peldavik.sdk.chat.core.event.PeldavikChatRoomEvent;
import com.peldavik.sdk.chat.core.event.PeldavikCommentDeletedEvent;
import com.peldavik.sdk.chat.core.event.PeldavikCommentReceivedEvent;
import com.peldavik.sdk.chat.core.event.PeldavikCommentResendEvent;
import com.peldavik.sdk.chat.core.event.PeldavikMqttStatusEvent;
import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;
import com.peldavik.sdk.chat.core.util.PeldavikNumberUtil;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BlockingWaDialog so that a CustomBlockingDialog built with this as its listener calls
 * back into onClickBlockWa.
 */
public class MessageActivity extends ChatMessageActivity implements MessageView, CustomBlockingDialog.BlockingWaDialog {

    /**
     * Created once in setProgressDialog and shown while a resolve request runs; errorMessage,
     * hideResolveButton and onResolved each dismiss it.
     */
    private CustomProgressDialog progressDialog;
    private Toolbar toolbar;
    private ImageView btnMore;
    /**
     * Rebuilt on every showPopup call and null until the menu is first opened, which is why
     * onPause checks it.
     */
    private PopupWindow popup;
    private MessagePresenterImp presenter;
    /**
     * Zero means no room id yet. It is set from the intent, replaced by the loaded room's id in
     * callChatRoom and cleared in onDestroy.
     */
    public long roomId = 0;
    /**
     * Static, so a later instance overwrites it; initComponent and callChatRoom both assign it.
     */
    public static PeldavikChatRoom chatRoom;
    public static Boolean isRemove = false;
    public static Boolean isResolved = false;
    private View unstableIndicator;
    /**
     * Inflated once and reused by every popup, so the block item's label and tag persist between
     * openings.
     */
    private View layoutPopUp;
    private Button resolveButton;
    /**
     * Stays false until a room object exists; the resolve button and the more button ignore clicks
     * until then.
     */
    private boolean isButtonActivated = false;
    private UserRepository userRepository ;
    /**
     * Last known block state from getUserInfo or onClickBlockWa; when true, the agent-management
     * menu items are hidden.
     */
    private boolean isWaBlocked = false;
    /**
     * Filled asynchronously by setShowLeaveRoom and sent by leaveRoomAgent; it remains 0 if no
     * matching member was found.
     */
    private int loginAgentId;

    /**
     * Passes the whole room under "chatRoom", so initView can fetch the profile and enable the
     * buttons at once.
     */
    public static void generateIntent(Context context, PeldavikChatRoom peldavikChatRoom) {
        context.startActivity(new Intent(context, MessageActivity.class).putExtra("chatRoom", peldavikChatRoom));
    }

    /**
     * Passes only the id under the "id" key, so the screen has no room object until one is loaded.
     */
    public static void generateIntent(Context context, long roomId) {
        context.startActivity(new Intent(context, MessageActivity.class).putExtra("id", roomId));
    }

    protected Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Built from peldavikChatRoom, which is still null when the screen was opened by id only.
     */
    protected ChatMessageFragment getMessageFragment() {
        return MessageFragment.newInstance(peldavikChatRoom);
    }

    @Override
    protected Class getMessageClass() {
        return MessageActivity.class;
    }

    @Override
    public void initComponent(Bundle savedInstanceState) {
        getWindow().setBackgroundDrawable(null);
        // Called before the intent is read, so the base setup runs without roomId or
        // peldavikChatRoom.
        super.initComponent(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            chatRoom = intent.getParcelableExtra("chatRoom");
            // The static chatRoom and the instance peldavikChatRoom are filled from the same extra;
            // the static one is shared by every instance of this screen.
            peldavikChatRoom = intent.getParcelableExtra("chatRoom");
            roomId = intent.getLongExtra(ChatConstant.ID, 0);

            // When the screen is opened with only an id, peldavikChatRoom stays null and roomId
            // comes from the ChatConstant.ID extra; otherwise a zero id falls back to the room's
            // own id.
            if (roomId == 0 && peldavikChatRoom != null) {
                roomId = peldavikChatRoom.getId();
            }

        }
        userRepository= ChatMultichannel.getInstance().getUserRepository();
        // The presenter has to exist before getFeaturesAppCenterWidget at the end of this method
        // and before any later callback uses it.
        createOrGetPresenter();
        // Clears the static flags so a previously open room's resolve or removal state does not
        // leak into this one.
        isResolved = false;
        isRemove = false;
        setProgressDialog();
        // Uses the roomId worked out above, so it has to stay after the intent handling.
        removeNotification();
        removeBadge();
        presenter.getFeaturesAppCenterWidget();
    }

    @Override
    public <P extends ChatMessagePresenter> P createOrGetPresenter() {
        if (presenter == null) {
            synchronized (this) {
                if (presenter == null) {
                    presenter = new MessagePresenterImp(this, ChatMultichannel.getInstance().getChatRoomRepository(), ChatMultichannel.getInstance().getUserRepository(), ChatMultichannel.getInstance().getMultichannelRepository());
                }
            }
        }

        return (P) presenter;

    }

    public void findView() {
        toolbar = findViewById(R.id.toolbar);
        // Inflated with no parent, so the view is only attached when showPopup makes it a popup's
        // content.
        layoutPopUp = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_menu_assign, null);
        resolveButton = findViewById(R.id.btnResolve);
        btnMore = findViewById(R.id.btnMore);
        unstableIndicator = findViewById(R.id.unstable_indicator);
    }

    @LayoutRes
    public int getLayout() {
        return R.layout.activity_mesage;
    }

    private void setProgressDialog() {
        progressDialog = new CustomProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * With a room from the intent, the profile is fetched and the buttons are enabled right away;
     * otherwise enabling waits for callChatRoom.
     */
    public void initView() {
        super.initView();
        if (peldavikChatRoom != null) {
            onGetProfile();
            isButtonActivated = true;
        }
    }

    @Override
    protected void listener() {
        resolveListener();
        // Gives the button its pressed look before the popup opens; the popup's dismiss listener
        // restores it.
        btnMore.setOnClickListener(view -> {
            if (isButtonActivated) {
                hideAttachment();
                setButtonMore(R.color.colorPrimary,R.drawable.ic_circle_thumb);
                showPopup(view);
            }
        });
    }

    private void resolveListener() { // for checking whether resolve button show or hide on first run
        // If peldavikChatRoom or its options are null, the exception is logged and both buttons
        // stay visible; callChatRoom runs this again after loading.
        try {
            // parseBoolean is true only for "true" in any case, so a missing key gives "" and the
            // buttons stay.
            if (Boolean.parseBoolean(peldavikChatRoom.getOptions().optString("is_resolved"))) {
                resolveButton.setVisibility(View.GONE);
                btnMore.setVisibility(View.GONE);
            }
        }catch (Exception exception){
            Log.e(MessageActivity.class.getName(), "resolveListener: "+ exception.getMessage());
        }
        resolveButton.setOnClickListener(view -> {
            if (isButtonActivated) {
                // Resolving needs a non-empty stored token; without one the user only sees a
                // toast.
                if(userRepository.getTokenQismo()!=null&&!userRepository.getTokenQismo().isEmpty()){
                    hideAttachment();
                    showDialog();
                }else{
                    Toast.makeText(getApplicationContext(),"Please, relogin and kill your app to access this feature",Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    @Override
    protected void callChatRoom(Action<PeldavikChatRoom> onSuccess) {
        // The success callback assigns the static chatRoom and the instance fields, then reruns
        // resolveListener so a resolved room hides its buttons. Only after onSuccess has passed
        // the room to the base class are the buttons enabled.
        presenter.getDataChatRoom(roomId, chatRoom -> {
            this.chatRoom = chatRoom;
            this.roomId = chatRoom.getId();
            peldavikChatRoom = chatRoom;
            resolveListener();
            onSuccess.call(chatRoom);
            this.isButtonActivated = true;
        }, throwable -> {
            // Errors go to the presenter together with this class's line code.
            presenter.handleError(throwable, ChatMultichannel.getLineCode( MessageActivity.class));
        });
    }

    @Override
    protected void setIntentActivity() {
        InfoDetailChatActivity.generateIntent(this, peldavikChatRoom);
    }

    @Override
    protected void isRemoveRoom() {
        isRemove = true;
    }

    @Override
    protected boolean isButtonActivated() {
        return isButtonActivated;
    }

    @Override
    protected int getContainerMessage() {
        return R.id.container_message;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the presenter after the base teardown, and roomId goes back to its unknown
        // value of 0.
        presenter.onDetach();
        roomId = 0;

    }

    private void showDialog() {
        CustomResolveDialog dialog = new CustomResolveDialog(this, peldavikChatRoom, userRepository);
        dialog.setTitle("Mark As Resolved");
        // On confirmation the last chat activity is cleared and the progress dialog shows before
        // the request starts. Whichever callback comes back dismisses it.
        dialog.setDialogResult(result -> {
            PeldavikCacheManager.getInstance().setLastChatActivity(false, 0);
            progressDialog.show();
            markAsResolved(result);
        });
        dialog.show();
    }

    /**
     * The admin or agent resolve call is chosen by SessionManager.isLoginNot(AGENT). Both send the
     * email and note choices plus the last comment's id and room id as strings.
     */
    private void markAsResolved(CustomResolveDialog.Result dialogResult) {
        if (SessionManager.isLoginNot(SessionManager.AGENT)) {
            presenter.setMarkResolveAdmin(dialogResult.isSendEmail(), dialogResult.isSendNote(), String.valueOf(peldavikChatRoom.getLastComment().getId()), dialogResult.getNote(), String.valueOf(peldavikChatRoom.getLastComment().getRoomId()));
        } else {
            presenter.setMarkResolveAgent(dialogResult.isSendEmail(), dialogResult.isSendNote(), String.valueOf(peldavikChatRoom.getLastComment().getId()), dialogResult.getNote(), String.valueOf(peldavikChatRoom.getLastComment().getRoomId()));
        }
    }

    @Override
    public void errorMessage(String err) {
        Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
        // Also ends any pending resolve progress.
        progressDialog.dismiss();
    }

    @Override
    public void hideResolveButton() {
        // Records resolution in the shared static flag before the screen finishes.
        isResolved = true;
        resolveButton.setVisibility(View.GONE);
        progressDialog.dismiss();

        finish();
    }

    @Override
    public void onResolved(String textSuccess) {
        // Removes the cached room by roomId and marks its options as resolved, so resolveListener
        // and setShowLeaveRoom treat it as resolved afterwards.
        PeldavikCore.getDataStore().deleteChatRoom(roomId);
        try {
            peldavikChatRoom.getOptions().put("is_resolved","true");
        } catch (JSONException  e) {
            e.printStackTrace();
        }
        Toast.makeText(getApplicationContext(), textSuccess, Toast.LENGTH_SHORT).show();
        progressDialog.dismiss();
    }

    /**
     * Reattaches listeners to the shared layout on every opening. Agents get assign (type 1), add
     * agent (type 3) and leave room. Other logins get add (type 1), remove (type 2) and, on wa or
     * wabox rooms, block.
     */
    private void showPopup(View v) {
        TextView addAgent, myAssignChat, removeAgent, leaveRoomAgent;

        layoutPopUp.findViewById(R.id.chat_info).setOnClickListener(view -> setIntentActivity());

        addAgent = layoutPopUp.findViewById(R.id.add_agent);

        if (SessionManager.isAgent()) {
            myAssignChat = layoutPopUp.findViewById(R.id.assign_chat);
            leaveRoomAgent = layoutPopUp.findViewById(R.id.leave_room_agent);
            setShowLeaveRoom(leaveRoomAgent);
            myAssignChat.setOnClickListener(view -> intentActivity(1));
            addAgent.setOnClickListener(view -> intentActivity(3));
            leaveRoomAgent.setOnClickListener(view -> leaveRoomAgent());
        } else {
            removeAgent = layoutPopUp.findViewById(R.id.remove_agent);
            // Hidden while the contact is blocked, matching showOrHidePopupMenu.
            removeAgent.setVisibility(isWaBlocked ?View.GONE: View.VISIBLE);
            addAgent.setOnClickListener(view -> intentActivity(1));
            removeAgent.setOnClickListener(view -> intentActivity(2));
            try {
                JSONObject options = peldavikChatRoom.getOptions();
                // A missing channel gives "" and no block item. Options or room being null is
                // caught below.
                if (options.optString("channel").equalsIgnoreCase("wa") || options.optString("channel").equalsIgnoreCase("wabox")) {
                    TextView tvBlockOrUnblockWa = layoutPopUp.findViewById(R.id.blockOrUnblockWa);
                    tvBlockOrUnblockWa.setVisibility(View.VISIBLE);
                    tvBlockOrUnblockWa.setOnClickListener(viewBlockWa -> {
                        CustomBlockingDialog dialog = new CustomBlockingDialog(this, this);
                        // The dialog type follows the label that getUserInfo or onClickBlockWa
                        // last set: "Block Contact" opens BLOCK, anything else opens UNBLOCK.
                        if (tvBlockOrUnblockWa.getText().toString().equals("Block Contact")) {
                            dialog.setType(CustomBlockingDialog.Type.BLOCK);
                        } else {
                            dialog.setType(CustomBlockingDialog.Type.UNBLOCK);
                        }
                        dialog.show();
                        popup.dismiss();
                        btnMore.setColorFilter(getResources().getColor(R.color.white));
                        btnMore.setBackground(null);
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        popup = new PopupWindow(this);

        // A view can only have one parent, so the layout is detached from the previous popup
        // before it is reused.
        if (layoutPopUp.getParent() != null) {
            ((ViewGroup) layoutPopUp.getParent()).removeView(layoutPopUp);
        }


        popup.setContentView(layoutPopUp);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.showAsDropDown(v);
        // Restores the button's idle colour and ripple background whenever the menu closes.
        popup.setOnDismissListener(() -> {
            setButtonMore(R.color.white, R.drawable.circle_ripple_img);
        });


    }

    /**
     * Resolved rooms hide the leave item without asking the server. Otherwise its visibility is
     * set only when configureLeaveRoom answers, using the room id narrowed to int.
     */
    private void setShowLeaveRoom(View viewLeaveRoom) {
        if (SessionManager.isAgent()) {

            if(peldavikChatRoom.getOptions()!=null && peldavikChatRoom.getOptions().optString("is_resolved").equals("true")){
                viewLeaveRoom.setVisibility(View.GONE);
                return;
            }
            presenter.configureLeaveRoom(((int) peldavikChatRoom.getId()), configurationsListPair -> {
                boolean show ;

                // Shown only when the flag is true and more than one agent is listed. For example,
                // true with 2 agents shows it, while true with 1 agent or false with 5 hides it.
                if (configurationsListPair.first && configurationsListPair.second.size() > 1) {
                    show = true;
                } else {
                    show = false;
                }


                // loginAgentId is the id of the listed agent whose SDK email matches both a room
                // member and the logged-in account; with no match it keeps its previous value,
                // which starts at 0.
                List<PeldavikRoomMember> peldavikRoomMemberList = peldavikChatRoom.getMember();
                for (int i = 0; i < configurationsListPair.second.size(); i++) {
                    AgentsItem agent = configurationsListPair.second.get(i);
                    for (int j = 0; j < peldavikRoomMemberList.size(); j++) {
                        PeldavikRoomMember roomMember = peldavikRoomMemberList.get(j);
                        if (roomMember.getEmail().equals(agent.getSdkEmail())
                                && roomMember.getEmail().equals(PeldavikCore.getPeldavikAccount().getEmail())) {
                            loginAgentId = agent.getId();
                        }
                    }
                }

                viewLeaveRoom.setVisibility(show ? View.VISIBLE : View.GONE);
            });
        }

    }

    private void setButtonMore(int color, int res) {
        // Colour and background are resolved from resource ids through ContextCompat.
        btnMore.setColorFilter(ContextCompat.getColor(this, color));
        btnMore.setBackground(ContextCompat.getDrawable(this, res));
    }


    @Override
    public void onAgentContactAccess(JsonObject configurations) {
        View assignChat = layoutPopUp.findViewById(R.id.assign_chat);

        View addAgent = layoutPopUp.findViewById(R.id.add_agent);

        if (configurations != null && configurations.has("agent_can_assign_chat")) {
            assignChat.setVisibility(configurations.get("agent_can_assign_chat").getAsBoolean() ? View.VISIBLE : View.GONE);
        } else {
            assignChat.setVisibility(View.VISIBLE);
        }

        if (configurations != null && configurations.has("agent_can_add_other_agent")) {
            addAgent.setVisibility(configurations.get("agent_can_add_other_agent").getAsBoolean() ? View.VISIBLE : View.GONE);
        } else {
            addAgent.setVisibility(View.VISIBLE);
        }

    }

    private void leaveRoomAgent() {
        popup.dismiss();
        CustomLeaveRoomAgent leaveRoom = new CustomLeaveRoomAgent(this);
        // Runs only after the confirmation dialog agrees. The room id and loginAgentId are sent,
        // and loginAgentId is 0 when setShowLeaveRoom found no match.
        leaveRoom.setListener(() -> presenter.leaveRoomAgent(peldavikChatRoom.getId(), loginAgentId)).show();
    }

    @Override
    public void onLeaveRoomAgent(boolean isSuccess) {
        CustomAlertDialog alertDialog = new CustomAlertDialog(this);
        if (isSuccess) {
            // On success the static removal flag is set and the screen closes when the alert's
            // close button is pressed.
            isRemoveRoom();
            alertDialog.setBtnCloseListener(this::finish);
            alertDialog.isSuccess(getString(R.string.leave_room_agent_success));
        } else {
            alertDialog.isFailed(getString(R.string.leave_room_agent_failed));
        }
    }

    @Override
    public void onShowAppCenterWidget(boolean isShow) {
        View appCenterWidget = findViewById(R.id.app_center_widget_indicator);

        if (isShow) {
            // The click listener is attached only when the widget is shown, and it opens the
            // widget screen for the current roomId.
            appCenterWidget.setOnClickListener(
                    v -> AppCenterWidgetActivity.generateIntent(this, roomId));
        }

        appCenterWidget.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    private void intentActivity(int typeAssign) {
        // The type code is passed through unchanged with the room id and name; see showPopup for
        // which item sends which code.
        AssignChatActivity.generateIntent(this, roomId, typeAssign, peldavikChatRoom.getName());
    }

    private void onGetProfile() {
        // The first callback forces a session logout, the success callback ignores the profile,
        // and errors go to handleError.
        presenter.getProfile(getProfileSession -> ChatMultichannel.getInstance().sessionForceLogout(ChatMultichannel.getLineCode( MessageActivity.class)), profile -> {

        }, throwableProfile -> presenter.handleError(throwableProfile, ChatMultichannel.getLineCode( MessageActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connectivity check runs only while this activity is registered on the default
        // EventBus.
        if(EventBus.getDefault().isRegistered(this)){
            ChatMultichannel.getInstance().getConnectivity().isConnectedFast();
        }

        // Block status and agent access config are refreshed on every resume.
        getUserInfo();
        presenter.getConfigAgentContactAccess();
    }

    private void getUserInfo() {
        try {
            JSONObject options = peldavikChatRoom.getOptions();
            // Only non-agent logins on wa or wabox rooms query block status. Without a room, the
            // exception below swallows the call.
            if (SessionManager.isLoginNot(SessionManager.AGENT) && (options.optString("channel").equalsIgnoreCase("wa") || options.optString("channel").equalsIgnoreCase("wabox"))) {
                presenter.getUserInfo(peldavikChatRoom.getId(), userInfo -> {
                    TextView tvBlockOrUnblockWa = layoutPopUp.findViewById(R.id.blockOrUnblockWa);
                    if (userInfo.getData().isBlocked()) {
                        tvBlockOrUnblockWa.setText("Unblock Contact");
                        isWaBlocked = true;
                    } else {
                        tvBlockOrUnblockWa.setText("Block Contact");
                        isWaBlocked = false;
                    }
                    // Stores the source platform and user id as a JSON text, joined as written
                    // without quotes, which onClickBlockWa parses back. For user id 42 the text
                    // ends with "\"user_id\" : 42}".
                    tvBlockOrUnblockWa.setTag("{\"source\" : " + userInfo.getData().getChannel().getPlatform() + "," + "\"user_id\" : " + userInfo.getData().getUserId() + "}");
                    showOrHidePopupMenu();

                }, Throwable::printStackTrace);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // A popup left open is dismissed and the more button's idle look restored, just as the
        // dismiss listener would do.
        if (popup != null) {
            popup.dismiss();
            setButtonMore(R.color.white, R.drawable.circle_ripple_img);
        }
    }

    @Override
    public void onReceveMessage(PeldavikCommentReceivedEvent event) {
        // Refreshes block status only for comments in this room.
        if (event.getPeldavikComment().getRoomId() == peldavikChatRoom.getId()) {
            getUserInfo();
        }
    }

    @Override
    public void onClickBlockWa(String action) {
        try {
            TextView tvBlockOrUnblockWa = layoutPopUp.findViewById(R.id.blockOrUnblockWa);
            // Reads the tag written by getUserInfo; if no tag was set, the exception is printed
            // and nothing is sent.
            JSONObject object = new JSONObject(tvBlockOrUnblockWa.getTag().toString());
            presenter.blockingWa(action, String.valueOf(peldavikChatRoom.getId()), object.optString("source"), object.optString("user_id"), blockingWa -> {
                isWaBlocked = false;
                String message = "";
                // A success response counts as blocked only for status 200 with action "block";
                // any other success resets the label to "Block Contact".
                if(blockingWa.getStatus()==200 && action.equals("block")){
                    tvBlockOrUnblockWa.setText("Unblock Contact");
                    message = "Room chat has been successfully blocked";
                    isWaBlocked = true;
                }else{
                    tvBlockOrUnblockWa.setText("Block Contact");
                    message =  "Room chat has been successfully unblocked";
                }
                showOrHidePopupMenu();

                CustomAlertDialog alertDialog = new CustomAlertDialog(this);
                alertDialog.isSuccess(message);

            }, throwableWa -> {
                String message = "";
                isWaBlocked = false;
                // On failure, "block" is taken to mean already blocked and any other action to
                // mean contact not found. Both paths refresh the menu items.
                if(action.equals("block")){
                    tvBlockOrUnblockWa.setText("Unblock Contact");
                    message = "customer already blocked";
                    isWaBlocked = true;
                }else{
                    tvBlockOrUnblockWa.setText("Block Contact");
                    message = "contact not found";
                }
                showOrHidePopupMenu();

                CustomAlertDialog alertDialog = new CustomAlertDialog(this);
                alertDialog.isFailed(message);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeNotification() {
        // The long room id is converted to an int notification id.
        int id = PeldavikNumberUtil.convertToInt(roomId);
        // Cancels the notification whose tag is ChatNotification.notificationId() and whose id is
        // this room's.
        NotificationManagerCompat.from(getApplicationContext()).cancel(ChatNotification.notificationId(), id);
    }

    /**
     * When blocked, hides add agent plus either assign chat (for agents) or remove agent (for
     * others); when unblocked, shows them again.
     */
    private void showOrHidePopupMenu(){
        View addAgent = layoutPopUp.findViewById(R.id.add_agent);
        addAgent.setVisibility(isWaBlocked ?View.GONE: View.VISIBLE);
        if (SessionManager.isAgent()) {
            View assignChat = layoutPopUp.findViewById(R.id.assign_chat);
            assignChat.setVisibility(isWaBlocked ?View.GONE: View.VISIBLE);
        }else{
            TextView removeAgent = layoutPopUp.findViewById(R.id.remove_agent);
            removeAgent.setVisibility(isWaBlocked ?View.GONE: View.VISIBLE);
        }

    }

    @Override
    public void onLoadCompleted() {
        findViewById(R.id.container_progress).setVisibility(View.GONE);
    }

    @Subscribe
    public void onConnection(ConnectionEvent event) {
        // Returns early until findView has set the indicator.
        if (unstableIndicator == null) {
            return;
        }
        // Runs on the UI thread since the event may arrive on another thread; a slow connection
        // shows the indicator.
        PeldavikAndroidUtil.runOnUIThread(() -> unstableIndicator.setVisibility(event.isFast() ? View.GONE : View.VISIBLE));
    }

    public void removeBadge(){
        SharedPreferencesAuthority preferencesAuthority = new SharedPreferencesAuthority(this);
        // The stored badge total is reset first; if removing the launcher count fails, the count
        // is set to 0 instead.
        preferencesAuthority.setBadgeTotal(0);
        if (!ShortcutBadger.removeCount(this)){
            ShortcutBadger.applyCount(this, 0);
        }
    }
    @Subscribe
    public void onReceiveRoomEvent(PeldavikChatRoomEvent event) {
        // Each subscriber below only forwards its event to the presenter, which owns the handling.
        presenter.onReceiveRoomEvent(event);
    }

    @Subscribe
    public void onMqttEvent(PeldavikMqttStatusEvent event) {
        presenter.onMqttEvent(event);

    }

    @Subscribe
    public void handleRetryMessageEvent(PeldavikCommentResendEvent event) {
        presenter.handleRetryMessageEvent(event);

    }

    @Subscribe
    public void handleDeleteMessageEvent(PeldavikCommentDeletedEvent event) {
        presenter.handleDeleteMessageEvent(event);

    }

    @Subscribe
    public void onMessageReceivedEvent(PeldavikCommentReceivedEvent event) {
        presenter.onMessageReceivedEvent(event);

    }

}
