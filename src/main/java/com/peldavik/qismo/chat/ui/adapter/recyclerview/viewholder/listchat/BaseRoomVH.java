package com.peldavik.qismo.chat.ui.adapter.recyclerview.viewholder.listchat;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.lordera.agent.ui.adapter.viewholder.room.BaseChatRoomVH;
import com.lordera.agent.ui.common.OnItemClickListener;
import com.lordera.agent.util.SessionManager;
import com.lordera.agent.util.content.image.ImageManager;
import com.lordera.agent.util.text.TextUtils;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.util.listutil.ListDataUtil;

public abstract class BaseRoomVH<T> extends BaseChatRoomVH<T> implements View.OnClickListener {
    private final OnItemClickListener<T> onItemClickListener;

    private final TextView tvRoomName;
    private final TextView tvLastMessage;
    private final ImageView imgAvatar;
    private final ImageView imgPlatformType;
    private final ImageView waStatus;
    private final ImageView ivIndicatorNewMessage;
    private final TextView tvRoomTime;
    private final ImageView imgResolved;
    private final TextView tvRoomStatus;
    private boolean isBotActive = true;

    protected BaseRoomVH(View itemView, OnItemClickListener<T> listener) {
        super(itemView);
        this.onItemClickListener = listener;

        tvRoomName = itemView.findViewById(R.id.tvRoomName);
        tvLastMessage = itemView.findViewById(R.id.tvLastMessage);
        imgAvatar = itemView.findViewById(R.id.imgAvatar);
        imgPlatformType = itemView.findViewById(R.id.imgPlatformType);
        waStatus = itemView.findViewById(R.id.waStatus);
        ivIndicatorNewMessage = itemView.findViewById(R.id.iv_indicator_new_message);
        tvRoomTime = itemView.findViewById(R.id.tvRoomTime);
        imgResolved = itemView.findViewById(R.id.imgResolved);
        tvRoomStatus = itemView.findViewById(R.id.tvRoomStatus);

        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (onItemClickListener != null && getAbsoluteAdapterPosition() > -1) {
            onItemClickListener.onItemClick(v, dataItem);
        } else {
            printError("Something's wrong, refresh your chat room list");
        }
    }

    @Override
    public void onHandleByBot(boolean isHandledByBot) {
        if (isBotActive && isHandledByBot) {
            tvRoomName.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_robot), null);
        } else {
            tvRoomName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    protected void printError(String message) {
        Toast.makeText(itemView.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void onNewMessage(boolean hasUnreadComment) {
        if (hasUnreadComment) {
            ivIndicatorNewMessage.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_red_circle));
            ivIndicatorNewMessage.setVisibility(View.VISIBLE);
            Typeface semiBoldTypeFace = ResourcesCompat.getFont(itemView.getContext(), R.font.inter_semi_bold);
            tvRoomName.setTypeface(semiBoldTypeFace);
            tvLastMessage.setTypeface(semiBoldTypeFace);
            tvRoomTime.setTypeface(semiBoldTypeFace);
            tvRoomName.setTextColor(ContextCompat.getColorStateList(itemView.getContext(), R.color.list_title_new_message));
            tvRoomTime.setTextColor(ContextCompat.getColorStateList(itemView.getContext(), R.color.list_date_new_message));
        } else {
            ivIndicatorNewMessage.setImageDrawable(null);
            ivIndicatorNewMessage.setVisibility(View.GONE);
            Typeface regularTypeFace = ResourcesCompat.getFont(itemView.getContext(), R.font.inter_regular);
            tvRoomName.setTypeface(regularTypeFace);
            tvLastMessage.setTypeface(regularTypeFace);
            tvRoomTime.setTypeface(regularTypeFace);
            tvRoomName.setTextColor(ContextCompat.getColorStateList(itemView.getContext(), R.color.list_title_message));
            tvRoomTime.setTextColor(ContextCompat.getColorStateList(itemView.getContext(), R.color.list_date_message));
        }
    }

    public void onAvatar(String avatarUrl) {
        if (avatarUrl == null || avatarUrl.isEmpty()) {
            imgAvatar.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_avatar));
        } else {
            ImageManager.renderAvatar(avatarUrl, imgAvatar, true);
        }
    }

    public void onBadge(String badge, String platformType) {
        if (badge == null) {
            ListDataUtil.setPlatformType(platformType, imgPlatformType);
        } else {
            ImageManager.renderRoomBadge(badge, imgPlatformType);
        }
    }

    public void onRoomResolved(boolean isResolved) {
        if (isResolved) {
            imgResolved.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_resolve));
            imgResolved.setVisibility(View.VISIBLE);
        } else {
            imgResolved.setImageDrawable(null);
            imgResolved.setVisibility(View.GONE);
        }
    }

    public void onBot(boolean isBotActive) {
        this.isBotActive = isBotActive;
    }

    public void onRoomStatus(boolean isWaiting) {
        if (SessionManager.isLoginNot(SessionManager.AGENT)) {
            if (isWaiting) {
                tvRoomStatus.setTextColor(ContextCompat.getColorStateList(itemView.getContext(), R.color.red));
                tvRoomStatus.setText(itemView.getContext().getString(R.string.unserved));
            } else {
                tvRoomStatus.setTextColor(ContextCompat.getColorStateList(itemView.getContext(), R.color.colorPrimary));
                tvRoomStatus.setText(itemView.getContext().getString(R.string.served));
            }
            tvRoomStatus.setVisibility(View.VISIBLE);
        } else {
            tvRoomStatus.setVisibility(View.INVISIBLE);
        }
    }

    public void onLastMessage(boolean isNotCustomer, String roomName, String lastMessage, String timestampt) {
        if (isNotCustomer) {
            tvLastMessage.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_list_reply), null, null, null);
        } else {
            tvLastMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        tvLastMessage.setText(lastMessage);
        tvRoomName.setText(TextUtils.capitalize(roomName, TextUtils.Config.CAPITALIZE_FIRST));
        tvRoomTime.setText(timestampt);
    }

    // waRoomTime: 1 = expiring, 2 = expired, 3 = WA group
    public void onWaRoomStatus(boolean isWaChannel, int waRoomTime) {
        if (isWaChannel) {
            switch (waRoomTime) {
                case 1:
                    waStatus.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_expiring));
                    waStatus.setVisibility(View.VISIBLE);

                    break;
                case 2:
                    waStatus.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_expired));
                    waStatus.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    waStatus.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_wa_group));
                    waStatus.setVisibility(View.VISIBLE);

                    break;
                default:
                    waStatus.setImageDrawable(null);
                    waStatus.setVisibility(View.GONE);
                    break;
            }
        } else {
            waStatus.setImageDrawable(null);
            waStatus.setVisibility(View.GONE);
        }
    }
}
