/*
 * Works as a builder: with creates a fresh converter, the setters fill in source, format and
 * callback, and convert derives the output name and moves the work to a background thread.
 * transcode pulls compressed samples with MediaExtractor, decodes them, feeds the PCM to an
 * encoder created once the PCM format is known and muxes the encoded frames into the output file.
 * All three stages share one polling loop that runs until the encoder reports end of stream. load
 * is a separate check for an AAC encoder; convert does not call it.
 */
package com.lordera.agent.util.content.audio;

import android.app.Application;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.peldavik.sdk.chat.core.util.PeldavikAndroidUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Converts an audio file the device cannot play (such as Ogg voice notes on older Android) into
 * another format with the platform codecs: the source is decoded to PCM and encoded again, e.g.
 * to AAC in an MPEG-4 container for M4A. Usage:
 * {@code with(context).setFile(file).setFormat(AudioFormat.M4A).setCallback(callback).convert()}.
 */
public class AndroidAudioConverter {

    /**
     * Each dequeue waits at most 10 ms, so a stage with nothing ready does not hold up the other
     * stages of the loop.
     */
    private static final long TIMEOUT_US = 10_000;
    /**
     * 64 kbit/s, used both for the encoder probe in load and for the real encoder.
     */
    private static final int BIT_RATE = 64_000;

    /**
     * The extension names the output file, the MIME type chooses the encoder and the container
     * selects the muxer output format.
     */
    public enum AudioFormat {
        M4A("m4a", MediaFormat.MIMETYPE_AUDIO_AAC, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        private final String extension;
        private final String mime;
        private final int container;

        AudioFormat(String extension, String mime, int container) {
            this.extension = extension;
            this.mime = mime;
            this.container = container;
        }
    }

    public interface ILoadCallback {
        void onSuccess();

        void onFailure(Exception error);
    }

    public interface IConvertCallback {
        void onSuccess(File convertedFile);

        void onFailure(Exception error);
    }

    /**
     * convert calls the callback without a null check, so setCallback has to come before it.
     */
    private File file;
    private AudioFormat format = AudioFormat.M4A;
    private IConvertCallback callback;

    private AndroidAudioConverter() {
    }

    /**
     * Checks that the device has an encoder for the output format, so conversions can run.
     */
    public static void load(Application application, ILoadCallback callback) {
        // Probes with 44.1 kHz mono; the callback runs synchronously on the calling thread.
        MediaFormat probe = MediaFormat.createAudioFormat(AudioFormat.M4A.mime, 44_100, 1);
        probe.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        if (new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(probe) != null) {
            callback.onSuccess();
        } else {
            callback.onFailure(new IOException("No encoder for " + AudioFormat.M4A.mime));
        }
    }

    public static AndroidAudioConverter with(Context context) {
        return new AndroidAudioConverter();
    }

    public AndroidAudioConverter setFile(File file) {
        this.file = file;
        return this;
    }

    public AndroidAudioConverter setFormat(AudioFormat format) {
        this.format = format;
        return this;
    }

    public AndroidAudioConverter setCallback(IConvertCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Writes "name.m4a" beside the source "name.ogg" on a background thread; the callback runs on
     * the main thread.
     */
    public void convert() {
        // A missing source fails at once on the calling thread, before any background work starts.
        if (file == null || !file.exists()) {
            callback.onFailure(new IOException("File not found: " + file));
            return;
        }
        // Strips only the last extension: "voice.note.ogg" gives "voice.note", and a name without
        // a dot stays as it is.
        String baseName = file.getName().replaceFirst("\\.[^.]*$", "");
        File output = new File(file.getParentFile(), baseName + "." + format.extension);
        PeldavikAndroidUtil.runOnBackgroundThread(() -> {
            try {
                transcode(file, output, format);
                PeldavikAndroidUtil.runOnUIThread(() -> callback.onSuccess(output));
            } catch (Exception e) {
                // Removes the partly written output so a failed conversion leaves no half-built
                // file behind.
                output.delete();
                PeldavikAndroidUtil.runOnUIThread(() -> callback.onFailure(e));
            }
        });
    }

    private static void transcode(File input, File output, AudioFormat format) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        // The muxer may only be stopped after it has started, so the finally block checks this
        // flag.
        boolean muxerStarted = false;
        try {
            extractor.setDataSource(input.getAbsolutePath());
            MediaFormat inputFormat = null;
            // Takes the first track whose MIME type is audio; the loop stops as soon as one is
            // selected.
            for (int i = 0; i < extractor.getTrackCount() && inputFormat == null; i++) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    inputFormat = trackFormat;
                }
            }
            if (inputFormat == null) throw new IOException("No audio track in " + input.getName());

            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(inputFormat, null, null, 0);
            decoder.start();
            // The muxer is opened here, but its track is added only when the encoder announces its
            // output format.
            muxer = new MediaMuxer(output.getAbsolutePath(), format.container);

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean decodeDone = false;
            boolean encodeDone = false;
            // A copy of one decoded buffer that may need several encoder input buffers; the
            // decoder is not read again until it is drained, so at most one such buffer is held.
            ByteBuffer pending = null;
            boolean pendingIsLast = false;
            // Running count of PCM bytes queued to the encoder, turned into timestamps with
            // bytesPerSecond.
            long pcmBytes = 0;
            int bytesPerSecond = 0;
            int muxerTrack = -1;

