/*
 * Hands out builders that stay typed as GlideRequest. The core override is as(): the parent's
 * asBitmap, asGif, asDrawable, asFile, load, downloadOnly and download methods all build their
 * request through as(). Once as() returns a GlideRequest, the casts in the other overrides are
 * sound. Default options given through setDefaultRequestOptions pass through setRequestOptions,
 * which converts them before the parent stores them.
 */
package com.lordera.agent.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * A {@link RequestManager} that hands out {@link GlideRequest} builders and stores its default
 * options as {@link GlideOptions}.
 */
public class GlideRequests extends RequestManager {
    /**
     * Registers with lifecycle so the manager's requests pause, resume and clear with it; treeNode
     * lets Glide find child managers.
     */
    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Every typed request from this manager starts here, using the glide and context fields
     * inherited from RequestManager.
     */
    @NonNull
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> arg) {
        return new GlideRequest<>(glide, this, arg, context);
    }

    /**
     * Merges arg into the current defaults, while setDefaultRequestOptions replaces them; both
     * stay synchronized like the parent methods.
     */
    @NonNull
    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions arg) {
        return (GlideRequests) super.applyDefaultRequestOptions(arg);
    }

    @Override
    public synchronized GlideRequests setDefaultRequestOptions(RequestOptions arg) {
        return (GlideRequests) super.setDefaultRequestOptions(arg);
    }

    /**
     * The listener is added to the defaults given to requests from this manager.
     */
    @Override
    public GlideRequests addDefaultRequestListener(RequestListener<Object> arg) {
        return (GlideRequests) super.addDefaultRequestListener(arg);
    }

    @Override
    public GlideRequest<Bitmap> asBitmap() {
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    @Override
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    /**
     * Each load form goes through asDrawable, so the result is a Drawable request carrying the
     * model.
     */
    @Override
    public GlideRequest<Drawable> load(Bitmap arg) {
        return (GlideRequest<Drawable>) super.load(arg);
    }

    @Override
    public GlideRequest<Drawable> load(Drawable arg) {
        return (GlideRequest<Drawable>) super.load(arg);
    }

    @Override
    public GlideRequest<Drawable> load(String arg) {
        return (GlideRequest<Drawable>) super.load(arg);
    }

    @Override
    public GlideRequest<Drawable> load(Uri arg) {
        return (GlideRequest<Drawable>) super.load(arg);
    }

    @Override
    public GlideRequest<Drawable> load(File arg) {
        return (GlideRequest<Drawable>) super.load(arg);
    }

    @Override
    public GlideRequest<Drawable> load(@RawRes @DrawableRes Integer arg) {
        return (GlideRequest<Drawable>) super.load(arg);
    }

    @Override
    @Deprecated
    public GlideRequest<Drawable> load(URL arg) {
        return (GlideRequest<Drawable>) super.load(arg);
    }

    @Override
    public GlideRequest<Drawable> load(byte[] arg) {
        return (GlideRequest<Drawable>) super.load(arg);
    }

    @Override
    public GlideRequest<Drawable> load(@Nullable Object arg) {
        return (GlideRequest<Drawable>) super.load(arg);
    }

    /**
     * File results built with download-only options, so the source is fetched into the disk cache
     * and not decoded.
     */
    @Override
    public GlideRequest<File> downloadOnly() {
        return (GlideRequest<File>) super.downloadOnly();
    }

    @Override
    public GlideRequest<File> download(@Nullable Object arg) {
        return (GlideRequest<File>) super.download(arg);
    }

    /**
     * File request that also skips the memory cache.
     */
    @NonNull
    @Override
    public GlideRequest<File> asFile() {
        return (GlideRequest<File>) super.asFile();
    }

    /**
     * A plain RequestOptions is converted by applying it to a new GlideOptions, so defaults stored
     * through this path always end up as GlideOptions.
     */
    @Override
    protected void setRequestOptions(@NonNull RequestOptions arg) {
        if (arg instanceof GlideOptions) {
            super.setRequestOptions(arg);
        } else {
            super.setRequestOptions(new GlideOptions().apply(arg));
        }
    }
}
