package com.lordera.agent.util;

import com.bumptech.glide.request.RequestOptions;

/**
 * The options type of the generated Glide API beside {@link GlideRequests} and {@link GlideRequest}:
 * GlideRequests keeps its default request options as an instance of this class.
 */
public final class GlideOptions extends RequestOptions {
}
