/*
 * Shows a location message as a map thumbnail with a name and an address, and opens the location's
 * map url when tapped. bind sets the texts, reinstalls the tap handler for the current comment,
 * and then reloads the thumbnail. renderImage cancels any earlier Glide request on the view and
 * shows a placeholder before loading. The tap handler goes to openMap only outside selection mode.
 */
package com.lordera.agent.ui.adapter.viewholder.message;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.lordera.agent.R;
import com.lordera.agent.ui.adapter.ChatMessageAdapter;
import com.lordera.agent.ui.common.OnItemClickListener;
import com.lordera.agent.ui.common.OnItemLongClickListener;
import com.lordera.agent.util.MultichannelContextUtils;
import com.lordera.agent.util.content.image.ImageManager;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.data.model.PeldavikLocation;

import java.util.List;

public class LocationMessageViewHolder extends ChatMessageAdapter.MessageViewHolder {
    private final ImageView mapImageView;
    private final AppCompatTextView tvLocationName;
    private final AppCompatTextView tvLocationAddress;

    public LocationMessageViewHolder(View itemView, String account, OnItemClickListener itemClickListener, OnItemLongClickListener itemLongClickListener, List<PeldavikComment> selectedComments) {
        super(itemView, account, itemClickListener, itemLongClickListener, selectedComments);
        mapImageView = itemView.findViewById(R.id.iv_map_image);
        tvLocationName = itemView.findViewById(R.id.tv_location_name);
        tvLocationAddress = itemView.findViewById(R.id.tv_location_address);
    }

    @Override
    public void bind(PeldavikComment peldavikComment) {
        futureSetText(peldavikComment.getLocation().getName(), tvLocationName);
        futureSetText(peldavikComment.getLocation().getAddress(), tvLocationAddress);

        // The handler is rebuilt on every bind so its lambda captures this comment and not one
        // bound earlier to the same view.
        listener(peldavikComment);
        renderImage(peldavikComment);
    }

    private void renderImage(PeldavikComment peldavikComment) {
        String mapUrl = peldavikComment.getLocation().getThumbnailUrl();
        // Every Glide call is guarded by this check, so no request is made for a context that
        // isValid rejects.
        if (MultichannelContextUtils.isValid(itemView.getContext())) {
            // Cancels the request left by the previous comment so a late result cannot land in
            // this view.
            Glide.with(itemView.getContext()).clear(mapImageView);
        }
        // The placeholder stays visible when the thumbnail url is null or empty.
        mapImageView.setImageResource(R.drawable.ic_peldavik_placehalder_map);
        if (mapUrl != null && !mapUrl.isEmpty()) {
            if (MultichannelContextUtils.isValid(itemView.getContext())) {
                // The signature ties the cache entry to the comment id, and the request is sized
                // to the view's current width and height.
                ImageManager.load(itemView.getContext(), mapUrl)
                        .signature(new ObjectKey(peldavikComment.getId()))
                        .override(mapImageView.getWidth(), mapImageView.getHeight()) //size iv
                        .centerCrop()
                        .dontAnimate()
                        .error(R.drawable.ic_peldavik_placehalder_map)
                        .placeholder(R.drawable.ic_peldavik_placehalder_map)
                        .into(mapImageView);
            }
        }
    }

    private void listener(PeldavikComment peldavikComment){
        mapImageView.setOnClickListener(v -> {
            if(isSlectedMessages()){
                onItemClicked(v);
                return;
            }
            openMap(peldavikComment.getLocation());
        });

        mapImageView.setOnLongClickListener(this);
    }

    /**
     * Sends an ACTION_VIEW intent for the map url. If no app can handle it the tap does nothing.
     */
    private void openMap(PeldavikLocation location) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(location.getMapUrl()));
        try {
            itemView.getContext().startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // No app can open the map URL.
        }
    }

}
