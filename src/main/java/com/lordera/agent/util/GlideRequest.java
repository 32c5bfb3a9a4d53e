/*
 * Each override hands the call to Glide's RequestBuilder and casts the result back to
 * GlideRequest. The parent either changes and returns this builder or, when auto-clone is on,
 * returns a clone. Both keep the runtime class, and that is what makes every cast hold.
 * GlideRequests creates new builders through the four-argument constructor. Download-only builders
 * are derived from an existing one through the copying constructor. No state is added beyond what
 * RequestBuilder already holds.
 */
package com.lordera.agent.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * A {@link RequestBuilder} whose chained calls all return {@link GlideRequest}.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Builds a request for transcodeClass that starts from the state of other;
     * getDownloadOnlyRequest uses it to turn this builder into a File-producing one.
     */
    GlideRequest(@NonNull Class<TranscodeType> transcodeClass, @NonNull RequestBuilder<?> other) {
        super(transcodeClass, other);
    }


    /**
     * Starts a fresh builder tied to a Glide instance and a RequestManager; GlideRequests.as calls
     * this, so every builder it hands out begins here.
     */
    GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
                 @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Glide calls this when a request must only fetch the source file, and the override keeps that
     * path typed as GlideRequest. DOWNLOAD_ONLY_OPTIONS, inherited from RequestBuilder, is applied
     * after the copy, so its settings win over conflicting ones already chosen.
     */
    @NonNull
    @Override
    protected GlideRequest<File> getDownloadOnlyRequest() {
        return new GlideRequest<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
    }

    /**
     * Scales the target size by arg; Glide rejects values outside 0 to 1 with
     * IllegalArgumentException.
     */
    @NonNull
    @Override
    public GlideRequest<TranscodeType> sizeMultiplier(float arg) {
        return (GlideRequest<TranscodeType>) super.sizeMultiplier(arg);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean arg) {
        return (GlideRequest<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(arg);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> useAnimationPool(boolean arg) {
        return (GlideRequest<TranscodeType>) super.useAnimationPool(arg);
    }

    /**
     * When true, a resource missing from the caches makes the load fail instead of fetching the
     * source.
     */
    @NonNull
    @Override
    public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean arg) {
        return (GlideRequest<TranscodeType>) super.onlyRetrieveFromCache(arg);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy arg) {
        return (GlideRequest<TranscodeType>) super.diskCacheStrategy(arg);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> priority(@NonNull Priority arg) {
        return (GlideRequest<TranscodeType>) super.priority(arg);
    }

    /**
     * Placeholder shows while loading, fallback when the model is null, and error when loading
     * fails. Each has a Drawable form and a resource-id form, and setting one form clears the
     * other.
     */
    @NonNull
    @Override
    public GlideRequest<TranscodeType> placeholder(@Nullable Drawable arg) {
        return (GlideRequest<TranscodeType>) super.placeholder(arg);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> placeholder(@DrawableRes int arg) {
        return (GlideRequest<TranscodeType>) super.placeholder(arg);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> fallback(@Nullable Drawable arg) {
        return (GlideRequest<TranscodeType>) super.fallback(arg);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> fallback(@DrawableRes int arg) {
        return (GlideRequest<TranscodeType>) super.fallback(arg);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> error(@Nullable Drawable arg) {
        return (GlideRequest<TranscodeType>) super.error(arg);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> error(@DrawableRes int arg) {
        return (GlideRequest<TranscodeType>) super.error(arg);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> theme(@Nullable Resources.Theme arg) {
        return (GlideRequest<TranscodeType>) super.theme(arg);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> skipMemoryCache(boolean arg) {
        return (GlideRequest<TranscodeType>) super.skipMemoryCache(arg);
    }

    /**
     * Fixed decode size in pixels that replaces the size taken from the target view.
     */
    @NonNull
    @Override
    public GlideRequest<TranscodeType> override(int arg1, int arg2) {
        return (GlideRequest<TranscodeType>) super.override(arg1, arg2);
    }

    /**
     * Uses arg for both sides, so override(200) equals override(200, 200).
     */
    @NonNull
    @Override
    public GlideRequest<TranscodeType> override(int arg) {
        return (GlideRequest<TranscodeType>) super.override(arg);
    }

    /**
     * Mixed into the cache key, so changing it makes the same model load fresh instead of hitting
     * old cache entries.
     */
    @NonNull
    @Override
    public GlideRequest<TranscodeType> signature(@NonNull Key arg) {
        return (GlideRequest<TranscodeType>) super.signature(arg);
    }

    @NonNull
    @Override
    public <Y> GlideRequest<TranscodeType> set(@NonNull Option<Y> arg1, @NonNull Y arg2) {
        return (GlideRequest<TranscodeType>) super.set(arg1, arg2);
    }

    /**
     * Sets the resource class to decode, which the cache key also uses.
     */
    @NonNull
    @Override
    public GlideRequest<TranscodeType> decode(@NonNull Class<?> arg) {
        return (GlideRequest<TranscodeType>) super.decode(arg);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> encodeFormat(@NonNull Bitmap.CompressFormat arg) {
        return (GlideRequest<TranscodeType>) super.encodeFormat(arg);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> encodeQuality(int arg) {
        return (GlideRequest<TranscodeType>) super.encodeQuality(arg);
    }

    /**
     * Time, in microseconds, of the video frame to decode.
     */
    @NonNull
    @Override
    public GlideRequest<TranscodeType> frame(long arg) {
        return (GlideRequest<TranscodeType>) super.frame(arg);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> format(@NonNull DecodeFormat arg) {
        return (GlideRequest<TranscodeType>) super.format(arg);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> disallowHardwareConfig() {
        return (GlideRequest<TranscodeType>) super.disallowHardwareConfig();
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> downsample(@NonNull DownsampleStrategy arg) {
        return (GlideRequest<TranscodeType>) super.downsample(arg);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> timeout(int arg) {
        return (GlideRequest<TranscodeType>) super.timeout(arg);
    }

    /**
     * The optional forms apply the transformation only to resource types it supports and skip the
     * others. The plain forms make it required, so a resource it can't handle fails the load.
     */
    @NonNull
    @Override
    public GlideRequest<TranscodeType> optionalCenterCrop() {
        return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> centerCrop() {
        return (GlideRequest<TranscodeType>) super.centerCrop();
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> optionalFitCenter() {
        return (GlideRequest<TranscodeType>) super.optionalFitCenter();
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> fitCenter() {
        return (GlideRequest<TranscodeType>) super.fitCenter();
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> optionalCenterInside() {
        return (GlideRequest<TranscodeType>) super.optionalCenterInside();
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> centerInside() {
        return (GlideRequest<TranscodeType>) super.centerInside();
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> optionalCircleCrop() {
        return (GlideRequest<TranscodeType>) super.optionalCircleCrop();
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> circleCrop() {
        return (GlideRequest<TranscodeType>) super.circleCrop();
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap> arg) {
        return (GlideRequest<TranscodeType>) super.transform(arg);
    }

    /**
     * Transformations run in the order given; several are combined into one MultiTransformation,
     * and an empty array changes nothing.
     */
    @NonNull
    @Override
    public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap>... args) {
        return (GlideRequest<TranscodeType>) super.transform(args);
    }

    @NonNull
    @Override
    @Deprecated
    public GlideRequest<TranscodeType> transforms(@NonNull Transformation<Bitmap>... args) {
        return (GlideRequest<TranscodeType>) super.transforms(args);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> optionalTransform(@NonNull Transformation<Bitmap> arg) {
        return (GlideRequest<TranscodeType>) super.optionalTransform(arg);
    }

    /**
     * Registers a transformation for a single resource class, for example Bitmap, without touching
     * transformations set for other classes.
     */
    @NonNull
    @Override
    public <Y> GlideRequest<TranscodeType> optionalTransform(@NonNull Class<Y> arg1, @NonNull Transformation<Y> arg2) {
        return (GlideRequest<TranscodeType>) super.optionalTransform(arg1, arg2);
    }

    @NonNull
    @Override
    public <Y> GlideRequest<TranscodeType> transform(@NonNull Class<Y> arg1, @NonNull Transformation<Y> arg2) {
        return (GlideRequest<TranscodeType>) super.transform(arg1, arg2);
    }

    /**
     * Clears transformations and also stops into(ImageView) from adding one based on the view's
     * scale type.
     */
    @NonNull
    @Override
    public GlideRequest<TranscodeType> dontTransform() {
        return (GlideRequest<TranscodeType>) super.dontTransform();
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> dontAnimate() {
        return (GlideRequest<TranscodeType>) super.dontAnimate();
    }

    /**
     * Freezes the options, so a later option call throws IllegalStateException unless auto-clone
     * is on.
     */
    @NonNull
    @Override
    public GlideRequest<TranscodeType> lock() {
        return (GlideRequest<TranscodeType>) super.lock();
    }

    /**
     * Locks the builder and sends each later option call to a clone, which lets a shared base
     * builder be reused without being changed.
     */
    @NonNull
    @Override
    public GlideRequest<TranscodeType> autoClone() {
        return (GlideRequest<TranscodeType>) super.autoClone();
    }

    /**
     * Merges the options set in arg over this builder's; options that arg leaves unset keep their
     * current values.
     */
    @NonNull
    @Override
    public GlideRequest<TranscodeType> apply(@NonNull BaseRequestOptions<?> arg) {
        return (GlideRequest<TranscodeType>) super.apply(arg);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> transition(@NonNull TransitionOptions<?, ? super TranscodeType> arg) {
        return (GlideRequest<TranscodeType>) super.transition(arg);
    }

    /**
     * listener drops any listeners already added and keeps only arg (null clears them), while
     * addListener appends arg to the existing ones.
     */
    @NonNull
    @Override
    public GlideRequest<TranscodeType> listener(@Nullable RequestListener<TranscodeType> arg) {
        return (GlideRequest<TranscodeType>) super.listener(arg);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> addListener(@Nullable RequestListener<TranscodeType> arg) {
        return (GlideRequest<TranscodeType>) super.addListener(arg);
    }

    /**
     * This form takes a whole request to run when the main one fails, unlike the Drawable and
     * resource-id error placeholders.
     */
    @NonNull
    @Override
    public GlideRequest<TranscodeType> error(@Nullable RequestBuilder<TranscodeType> arg) {
        return (GlideRequest<TranscodeType>) super.error(arg);
    }

    /**
     * Takes a model that is loaded in place of the main request when it fails.
     */
    @NonNull
    @Override
    public GlideRequest<TranscodeType> error(@Nullable Object arg) {
        return (GlideRequest<TranscodeType>) super.error(arg);
    }

    /**
     * A thumbnail request runs alongside the main one and is shown until the main one finishes;
     * the varargs and list forms chain several.
     */
    @NonNull
    @Override
    public GlideRequest<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType> arg) {
        return (GlideRequest<TranscodeType>) super.thumbnail(arg);
    }

    @SafeVarargs
    @NonNull
    @Override
    public final GlideRequest<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType>... args) {
        return (GlideRequest<TranscodeType>) super.thumbnail(args);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> thumbnail(@Nullable List<RequestBuilder<TranscodeType>> arg) {
        return (GlideRequest<TranscodeType>) super.thumbnail(arg);
    }

    /**
     * Loads the same model at arg times the target size, so the same 0-to-1 limit as
     * sizeMultiplier applies.
     */
    @NonNull
    @Override
    public GlideRequest<TranscodeType> thumbnail(float arg) {
        return (GlideRequest<TranscodeType>) super.thumbnail(arg);
    }

    /**
     * Setting the model starts nothing; the load begins at into() or submit(), so option calls
     * made after load still apply.
     */
    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Object arg) {
        return (GlideRequest<TranscodeType>) super.load(arg);
    }

    /**
     * Bitmap and Drawable models default to no disk caching, since they are already in memory.
     */
    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Bitmap arg) {
        return (GlideRequest<TranscodeType>) super.load(arg);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Drawable arg) {
        return (GlideRequest<TranscodeType>) super.load(arg);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable String arg) {
        return (GlideRequest<TranscodeType>) super.load(arg);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Uri arg) {
        return (GlideRequest<TranscodeType>) super.load(arg);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable File arg) {
        return (GlideRequest<TranscodeType>) super.load(arg);
    }

    /**
     * Resource-id models get a signature tied to the app's resources, so cached entries for an id
     * are not reused across resource changes.
     */
    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@RawRes @DrawableRes @Nullable Integer arg) {
        return (GlideRequest<TranscodeType>) super.load(arg);
    }

    @NonNull
    @Override
    @Deprecated
    public GlideRequest<TranscodeType> load(@Nullable URL arg) {
        return (GlideRequest<TranscodeType>) super.load(arg);
    }

    /**
     * Byte-array models default to skipping both the memory cache and the disk cache, unless this
     * builder already set those options.
     */
    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable byte[] arg) {
        return (GlideRequest<TranscodeType>) super.load(arg);
    }

    /**
     * Returns an independent copy of the options, model and listeners, so a base builder can be
     * branched; the cast holds because Object.clone keeps the runtime class.
     */
    @NonNull
    @Override
    public GlideRequest<TranscodeType> clone() {
        return (GlideRequest<TranscodeType>) super.clone();
    }
}
