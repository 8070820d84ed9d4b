/*
 * Small helpers for the hosting activity: a connectivity check, a one-button error alert, a
 * whole-string URL check, an intent to Instagram's site and a byte-count formatter. The alert and
 * the intent go through the activity given to the constructor, while the network check uses
 * whatever Context is passed in.
 */
package com.teltatra.insdownload.UT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;

import com.teltatra.insdownload.R;

import java.text.DecimalFormat;

public class DialogHelper {
    private final Activity activity;

    public DialogHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, which counts as unavailable.
        return network != null && network.isConnected();
    }

    /**
     * An alert with the given title and message and one button that closes it.
     */
    public void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_button_close, null)
                .show();
    }

    public boolean isValidUrl(String url) {
        // matches() requires the whole string to fit the pattern, so any words around a link make
        // it fail.
        return Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * Opens Instagram's site; where the Instagram app is installed, it takes the link.
     */
    public void openInstagram() {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/")));
    }

    /**
     * A size a person reads: 512 B, 1.5 KB, 2.3 MB, with one decimal at most.
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        // Divides by 1024 until the value is below 1024 or TB is reached, so sizes past TB stay in
        // TB. For 1536, one division gives 1.5 with unit 0, which prints "1.5 KB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // The #.# pattern rounds to one decimal and drops a trailing .0, so 2048 prints "2 KB".
        return new DecimalFormat("#.#").format(value) + " " + units[unit];
    }
}
