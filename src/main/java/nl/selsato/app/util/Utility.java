package nl.selsato.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens, the models and the database classes: network state,
 * toasts, string padding and joining, date and time formats, and files in internal storage.
 */
public class Utility {

    /**
     * Whether the device has a connected network.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Shows a toast in the centre of the screen.
     */
    public static void showToastTextCentered(Context context, String text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Pads str on the left with padChar up to length characters. A longer str is returned as is.
     */
    public static String strPadLeft(String str, int length, Character padChar) {
        StringBuilder padded = new StringBuilder().append(str);
        while (padded.length() < length) {
            padded.insert(0, padChar.charValue());
        }
        return padded.toString();
    }

    /**
     * Pads str on the right with padChar up to length characters. A longer str is returned as is.
     */
    public static String strPadRight(String str, int length, Character padChar) {
        StringBuilder padded = new StringBuilder().append(str);
        while (padded.length() < length) {
            padded.append(padChar.charValue());
        }
        return padded.toString();
    }

    /**
     * Returns str repeated count times; an empty string for a count of 0.
     */
    public static String strRepeat(String str, int count) {
        StringBuilder repeated = new StringBuilder();
        for (int i = 0; i < count; i++) {
            repeated.append(str);
        }
        return repeated.toString();
    }

    /**
     * Joins the pieces with glue between them.
     */
    public static String implode(String glue, String[] pieces) {
        return TextUtils.join(glue, pieces);
    }

    /**
     * Now, in the format the tables store: yyyy-MM-dd HH:mm:ss.
     */
    public static String getDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Minutes as H:MM, e.g. 90 gives 1:30.
     */
    public static String minutesToString(int minutes) {
        return String.format(Locale.getDefault(), "%d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * Seconds as H:MM:SS, e.g. 3725 gives 1:02:05.
     */
    public static String secondsToString(int seconds) {
        return String.format(Locale.getDefault(), "%d:%02d:%02d",
                seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Decodes the image at path in internal storage (e.g. "strategies/strategy_3_img_x.png"),
     * sampled down by a power of two while it stays at least reqWidth by reqHeight. Returns null
     * when there is no such file.
     */
    public static Bitmap decodeSampledBitmapFromFile(Context context, String path, int reqWidth, int reqHeight) {
        File file = new File(context.getFilesDir(), path);
        if (!file.isFile()) {
            return null;
        }

        // First read the image's size only
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        // Largest power of two that keeps both sides at least as large as requested
        int inSampleSize = 1;
        while ((options.outHeight / (inSampleSize * 2)) >= reqHeight
                && (options.outWidth / (inSampleSize * 2)) >= reqWidth) {
            inSampleSize *= 2;
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    public static boolean fileExistsInternalStorage(String path, Context context) {
        return new File(context.getFilesDir(), path).exists();
    }

    /**
     * Size in bytes of the file at path in internal storage; 0 when there is none.
     */
    public static long fileSizeInternalStorage(String path, Context context) {
        return new File(context.getFilesDir(), path).length();
    }

    /**
     * Stores the body of url as folderName/fileName in internal storage. Throws when the server
     * does not answer 200 or the transfer fails; no partial file is left then.
     */
    public static void downloadFromUrl(String url, String fileName, String folderName, Context context) throws IOException {
        File folder = new File(context.getFilesDir(), folderName);
        folder.mkdirs();
        File file = new File(folder, fileName);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " for " + url);
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }
}
