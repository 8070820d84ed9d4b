/*
 * The fluent setters store the thresholds, the message and the store package, and they must all
 * run before showIfNeeded. showIfNeeded reads and updates a private SharedPreferences file holding
 * the launch count, the first-launch time and a rated flag. Thresholds that are never set stay 0,
 * so the prompt then shows on every call.
 */
package com.teltatra.insdownload.UT;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;

import com.teltatra.insdownload.R;

/**
 * Asks the user to rate the app once it has been launched launchTimes times and installDays days
 * have passed since the first launch. Rating opens the store page and ends the prompt for good.
 */
public class RateDialogBuilder {
    private static final String PREFS = "RATE_DIALOG";
    private final Context context;
    private int installDays;
    private int launchTimes;
    private String message;
    private String packageName;

    public RateDialogBuilder(Context context) {
        this.context = context;
    }

    public RateDialogBuilder setInstallDays(int installDays) {
        this.installDays = installDays;
        return this;
    }

    public RateDialogBuilder setLaunchTimes(int launchTimes) {
        this.launchTimes = launchTimes;
        return this;
    }

    public RateDialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public RateDialogBuilder setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    /**
     * Counts this call as one launch and shows the prompt when both thresholds are reached.
     */
    public void showIfNeeded() {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // The count is raised and saved on every call, even when the app is already rated or the
        // prompt shows.
        int launches = prefs.getInt("launchTimes", 0) + 1;
        // On the very first call the default is now, and it is stored right away, so that call
        // fixes the start of the day count.
        long firstLaunch = prefs.getLong("firstLaunch", now);
        prefs.edit().putInt("launchTimes", launches).putLong("firstLaunch", firstLaunch).apply();
        // Whole days by integer division: 47 hours after the first launch count as 1 day.
        long days = (now - firstLaunch) / DateUtils.DAY_IN_MILLIS;
        // The count is checked after the increment, so with launchTimes 3 the prompt first shows
        // on the third call, as MainActivityTest expects.
        if (prefs.getBoolean("rated", false) || launches < launchTimes || days < installDays) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this button sets rated; the later button and a plain dismissal
                        // leave it unset, so the prompt comes back on later launches.
                        prefs.edit().putBoolean("rated", true).apply();
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    }
                })
                .setNegativeButton(R.string.rate_later, null)
                .show();
    }
}