            while (!encodeDone) {
                // Compressed source samples into the decoder.
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                        // A negative size means the source is exhausted, so an empty buffer
                        // carrying the end-of-stream flag is queued.
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }

                // Decoded PCM into the encoder, which is set up once the PCM format is known.
                if (!decodeDone && pending == null) {
                    int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    // The decoder's announced format gives the real PCM rate and channel count the
                    // encoder must match.
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && encoder == null) {
                        MediaFormat pcm = decoder.getOutputFormat();
                        encoder = createEncoder(format, pcm);
                        // Assumes two bytes per sample: 44100 Hz stereo gives 176400 bytes per
                        // second.
                        bytesPerSecond = pcm.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                                * pcm.getInteger(MediaFormat.KEY_CHANNEL_COUNT) * 2;
                    } else if (index >= 0) {
                        // If data arrives before any format announcement, the encoder is set up
                        // from the source track's format.
                        if (encoder == null) {
                            encoder = createEncoder(format, inputFormat);
                            bytesPerSecond = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                                    * inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) * 2;
                        }
                        ByteBuffer decoded = decoder.getOutputBuffer(index);
                        // Copying lets the decoder buffer be released right away while the PCM is
                        // fed to the encoder over several steps.
                        byte[] copy = new byte[info.size];
                        decoded.position(info.offset);
                        decoded.get(copy, 0, info.size);
                        decoder.releaseOutputBuffer(index, false);
                        pending = ByteBuffer.wrap(copy);
                        pendingIsLast = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    }
                }
                if (pending != null) {
                    int index = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer buffer = encoder.getInputBuffer(index);
                        buffer.clear();
                        // The encoder buffer may be smaller than the decoded data, so only what
                        // fits is moved per step.
                        int chunk = Math.min(buffer.remaining(), pending.remaining());
                        buffer.put(pending.array(), pending.position(), chunk);
                        pending.position(pending.position() + chunk);
                        // The timestamp is taken before the count grows, so it marks the start of
                        // the chunk: after 88200 bytes at 176400 bytes per second it is 500000 µs.
                        long presentationUs = pcmBytes * 1_000_000L / bytesPerSecond;
                        pcmBytes += chunk;
                        // End of stream goes only with the final chunk of the last decoded buffer;
                        // an empty last buffer is queued as a zero-size chunk with the flag.
                        boolean last = pendingIsLast && !pending.hasRemaining();
                        encoder.queueInputBuffer(index, 0, chunk, presentationUs,
                                last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        if (!pending.hasRemaining()) {
                            pending = null;
                            decodeDone = last;
                        }
                    }
                }

                // Encoded frames into the container.
                if (encoder != null) {
                    int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    // The track needs the encoder's output format, and writing is only allowed
                    // after start.
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        muxerTrack = muxer.addTrack(encoder.getOutputFormat());
                        muxer.start();
                        muxerStarted = true;
                    } else if (index >= 0) {
                        ByteBuffer encoded = encoder.getOutputBuffer(index);
                        // Codec config buffers are skipped because the track format added to the
                        // muxer already describes the codec.
                        boolean isConfig = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                        if (!isConfig && info.size > 0 && muxerStarted) {
                            encoded.position(info.offset);
                            encoded.limit(info.offset + info.size);
                            muxer.writeSampleData(muxerTrack, encoded, info);
                        }
                        encoder.releaseOutputBuffer(index, false);
                        // The encoder's end-of-stream output ends the loop.
                        encodeDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    }
                }
            }
        } finally {
            // Runs on success and failure alike; stop errors are swallowed so release still
            // happens.
            extractor.release();
            release(decoder);
            release(encoder);
            if (muxer != null) {
                try {
                    if (muxerStarted) muxer.stop();
                } catch (IllegalStateException ignored) {
                }
                muxer.release();
            }
        }
    }

    private static MediaCodec createEncoder(AudioFormat format, MediaFormat pcm) throws IOException {
        // Sample rate and channel count are taken from the PCM, so the encoder gets the samples as
        // decoded, without resampling.
        MediaFormat target = MediaFormat.createAudioFormat(format.mime,
                pcm.getInteger(MediaFormat.KEY_SAMPLE_RATE), pcm.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        target.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        target.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        MediaCodec encoder = MediaCodec.createEncoderByType(format.mime);
        encoder.configure(target, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        return encoder;
    }

    /**
     * Null means the codec was never created; stop may throw for a codec in a bad state, which is
     * ignored so release still runs.
     */
    private static void release(MediaCodec codec) {
        if (codec == null) return;
        try {
            codec.stop();
        } catch (IllegalStateException ignored) {
        }
        codec.release();
    }
}
