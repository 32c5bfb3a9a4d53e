/*
 * Downloads chat files and stores media on shared external storage, always inside a "Multichannel"
 * folder under a public directory chosen by the caller or by message type. downloadFile wraps a
 * blocking OkHttp call in an Rx Observable. The client's interceptor adds SDK identity, device and
 * custom headers to each request, and generateExtension settles the saved name from the given name
 * or the response headers. The bytes are then streamed to a path built by generateDirectory, after
 * a canonical-path check. saveFileToMedia and generateFilePath choose the first free name by
 * adding a counter, and saveFileToMedia and backupFile write through the shared copy helper. The
 * two picker methods open a themed photo or document picker and do nothing unless the context is
 * an Activity.
 */
package com.lordera.agent.util.content;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;

import androidx.core.content.ContextCompat;

import com.lordera.agent.util.config.ColorUtil;
import com.peldavik.jupuk.JupukBuilder;
import com.peldavik.sdk.chat.core.BuildConfig;
import com.peldavik.sdk.chat.core.PeldavikCore;
import com.peldavik.sdk.chat.core.data.model.PeldavikComment;
import com.peldavik.sdk.chat.core.data.remote.PeldavikApi;
import com.peldavik.sdk.chat.core.util.BuildVersionUtil;
import com.peldavik.sdk.chat.core.util.PeldavikFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Emitter;
import rx.Observable;
import rx.exceptions.OnErrorThrowable;

public class MultichannelFileUtils {
    public static final int REQUEST_CODE_PHOTO = 233;
    public static final int REQUEST_CODE_DOC = 234;
    public static final int TAKE_PICTURE_REQUEST = 3;
    public static final String KEY_SELECTED_MEDIA = "SELECTED_PHOTOS";
    public static final String KEY_SELECTED_DOCS = "SELECTED_DOCS";

