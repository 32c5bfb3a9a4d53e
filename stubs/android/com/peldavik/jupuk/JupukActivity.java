// Stand-in for the Jupuk picker's screen, written for this project from its callers.
package com.peldavik.jupuk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen without a layout: it opens the system picker (ACTION_GET_CONTENT for the asked MIME
 * types), copies what was picked into the app's cache, and hands the copies' paths back as a
 * string list under the result key. The callers read files by path, so the copies are needed.
 */
public class JupukActivity extends Activity {
    static final String EXTRA_MIME_TYPES = "jupuk_mime_types";
    static final String EXTRA_MAX_COUNT = "jupuk_max_count";
    static final String EXTRA_RESULT_KEY = "jupuk_result_key";
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        String[] mimeTypes = getIntent().getStringArrayExtra(EXTRA_MIME_TYPES);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeTypes != null && mimeTypes.length == 1 ? mimeTypes[0] : "*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount() > 1);
        try {
            startActivityForResult(pick, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private int maxCount() {
        return Math.max(1, getIntent().getIntExtra(EXTRA_MAX_COUNT, 1));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) {
            return;
        }
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        List<Uri> picked = uris.size() > maxCount() ? uris.subList(0, maxCount()) : uris;
        String resultKey = getIntent().getStringExtra(EXTRA_RESULT_KEY);
        // Copying may take a while for big files, so it runs off the main thread.
        new Thread(() -> {
            ArrayList<String> paths = new ArrayList<>();
            for (Uri uri : picked) {
                File copy = copyToCache(uri);
                if (copy != null) {
                    paths.add(copy.getAbsolutePath());
                }
            }
            runOnUiThread(() -> {
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(resultKey, paths));
                finish();
            });
        }, "jupuk-copy").start();
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // no name from the provider: use the uri's last segment
        }
        String last = uri.getLastPathSegment();
        return last != null ? last.substring(last.lastIndexOf('/') + 1) : "picked";
    }

    /**
     * Copies the picked content to a new file named after it (prefixed to keep names apart).
     */
    private File copyToCache(Uri uri) {
        File target = new File(Jupuk.pickDirectory(this), System.currentTimeMillis() + "_" + displayName(uri));
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return target;
        } catch (IOException | SecurityException e) {
            Log.w("Jupuk", "cannot copy " + uri, e);
            target.delete();
            return null;
        }
    }
}
