/*
 * Shows one customer's chat room header and a paged list of that customer's conversations, split
 * by an ongoing/resolved tab. The room comes in as an intent extra and is handed to
 * ContactDetailPresenterImpl, and initView then reads its name and avatar from the presenter. The
 * presenter answers through onChannel, onCustomerRoom, onConversation, onStopLoadConverstion and
 * onError. currentTab ("unresolved" or "resolved") and isLoad are shared by the tab listener, the
 * endless-scroll listener and those callbacks. Tapping a conversation opens
 * ContactConversationActivity with the current tab and channel name.
 */
package com.peldavik.qismo.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.model.contact.conversation.ConversationDataParam;
import com.lordera.agent.data.model.contact.conversation.listbystatus.ContactConversation;
import com.lordera.agent.data.model.customerroom.CustomerRoom;
import com.lordera.agent.ui.view.EndlessRecyclerViewScrollListener;
import com.lordera.agent.util.content.image.ImageManager;
import com.lordera.agent.util.message.ChatConstant;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.imp.contact.ContactDetailPresenterImpl;
import com.peldavik.qismo.chat.ui.adapter.recyclerview.ConversationListAdapter;
import com.peldavik.qismo.chat.ui.base.BaseActivity;
import com.peldavik.sdk.chat.core.data.model.PeldavikChatRoom;

public class CustomerDetailActivity extends BaseActivity implements ContactDetailPresenterImpl.ContactDetailView, ConversationListAdapter.OnItemClickListener {
    private ContactDetailPresenterImpl presenter;
    private LinearLayoutManager layoutManager;
    private ConversationListAdapter adapter;
    private RecyclerView rv;
    private TabLayout tlConverastionType;
    private TextView tvGroupName;
    private TextView tvGroupType;
    private ImageView ivGroupAvatar;
    private String currentTab       = "";
    private String channelName      = "";
    private ImageView ivPlatform;
    private FrameLayout containerConversation;
    private TextView tvEempty;

    /**
     * The room is sent as a parcelable under ChatConstant.DATA, the key getDataIntent reads back.
     */
    public static void generateIntent(Context context, PeldavikChatRoom chatRoom) {
        context.startActivity(new Intent(context, CustomerDetailActivity.class)
                .putExtra(ChatConstant.DATA, chatRoom));
    }

    @Override
    public int getLayout() {
        return R.layout.activity_customer_detail;
    }

    @Override
    public void initComponent(Bundle savedInstanceState) {
        presenter = new ContactDetailPresenterImpl(ChatMultichannel.getInstance().getChatRoomRepository(),
                ChatMultichannel.getInstance().getUserRepository(), ChatMultichannel.getInstance().getMultichannelRepository());

        // The list starts on "unresolved", the status the tab listener assigns to the "ongoing"
        // tab.
        currentTab = "unresolved";
        adapter = new ConversationListAdapter(this);
        layoutManager = new LinearLayoutManager(this);

        getDataIntent();

    }

    private void getDataIntent() {
        Intent intent = getIntent();
        // Without an intent the presenter's room is never set, yet initView reads it without a
        // check.
        if(intent != null)
            presenter.setChatRoom(intent.getParcelableExtra(ChatConstant.DATA));
    }

    @Override
    public void findView() {
        rv = findViewById(R.id.rvConversation);
        tlConverastionType  = findViewById(R.id.tlConverastionType);
        tvGroupName         = findViewById(R.id.group_name);
        tvGroupType         = findViewById(R.id.group_type);
        ivGroupAvatar       = findViewById(R.id.group_avatar);
        ivPlatform          = findViewById(R.id.ivPlatform);
        tvEempty            = findViewById(R.id.tvEempty);
        containerConversation = findViewById(R.id.containerConversation);
    }

    @Override
    public void initView() {
        presenter.onAttach(this);

        // Removing the item animator makes setData and clear swap rows without animated
        // transitions.
        rv.setItemAnimator(null);
        adapter.setItemListener(this);
        rv.setAdapter(adapter);
        rv.setLayoutManager(layoutManager);

        tvGroupName.setText(presenter.getChatRoom().getName());
        ImageManager.renderLargeAvatar(presenter.getChatRoom().getAvatarUrl(), ivGroupAvatar);
    }

