/*
 * Robolectric tests that start MainActivity from its launcher intent. They check the screen's
 * widgets, paste, download errors, clipboard handling on resume, the saved-files grid and its
 * spacing. They also cover permission results, help, rating and the back key. Dialogs are found
 * among ShadowDialog's shown list by title text, and string(name) looks up a resource by name so
 * error cases can build their _title and _message names. Robolectric gives each test a fresh
 * application, so preferences start empty unless a test launches more than once; PreviewSaveTest
 * reuses launch and grantStorage.
 */
package com.teltatra.insdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches the app as the launcher does, from the manifest's MAIN/LAUNCHER activity. */
    static ActivityController<MainActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Ensures the class built below is really the one the manifest's launch intent starts.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Idles so work posted during setup, such as dialogs and fragment transactions, has run
        // before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static void grantStorage() {
        // Changes only what permission checks report; no onRequestPermissionsResult follows, so
        // tests that need the callback call it themselves.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The last shown support alert with this title, or null. */
    static AlertDialog dialogTitled(String title) {
        AlertDialog found = null;
        // Every shown dialog is scanned and the last match wins, so a repeated title yields the
        // newest dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only support AlertDialogs are checked, through appcompat's alertTitle id; platform
            // dialogs such as ProgressDialog never match.
            TextView view = dialog instanceof AlertDialog ? dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle) : null;
            if (view != null && view.getText().toString().equals(title)) {
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void click(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles afterwards, so what the click posts, a dismissal or a started activity, has
        // happened before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setClipboard(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", text));
    }

    private String string(int id) {
        return app.getString(id);
    }

    private String string(String name) {
        // A name that doesn't exist yields id 0, and getString then throws
        // Resources.NotFoundException.
        return string(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    @Test
    public void launchShowsLinkFieldButtonsAndListAndAsksForStorage() {
        MainActivity activity = launch().get();
        for (int id : new int[]{R.id.editTextLink, R.id.buttonPaste, R.id.downloadBtn, R.id.buttonGoto, R.id.recycler_view}) {
            // isShown needs the view and all its ancestors visible and attached, so a view hidden
            // through a parent fails too.
            assertTrue(activity.findViewById(id).isShown());
        }
        // The request is made during setup without any grant, and its code must be 112.
        assertEquals(112, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void backKeyGoesToHomeScreen() {
        MainActivity activity = launch().get();
        // Both down and up are sent because the platform delivers a back press only on the up
        // event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(activity).getNextStartedActivity();
        // A HOME intent and an unfinished activity mean back sends the app away instead of closing
        // it.
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void savedFilesAreListedNewestFirstAndATapOpensTheViewer() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "TeltaTra");
        dir.mkdirs();
        File image = new File(dir, "TeltaTra-Image_1.jpg");
        File video = new File(dir, "TeltaTra-Video_1.mp4");
        // 1536 bytes should show as "1.5 KB" and 512 bytes as "512 B", covering both branches of
        // formatFileSize.
        Files.write(image.toPath(), new byte[1536]);
        Files.write(video.toPath(), new byte[512]);
        // Explicit times keep the order independent of the file system's timestamp resolution; the
        // video is set later, so it must come first.
        image.setLastModified(1000000000000L);
        video.setLastModified(1100000000000L);
        // Granted before launch, so the list has to load during setup without any permission
        // callback.
        grantStorage();
        MainActivity activity = launch().get();

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // getChildCount counts laid-out row views, so both rows must fit on screen for this to be
        // 2.
        assertEquals(2, list.getChildCount());
        View top = list.getChildAt(0);
        // Row 0 being the video confirms newest-first order.
        assertEquals("TeltaTra-Video_1", ((TextView) top.findViewById(R.id.itemTitle)).getText().toString());
        assertEquals("512 B", ((TextView) top.findViewById(R.id.itemSize)).getText().toString());
        assertEquals("1.5 KB", ((TextView) list.getChildAt(1).findViewById(R.id.itemSize)).getText().toString());

        top.performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(video), viewer.getData());
        assertEquals("video/*", viewer.getType());
    }

    @Test
    public void storagePermissionGrantLoadsHelpAndListDenialDoesNotAndALinkOffersSettings() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "TeltaTra");
        dir.mkdirs();
        // An empty file is enough, since only the item count is checked.
        new File(dir, "TeltaTra-Image_1.jpg").createNewFile();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        MainActivity denied = launch().get();
        // The callback is called directly with a denial, and the shadow permission stays
        // ungranted.
        denied.onRequestPermissionsResult(112, storage, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // The list stays empty although a file exists, so loading depends on the grant.
        assertEquals(0, ((RecyclerView) denied.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertNull(denied.getSupportFragmentManager().findFragmentByTag("HelpDialog"));

        // Handling a link while storage is denied must raise the app-permission alert, whose
        // positive button is clicked next.
        denied.handleUrl("instagram");
        // Clears earlier started intents, so the next one read is the settings intent from the
        // click.
        shadowOf(denied).clearNextStartedActivities();
        click(dialogTitled(string(R.string.dialog_appPer_title)));
        Intent settings = shadowOf(denied).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Help is still expected on this second launch, so the denied launch must not have used up
        // the first-run help.
        MainActivity granted = launch().get();
        // Granted after launch this time, so the single list item has to come from the callback
        // rather than from setup.
        grantStorage();
        granted.onRequestPermissionsResult(112, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((RecyclerView) granted.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertNotNull(granted.getSupportFragmentManager().findFragmentByTag("HelpDialog"));
    }

    @Test
    public void spacingSplitsEvenlyWithAndWithoutEdges() {
        MainActivity activity = launch().get();
        // Each entry is {left, right, top, bottom} for 3 columns and 30 px spacing; the Rect below
        // reorders them to left, top, right, bottom. With edges each column's left plus right is
        // 40 (30+10, 20+20, 10+30), so every column gives up the same width, and only the first
        // row gets a top of 30.
        int[][] withEdge = {{30, 10, 30, 30}, {20, 20, 30, 30}, {10, 30, 30, 30}, {30, 10, 0, 30}};
        // Without edges the sides sum to 20 per column (0+20, 10+10, 20+0), and only the second
        // row, position 3, gets a top of 30.
        int[][] withoutEdge = {{0, 20, 0, 0}, {10, 10, 0, 0}, {20, 0, 0, 0}, {0, 20, 30, 0}};
        List<DownloadItem> items = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            items.add(new DownloadItem("item", "1 B", "item"));
        }
        for (boolean edge : new boolean[]{true, false}) {
            // SpacingItemDecoration is an inner class, so it needs an activity instance to be
            // created.
            MainActivity.SpacingItemDecoration decoration = activity.new SpacingItemDecoration(3, 30, edge);
            RecyclerView grid = new RecyclerView(activity);
            grid.setLayoutManager(new GridLayoutManager(activity, 3));
            grid.setAdapter(new ItemAdapter(activity, items));
            // Measured and laid out by hand because the grid is never attached to a window; this
            // step creates the four child views that getChildAt reads.
            grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 600, 1000);
            for (int position = 0; position < 4; position++) {
                Rect out = new Rect();
                decoration.getItemOffsets(out, grid.getChildAt(position), grid, new RecyclerView.State());
                int[] want = (edge ? withEdge : withoutEdge)[position];
                assertEquals("edge " + edge + " position " + position, new Rect(want[0], want[2], want[1], want[3]), out);
            }
        }
    }

    @Test
    public void pasteFillsTheFieldFromTheClipboard() {
        MainActivity activity = launch().get();
        setClipboard("copied text");
        activity.findViewById(R.id.buttonPaste).performClick();
        assertEquals("copied text", ((EditText) activity.findViewById(R.id.editTextLink)).getText().toString());
    }

    @Test
    public void downloadShowsItsOwnErrorForEachBadLink() {
        grantStorage();
        MainActivity activity = launch().get();
        EditText field = activity.findViewById(R.id.editTextLink);
        // Each case pairs an input with the resource prefix of its expected error. Two spaces
        // count as empty, a non-Instagram host and text without a URL are invalid, and a real post
        // link fails only for lack of network.
        String[][] cases = {
                {"  ", "dialog_error_URLempty"},
                {"https://example.com/p/abc/", "dialog_error_URLinvalid"},
                {"look at this instagram post", "dialog_error_URLinvalid"},
                {"https://www.instagram.com/p/abc/", "dialog_error_networkOff"},
        };
        for (String[] each : cases) {
            // Only the last case runs with no active network; the change lasts for the rest of the
            // test, so the order of the cases matters.
            if (each[1].equals("dialog_error_networkOff")) {
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            }
            // Clears the shown-dialog list so dialogTitled can find only this case's alert.
            ShadowDialog.reset();
            field.setText(each[0]);
            activity.findViewById(R.id.downloadBtn).performClick();
            AlertDialog dialog = dialogTitled(string(each[1] + "_title"));
            assertNotNull(each[0], dialog);
            assertEquals(string(each[1] + "_message"), text(dialog, android.R.id.message));
            // The close button must dismiss the alert.
            click(dialog);
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void clipboardLinkIsHandledOnResumeExceptTheFirstCheckAndTheSameLink() {
        grantStorage();
        // Not a URL, so handling it raises the invalid-link alert, which shows whether the clip
        // was handled at all.
        String link = "see instagram post";
        setClipboard(link);
        ActivityController<MainActivity> controller = launch();
        EditText field = controller.get().findViewById(R.id.editTextLink);
        String invalid = string(R.string.dialog_error_URLinvalid_title);
        // The check made during launch leaves the field empty and shows no alert, even though the
        // clip is present.
        assertEquals("", field.getText().toString());
        assertNull(dialogTitled(invalid));

        // The next resume copies the clip into the field and tries it as a link.
        controller.pause().resume();
        assertEquals(link, field.getText().toString());
        assertNotNull(dialogTitled(invalid));

        ShadowDialog.reset();
        // The same clip on a further resume is ignored, so the alert does not come back.
        controller.pause().resume();
        assertNull(dialogTitled(invalid));
    }

    @Test
    public void gotoOpensInstagram() {
        MainActivity activity = launch().get();
        activity.findViewById(R.id.buttonGoto).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the host is checked, not the scheme or the path.
        assertTrue(intent.getDataString().contains("instagram.com"));
    }

    @Test
    public void helpShowsOnTheFirstLaunchOnlyAndFromTheMenu() {
        grantStorage();
        // The first launch in a fresh app must add the fragment under the HelpDialog tag.
        assertNotNull(launch().get().getSupportFragmentManager().findFragmentByTag("HelpDialog"));
        MainActivity second = launch().get();
        // The second launch shares preferences with the first, so first-run help stays away.
        assertNull(second.getSupportFragmentManager().findFragmentByTag("HelpDialog"));
        // True means the activity handled the menu item.
        assertTrue(shadowOf(second).clickMenuItem(R.id.action_help));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(second.getSupportFragmentManager().findFragmentByTag("HelpDialog"));
    }

    @Test
    public void rateAsksFromTheThirdLaunchUntilRated() {
        grantStorage();
        String title = string(R.string.rate_title);
        // Launches 1 and 2 are below the threshold of three; each builds a new activity, but all
        // share the rate preferences.
        for (int launch = 1; launch <= 2; launch++) {
            launch();
            assertNull("launch " + launch, dialogTitled(title));
        }
        Activity third = launch().get();
        AlertDialog rate = dialogTitled(title);
        assertEquals(string(R.string.dialog_rateMyApp), text(rate, android.R.id.message));
        click(rate);
        Intent store = shadowOf(third).getNextStartedActivity();
        // The store link is the market scheme plus the package from dialog_myAppPackage.
        assertEquals("market://details?id=" + string(R.string.dialog_myAppPackage), store.getDataString());

        ShadowDialog.reset();
        // After rating, a fourth launch shows no prompt, because the rated flag outweighs the
        // launch count.
        launch();
        assertNull(dialogTitled(title));
    }
}
