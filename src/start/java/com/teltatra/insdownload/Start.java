/*
 * Drives the launcher activity through one download under Robolectric, against a PostPageServer
 * built on stubs/posts. At each step it prints the visible texts and saves PNG screenshots.
 * AsyncTask bodies run inline and step idles the main looper, so each click's work has finished
 * before the screen is read. The order is fixed: grant storage, close the top dialog, paste, tap
 * download, then save if a preview with a save button shows.
 */
package com.teltatra.insdownload;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.PostPageServer;

/**
 * The app's start: runs the stand-in post server, launches MainActivity from the launcher intent
 * and does what a user does with one link (-Dlink=..., a full link or a sample post's name;
 * default clip). It prints what the screen shows at each step and writes screenshots to target/.
 * Run: mvn -q test -Dtest=Start [-Dlink=photo]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        try (PostPageServer server = new PostPageServer(new File("stubs/posts"))) {
            server.trustOnThisDevice();
            // Runs every AsyncTask body on the calling thread, so a click that starts a load
            // finishes it before the next line.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            String link = System.getProperty("link", "clip");
            // A value containing :// is used as it is; any other value names a post, so "photo"
            // becomes server.postLink("photo").
            link = link.contains("://") ? link : server.postLink(link);

            Context app = org.robolectric.RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The activity class is read from the launch intent, so whatever the manifest marks as
            // launcher is what runs; setup takes it through create, start, resume and visible.
            Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
            step("Launched; storage permission asked: " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0], activity);

            // Granting in the shadow makes the app's own permission checks report granted, which
            // the result callback alone would not do.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // 112 is the storage request code MainActivityTest asserts the app uses.
            activity.onRequestPermissionsResult(112, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
            step("Permission granted", activity);
            // Closes the dialog left on top after the grant, so it can't be mistaken for the
            // preview checked below.
            ShadowDialog.getLatestDialog().dismiss();

            ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", link));
            activity.findViewById(R.id.buttonPaste).performClick();
            step("Link copied, Paste tapped", activity);
            activity.findViewById(R.id.downloadBtn).performClick();
            step("Download tapped", activity);
            screenshot(activity.getWindow().getDecorView(), "start-main.png");

            Dialog preview = ShadowDialog.getLatestDialog();
            // Both checks matter: after a failed load the latest dialog can be a closed progress
            // dialog or an error alert, and neither has btnSave.
            if (preview.isShowing() && preview.findViewById(R.id.btnSave) != null) {
                screenshot(preview.getWindow().getDecorView(), "start-preview.png");
                preview.findViewById(R.id.btnSave).performClick();
                step("Save tapped", activity);
                System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
                screenshot(activity.getWindow().getDecorView(), "start-saved.png");
            }
        }
    }

    /** Prints the texts on the main screen and in the dialog on top, if one shows. */
    private static void step(String what, Activity activity) {
        // Idles the main looper first, so posted UI work is done before any text is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + what);
        System.out.println("   screen: " + texts(activity.getWindow().getDecorView(), new ArrayList<>()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog: " + texts(dialog.getWindow().getDecorView(), new ArrayList<>()));
        }
    }

    private static List<String> texts(View view, List<String> out) {
        // A hidden or gone view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Empty TextViews, empty EditText fields among them, are left out of the printout.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static void screenshot(View view, String name) throws Exception {
        // The view must already be laid out; a width or height of zero makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The target folder must already exist, because FileOutputStream does not create folders.
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: target/" + name);
    }
}