    /**
     * Emits one File and then completes when the response status is successful. Any exception,
     * including a non-success status or a name that resolves outside the Multichannel folder, is
     * rethrown wrapped with the url attached as the last cause, so subscribers get it through
     * onError. The call uses execute(), so the network and disk work run on the subscribing
     * thread. The listener gets whole percentages only when the body length is known.
     */
    public static Observable<File> downloadFile(String requiredStoragePublicDirectory, String url, String fileName, PeldavikApi.ProgressListener listener) {
        return Observable.create(emitter -> {
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            Response response = null;

            try {
                Request request = new Request.Builder()
                        .url(url)
                        .build();

                // A new client is built on every call, with 60 second connect and read timeouts;
                // the logging interceptor is set to NONE, so it logs nothing.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .addInterceptor(MultichannelFileUtils::headersInterceptor)
                        .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE))
                        .build();

                response = client.newCall(request).execute();
                // The name and path are settled before the status is checked, but the file is
                // opened for writing only on a successful response.
                String targetName = generateExtension(fileName, response.headers());
                String directory = generateDirectory(requiredStoragePublicDirectory);
                String filePath = directory + targetName;
                File file = new File(filePath);
                // A name taken from a Content-Disposition header can contain ".." segments;
                // rejecting any path outside the folder ends the download before a byte is
                // written.
                if (!isInsideDirectory(file, directory)) {
                    throw new IOException();
                }

                if (response.isSuccessful()) {
                    outputStream = new FileOutputStream(file.getPath());
                    ResponseBody responseBody = response.body();
                    // contentLength() gives -1 when the length is unknown, and the fileSize > 0
                    // guard then skips progress instead of dividing by zero or by a negative
                    // number.
                    long fileSize = responseBody.contentLength();
                    long totalReadBytes = 0;

                    inputStream = responseBody.byteStream();
                    byte[] data = new byte[4096];
                    int count;
                    while ((count = inputStream.read(data)) != -1) {
                        totalReadBytes += count;
                        if (fileSize > 0) {
                            // The multiplication is done in long before the division, so 2048 of
                            // 8192 bytes reports 2048 * 100 / 8192 = 25.
                            listener.onProgress(totalReadBytes * 100L / fileSize);
                        }
                        outputStream.write(data, 0, count);
                    }

                    outputStream.flush();
                    emitter.onNext(file);
                    emitter.onCompleted();
                } else {
                    throw new IOException();
                }
            } catch (Exception e) {
                // OnErrorThrowable carries the url as the last cause, so an error handler can tell
                // which download failed.
                throw OnErrorThrowable.from(OnErrorThrowable.addValueAsLastCause(e, url));
            } finally {
                // Runs on both the success and the failure path; errors while closing the streams
                // are ignored so that the response body below is still closed.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }

                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ignored) {
                }
                if (response != null && response.body() != null) {
                    response.body().close();
                }
            }
        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Compares canonical paths, so "." and ".." segments are resolved first. The trailing
     * separator stops a sibling such as ".../MultichannelX/a" from passing the prefix test for
     * ".../Multichannel".
     */
    private static boolean isInsideDirectory(File file, String directory) throws IOException {
        String base = new File(directory).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Adds the app id, the token and the user email (empty strings when no user is set up), the
     * SDK version, the platform and the device fields, and then every readable key/value pair from
     * the custom header JSON. addHeader appends, so a custom key with the same name as a fixed
     * header becomes a second value rather than a replacement.
     */
    private static Response headersInterceptor(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        Request.Builder requestBuilder = original.newBuilder();
        JSONObject customHeader = PeldavikCore.getCustomHeader();
        requestBuilder.addHeader("PELDAVIK-SDK-APP-ID", PeldavikCore.getAppId());
        requestBuilder.addHeader("PELDAVIK-SDK-TOKEN", PeldavikCore.hasSetupUser() ? PeldavikCore.getToken() : "");
        requestBuilder.addHeader("PELDAVIK-SDK-USER-EMAIL", PeldavikCore.hasSetupUser() ? PeldavikCore.getPeldavikAccount().getEmail() : "");

        // In built-in mode the version is composed as major.minor.patch from BuildConfig;
        // otherwise a fixed string is sent.
        if (PeldavikCore.getIsBuiltIn()){
            requestBuilder.addHeader("PELDAVIK-SDK-VERSION", "ANDROID_"+ BuildConfig.CHAT_BUILT_IN_VERSION_MAJOR + "." + BuildConfig.CHAT_BUILT_IN_VERSION_MINOR + "." + BuildConfig.CHAT_BUILT_IN_VERSION_PATCH);
        }else {
            requestBuilder.addHeader("PELDAVIK-SDK-VERSION", "ANDROID_1.4.0-beta.2");
        }

        requestBuilder.addHeader("PELDAVIK-SDK-PLATFORM", "ANDROID");
        requestBuilder.addHeader("PELDAVIK-SDK-DEVICE-BRAND", Build.MANUFACTURER);
        requestBuilder.addHeader("PELDAVIK-SDK-DEVICE-MODEL", Build.MODEL);
        requestBuilder.addHeader("PELDAVIK-SDK-DEVICE-OS-VERSION", BuildVersionUtil.OS_VERSION_NAME);

        if (customHeader != null) {
            Iterator<String> keys = customHeader.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A key whose value cannot be read is logged and skipped, and the loop goes on
                // with the remaining keys.
                try {
                    Object value = customHeader.get(key);
                    if (value != null) {
                        requestBuilder.addHeader(key, value.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return chain.proceed(requestBuilder.build());
    }

    /**
     * Chooses the folder by type: audio goes to Audiobooks on Android 11 (R) and later and to
     * Music before that, video goes to DCIM, and every other type goes to Documents, each under
     * Multichannel. Audio names lose the recorder's "_temp" suffix through audioName. Returns the
     * absolute path of the copy, or null after logging when anything fails.
     */
    public static String saveFileToMedia(Context context, File originFile, PeldavikComment.Type type) {
        String fileName;
        String requiredStoragePublicDirectory;
        if (type == PeldavikComment.Type.AUDIO) {
            fileName = audioName(originFile.getName());
            requiredStoragePublicDirectory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                    Environment.DIRECTORY_AUDIOBOOKS : Environment.DIRECTORY_MUSIC;
        } else {
            if (type == PeldavikComment.Type.VIDEO) {
                fileName = originFile.getName();
                requiredStoragePublicDirectory = Environment.DIRECTORY_DCIM;
            } else {
                fileName = originFile.getName();
                requiredStoragePublicDirectory = Environment.DIRECTORY_DOCUMENTS;
            }
        }

        try {
            String path = generateDirectory(requiredStoragePublicDirectory);
            File target;
            // Tries the plain name first and then name-1, name-2 and so on, with the counter
            // placed between the two parts that splitFileName returns, and stops at the first path
            // that does not exist yet.
            for (int i = 0; true; i++) {
                String[] s = PeldavikFileUtil.splitFileName(fileName);
                if (i == 0) {
                    target = new File(path + s[0] + s[1]);
                } else {
                    target = new File(path + s[0] + "-" + i + s[1]);
                }

                if (!target.exists()) {
                    break;
                }
            }
            // copy closes the FileInputStream it is given, including on failure.
            return copy(target, new FileInputStream(originFile)).getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps a copy in a Multichannel/Delete subfolder of the same type-based directory. It returns
     * silently when originFile is null or when a file with that name is already there, so an
     * existing backup is never overwritten. Errors are only logged.
     */
    public static void backupFile(Context context, File originFile, PeldavikComment.Type type) {
        String requiredStoragePublicDirectory;

        if (originFile == null)
            return;

        if (type == PeldavikComment.Type.AUDIO) {
            requiredStoragePublicDirectory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                    Environment.DIRECTORY_AUDIOBOOKS : Environment.DIRECTORY_MUSIC;
        } else {
            if (type == PeldavikComment.Type.VIDEO) {
                requiredStoragePublicDirectory = Environment.DIRECTORY_DCIM;
            } else {
                requiredStoragePublicDirectory = Environment.DIRECTORY_DOCUMENTS;
            }
        }

        try {
            File albumF = new File(Environment.getExternalStoragePublicDirectory(requiredStoragePublicDirectory).getAbsolutePath()+"/Multichannel/Delete");
            if (!albumF.exists()) {
                albumF.mkdir();
            }

            File target = new File(albumF.getAbsolutePath() + File.separator + originFile.getName());
            if (target.exists()) {
                return;
            }
            copy(target, new FileInputStream(originFile));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * try-with-resources closes both the stream passed in and the output, even when copying
     * throws. android.os.FileUtils.copy exists only from API 29.
     */
    private static File copy(File dst, InputStream in) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(dst)) {
            FileUtils.copy(input, out);
            out.flush();
        }
        return dst;
    }

    /**
     * Removes the text from the last "_temp" up to the end and puts ".m4a" back, so
     * "Multichannel_A12_5000_temp.m4a" becomes "Multichannel_A12_5000.m4a". A name without
     * "_temp", or without ".m4a" anywhere in it, is returned unchanged.
     */
    private static String audioName(String origin) {
        int subIndex = origin.trim().lastIndexOf("_temp");

        if (subIndex > -1 && origin.contains(".m4a"))
            return origin.trim().substring(0, subIndex) + ".m4a";

        return origin;
    }

    /**
     * Creates the Multichannel folder when it is missing and returns its path with a trailing
     * separator, so callers can append a file name directly.
     */
    public static String generateDirectory(String requiredStoragePublicDirectory) {
        File albumF = new File(Environment.getExternalStoragePublicDirectory(requiredStoragePublicDirectory).getAbsolutePath()+"/Multichannel");
        if (!albumF.exists()) {
            albumF.mkdir();
        }
        return albumF.getAbsolutePath()+ File.separator;
    }

    /**
     * Puts the file in an image or files subfolder, chosen by isImage(fileName), and creates that
     * subfolder when needed. The given extension is used instead of the second part from
     * splitFileName. Only a free path is returned; no file is created.
     */
    public static String generateFilePath(String requiredStoragePublicDirectory, String fileName, String extension) {
        File sdCard = new File(generateDirectory(requiredStoragePublicDirectory));
        File storageDir = new File(sdCard, PeldavikFileUtil.isImage(fileName) ? PeldavikFileUtil.IMAGE_PATH : PeldavikFileUtil.FILES_PATH);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        String path = storageDir.getAbsolutePath() + File.separator;
        File target;
        for (int i = 0; true; i++) {
            String[] s = PeldavikFileUtil.splitFileName(fileName);
            if (i == 0) {
                target = new File(path + s[0] + extension);
            } else {
                target = new File(path + s[0] + "-" + i + extension);
            }

            if (!target.exists()) {
                break;
            }
        }
        return target.getAbsolutePath();
    }

    /**
     * The picker is started from the Activity, so any other context is ignored without notice. max
     * caps the selection, folder view is on, and video can be turned on.
     */
    public static void pickMedia(Context context, int max, boolean enableVideoPicker) {
        if (context instanceof Activity) {
            new JupukBuilder().setMaxCount(max)
                    .setColorPrimary(ContextCompat.getColor(context, ColorUtil.getInstance().getColorPrimary()))
                    .setColorPrimaryDark(ContextCompat.getColor(context, ColorUtil.getInstance().getColorPrimaryDark()))
                    .setColorAccent(ContextCompat.getColor(context, ColorUtil.getInstance().getColorAccent()))
                    .showFolderView(true)
                    .enableVideoPicker(enableVideoPicker)
                    .pickPhoto((Activity) context);
        }
    }

    public static void pickFile(Context context, int max) {
        if (context instanceof Activity) {
            new JupukBuilder().setMaxCount(max)
                    .setColorPrimary(ContextCompat.getColor(context, ColorUtil.getInstance().getColorPrimary()))
                    .setColorPrimaryDark(ContextCompat.getColor(context, ColorUtil.getInstance().getColorPrimaryDark()))
                    .setColorAccent(ContextCompat.getColor(context, ColorUtil.getInstance().getColorAccent()))
                    .pickDoc((Activity) context);
        }
    }

    /**
     * Tries three sources in order: the given name when it already contains a dot, then the
     * filename parameter of Content-Disposition, then the subtype of Content-Type. For example,
     * "report" with no disposition header and "application/pdf; charset=x" becomes "report.pdf",
     * and "report" with attachment; filename="q1.pdf" becomes "q1.pdf".
     */
    private static String generateExtension(String fileName, Headers headers) {
        int lastIndex = fileName.lastIndexOf(".");
        if (lastIndex > -1) {
            return fileName + "";
        } else {
            String contentType = headers.get("Content-Disposition");
            if (contentType != null) {
                fileName = contentType.replaceFirst("(?i)^.*filename=\"?([^\"]+)\"?.*$", "$1");
            } else {
                fileName = fileName + "";
            }

            lastIndex = fileName.lastIndexOf(".");
            if (lastIndex > -1) {
                return fileName + "";
            } else {
                contentType = headers.get("Content-Type");
                if (contentType == null) {
                    return fileName;
                } else {
                    int lastSlash = contentType.lastIndexOf("/");
                    if (lastSlash == -1) {
                        return fileName;
                    } else {
                        // Takes the text from the last slash onward, without parameters, and turns
                        // the slash into a dot, so "/pdf" becomes ".pdf".
                        String ext = contentType.substring(lastSlash).split(";")[0].trim();
                        fileName = fileName + ext.replaceFirst("/", ".");
                        return fileName;
                    }
                }
            }
        }
    }

}
