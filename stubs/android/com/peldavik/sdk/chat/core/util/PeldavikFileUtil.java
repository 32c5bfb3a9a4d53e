// Stand-in for the chat SDK's file helpers, written for this project from its callers.
package com.peldavik.sdk.chat.core.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.peldavik.sdk.chat.core.PeldavikCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * File names and the SDK's folders under external storage: images go to {@link #IMAGE_PATH},
 * everything else to {@link #FILES_PATH}.
 */
public final class PeldavikFileUtil {
    public static final String FILES_PATH = "Peldavik" + File.separator + "Files";
    public static final String IMAGE_PATH = "Peldavik" + File.separator + "Images";

    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif");

    private PeldavikFileUtil() {
    }

    /**
     * The lower-case text after the last dot of the name, or "" when it has none.
     */
    public static String getExtension(String fileName) {
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > -1 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    public static boolean isImage(String fileName) {
        return IMAGE_EXTENSIONS.contains(getExtension(fileName));
    }

    /**
     * Splits "photo.final.jpg" into "photo.final" and ".jpg"; a name without a dot gives "".
     */
    public static String[] splitFileName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot > 0) {
            return new String[]{fileName.substring(0, dot), fileName.substring(dot)};
        }
        return new String[]{fileName, ""};
    }

    /**
     * The first free path for the name in the SDK folder that fits it: "name.ext", then
     * "name-1.ext" and so on.
     */
    public static String generateFilePath(String fileName) {
        return generateFilePath(splitFileName(fileName)[0], splitFileName(fileName)[1], isImage(fileName));
    }

    /**
     * Like {@link #generateFilePath(String)}, with the given extension (".m4a") in place of the
     * name's own.
     */
    public static String generateFilePath(String fileName, String extension) {
        return generateFilePath(splitFileName(fileName)[0], extension, isImage("x" + extension));
    }

    private static String generateFilePath(String baseName, String extension, boolean image) {
        File directory = new File(Environment.getExternalStorageDirectory(), image ? IMAGE_PATH : FILES_PATH);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File target = new File(directory, baseName + extension);
        for (int i = 1; target.exists(); i++) {
            target = new File(directory, baseName + "-" + i + extension);
        }
        return target.getAbsolutePath();
    }

    /**
     * Copies the file to {@link #generateFilePath(String)} of its name.
     */
    public static void saveFile(File file) {
        File target = new File(generateFilePath(file.getName()));
        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            PeldavikErrorLogger.print(e);
        }
    }

    /**
     * The server stand-in keeps one size of each file, so the preview is the file's own url.
     */
    public static String getBlurryThumbnailURL(String url) {
        return url;
    }

    /**
     * Asks the media scanner to index the file so galleries and file apps list it.
     */
    public static void notifySystem(File file) {
        Context context = PeldavikCore.getApps();
        if (context != null) {
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        }
    }
}
