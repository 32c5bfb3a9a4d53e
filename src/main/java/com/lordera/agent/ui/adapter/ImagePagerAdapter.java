/*
 * Pages through images chosen for sending, one zoomable view per page. instantiateItem builds each
 * page's view from the image's file path, and that view is also the page key, matched by identity
 * in isViewFromObject and removed in destroyItem. A trailing entry whose path is "add image" is
 * not paged, and tapping a page reports its index to the ImagePagerListener.
 */
package com.lordera.agent.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lordera.agent.R;
import com.lordera.agent.data.model.image.ImageToSend;
import com.lordera.agent.ui.view.PeldavikZoomableImageView;
import com.lordera.agent.util.content.MultichannelFileUtils;
import com.lordera.agent.util.content.image.ImageManager;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

    /**
     * Used only when the image is not loaded directly. It keeps the source data in the disk cache,
     * decodes as ARGB_8888, downsamples with AT_LEAST so the result is no smaller than the target,
     * and shows a placeholder until loaded.
     */
    private final BaseRequestOptions requstOption;
    private final List<ImageToSend> dataList;
    private final Context context;
    private final ImagePagerListener view;
    /**
     * Width in pixels of every page view; the height matches the container.
     */
    private final int imageWidth;
    private final int sourceRequestCode;

    public ImagePagerAdapter(Context context, ImagePagerListener view, List<ImageToSend> itemList, int sourceRequestCode, int imageWidthSize) {
        this.context = context;
        this.view = view;
        this.sourceRequestCode = sourceRequestCode;
        this.imageWidth = imageWidthSize;
        this.dataList = itemList;

        requstOption = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .downsample(DownsampleStrategy.AT_LEAST)
                .placeholder(R.drawable.bg_image_before_download);
    }

    @Override
    public int getCount() {
        // The list must not be empty, since its last element is read; e.g. three entries ending in
        // "add image" give two pages.
        if (dataList.get(dataList.size()-1).getPath().equals("add image")) {
            return dataList.size()-1;
        } else {
            return dataList.size();
        }
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        final ImageToSend imageToSend = dataList.get(position);
        View imageContainer = creteContent(imageToSend);

        // The captured position is the dataList index, reported unchanged on tap.
        imageContainer.setOnClickListener(v -> view.onItemClick(position));

        container.addView(imageContainer, 0);

        return imageContainer;
    }

    private View creteContent(ImageToSend imageToSend) {
        Uri uri = Uri.parse("file://" + imageToSend.getPath());

        PeldavikZoomableImageView imageView = new PeldavikZoomableImageView(context);
        imageView.setId(imageToSend.getId());
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(imageWidth, ViewGroup.LayoutParams.MATCH_PARENT));

        // With sourceRequestCode 3 the image is set directly, without the request options. Any other
        // value loads through ImageManager.
        if (sourceRequestCode == MultichannelFileUtils.TAKE_PICTURE_REQUEST) {
            imageView.setImageURI(uri);

            return imageView;
        }

        ImageManager.load(context, "file://" + imageToSend.getPath())
                .apply(requstOption)
                .into(imageView);

        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the same view that instantiateItem returned for this page.
        container.removeView(((ImageView) object));

    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Page views are their own keys, so identity decides the match.
        return (view == object);
    }

    public interface ImagePagerListener {
        void onItemClick(int position);
    }
}