    @Override
    public void listener() {
        // The customer room may not have arrived from the presenter yet, so the contact id falls
        // back to 0 and a null room is passed on.
        findViewById(R.id.btnCutomerInformation).setOnClickListener(view -> {
            CustomerRoom customerRoom = presenter.getCustomerRoom();
            CustomerInformationActivity.generateIntent(
                    this,
                    customerRoom,
                    customerRoom != null ? customerRoom.getContactId() : 0
            );
        });

        tlConverastionType.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                final CharSequence tabType = tab.getText();
                if(tabType == null) return;
                // the "ongoing" tab lists unresolved conversations, any other tab the resolved ones
                if(tabType.toString().toLowerCase().equals("ongoing")){
                    currentTab = "unresolved";
                }else{
                    currentTab = "resolved";
                }

                // The list is reloaded only when presenter.validateStatus(currentTab) returns
                // false. isLoad is reset so paging works again after the previous tab reached its
                // last page, and clearing the adapter makes onConversation treat the next result
                // as a refresh.
                if(!presenter.validateStatus(currentTab)) {
                    isLoad = true;
                    adapter.clear();
                    presenter.getContactConversation(currentTab);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        rv.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                // While more pages may exist, the next page is requested 500 ms later. Once
                // onStopLoadConverstion has cleared isLoad, the loading row is removed instead.
                if(isLoad){
                    rv.postDelayed(() -> presenter.requestNextConversation(), 500);
                }else{
                    adapter.removeLoading();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The request runs on every resume, so coming back from a conversation refreshes the data.
        presenter.requsetConversationWithUserInfo();
    }

    @Override
    protected void onDestroy() {
        presenter.onDetach();
        super.onDestroy();
    }

    @Override
    public void onChannel(String channel) {
        channelName = channel;
        adapter.setChannelName(channelName);
        tvGroupType.setText(channel);
    }

    @Override
    public void onCustomerRoom(CustomerRoom customerRoom) {
        String roomBadge = customerRoom.getRoomBadge();
        adapter.setRoomBadge(roomBadge);

        // The badge image is used only for a non-empty string starting with "http" that does not
        // contain "svg" in any letter case. For example, a badge ending in ".SVG" falls back to
        // the icon for the room's "channel" option.
        if(roomBadge != null && !roomBadge.isEmpty() && roomBadge.startsWith("http") && !roomBadge.toLowerCase().contains("svg")) {
            ImageManager.renderRoomBadge(
                    roomBadge,
                    ivPlatform
            );
        } else {
            ImageManager.setImagePlatform(
                    presenter.getChatRoom().getOptions().optString("channel"),
                    ivPlatform
            );
        }
    }

    /**
     * Stays true until the presenter reports the last page, and a tab switch sets it back to true.
     */
    private boolean isLoad = true;
    @Override
    public void onConversation(ContactConversation data) {
        // An empty adapter marks a first load or a reload after a tab switch cleared the rows.
        boolean refresh = adapter.getItemCount() == 0;

        if(!presenter.validateStatus(currentTab) || refresh) {

            if(refresh) {
                // The empty text is updated only on a refresh: it is shown when zero rooms came
                // back and hidden otherwise.
                tvEempty.setVisibility(data.getData().getCustomerRooms().size() > 0 ? View.GONE : View.VISIBLE);
            }

            // A first page is applied at once and scrolled to the top. Later pages are applied
            // after 1000 ms.
            rv.postDelayed(() -> {
                adapter.setData(data.getData().getCustomerRooms());

                if(refresh) {
                    conversationScrollTo(0);
                }
            }, refresh ? 0 : 1000);
        }
    }

    private void conversationScrollTo(int position) {
        // Stopping any fling first keeps it from overriding the scroll that follows 100 ms later.
        rv.stopScroll();
        rv.postDelayed(() -> layoutManager.scrollToPosition(position), 100);
    }

    @Override
    public void onStopLoadConverstion() {
        isLoad = false;
        adapter.removeLoading();
    }

    @Override
    public void onError(Throwable throwable) {
        if(throwable.getLocalizedMessage() != null) Toast.makeText(this, throwable.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(int contactId, int roomId) {
        // Bundles the tapped ids with the presenter's customer room user, source and badge, the
        // channel name last received in onChannel, and the current tab.
        ContactConversationActivity.generateIntent(
                this,
                new ConversationDataParam(
                        contactId,
                        roomId,
                        presenter.getCustomerRoom().getUserId(),
                        presenter.getCustomerRoom().getSource(),
                        presenter.getCustomerRoom().getRoomBadge(),
                        channelName,
                        currentTab));
    }
}
