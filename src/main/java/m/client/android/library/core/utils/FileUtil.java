/*
 * Looks up files for the framework: reads key=value settings from an app asset, tests whether a
 * file or an asset exists, and turns a file path into a content Uri through the app's
 * FileProvider. All methods are static and keep no state.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import m.client.android.library.core.common.Parameters;

public class FileUtil {

    /**
     * Reads "key=value" lines of an asset into Parameters; blank lines and lines starting with #
     * are skipped.
     */
    public static Parameters readFileByLineFromAsset(Context context, String path) throws IOException {
        Parameters params = new Parameters();
        try (InputStream in = context.getAssets().open(path);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                // Lines are trimmed first, so an indented # line still counts as a comment; eq <=
                // 0 also drops lines with no '=' and lines with an empty key such as "=x".
                if (line.isEmpty() || line.startsWith("#") || eq <= 0) {
                    continue;
                }
                // The split is at the first '=', so "url = a?b=c" gives key "url" and value
                // "a?b=c".
                params.putParam(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return params;
    }

    /**
     * A content Uri another app may be granted to read, served by the app's FileProvider.
     */
    public static Uri getUri(Context context, String path) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
    }

    public static boolean isExistFile(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean isExistAssetsFile(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // Opening the asset is the test; any IOException counts as absent.
        try (InputStream in = context.getAssets().open(path)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
