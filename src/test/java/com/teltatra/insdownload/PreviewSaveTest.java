/*
 * Runs preview and save end to end against a PostPageServer. It serves copies of the photo and
 * clip posts from a temporary folder, plus a broken post whose picture is plain text. AsyncTask
 * bodies run inline and the main looper is idled after each click, so a load or save has finished
 * when download or save returns. download hands back the newest dialog. save taps the preview's
 * save button and rebuilds the saved file's path from the top row of the list.
 */
package com.teltatra.insdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.PostPageServer;

/** Preview and save through the stand-in post server, with pictures really decoded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewSaveTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final File posts = new File("stubs/posts");
    private PostPageServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        File broken = temp.newFolder("broken");
        // A post whose only file is text under a JPEG name, for the undecodable-picture case.
        Files.write(new File(broken, "picture.jpg").toPath(), "not a picture".getBytes());
        // Only photo and clip are copied, so "missing" has no folder at all.
        for (String post : new String[]{"photo", "clip"}) {
            File folder = temp.newFolder(post);
            for (File file : new File(posts, post).listFiles()) {
                Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
            }
        }
        // Serves from the temporary root, so the copies and the broken post are what the app
        // fetches.
        server = new PostPageServer(temp.getRoot());
        server.trustOnThisDevice();
        // Runs AsyncTask bodies on the calling thread, so each click's load completes before the
        // looper idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Storage is granted before launch, so saving needs no permission step.
        MainActivityTest.grantStorage();
        activity = MainActivityTest.launch().get();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private Dialog download(String link) {
        ((EditText) activity.findViewById(R.id.editTextLink)).setText(link);
        activity.findViewById(R.id.downloadBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // On success this is the preview; when loading failed it is the progress dialog.
        return ShadowDialog.getLatestDialog();
    }

    private File save(Dialog preview) {
        preview.findViewById(R.id.btnSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping save must also close the preview.
        assertFalse(preview.isShowing());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The name is rebuilt from row 0, which relies on newest-first order; a title containing
        // "Video" gets .mp4, and any other title gets .jpg.
        String top = ((TextView) list.getChildAt(0).findViewById(R.id.itemTitle)).getText().toString();
        return new File(Environment.getExternalStorageDirectory(), "TeltaTra/" + top + (top.contains("Video") ? ".mp4" : ".jpg"));
    }

    @Test
    public void pictureOnlyPostPreviewsAndSavesUnderTheLowestFreeNumber() throws Exception {
        // Shared text around the link, with a query: both must be dropped for the link to pass.
        Dialog preview = download("Look: " + server.postLink("photo").replace("https:", "http:") + "?igsh=abc");
        assertTrue(preview.isShowing());
        ImageView picture = preview.findViewById(R.id.display_image);
        // A real bitmap width needs the NATIVE graphics mode set on the class.
        assertEquals(400, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        // A picture-only post must hide the play icon.
        assertEquals(View.GONE, preview.findViewById(R.id.playIcon).getVisibility());
        assertEquals("Sunny morning over the hills", ((TextView) preview.findViewById(R.id.textDesc)).getText().toString());

        byte[] served = Files.readAllBytes(new File(posts, "photo/picture.jpg").toPath());
        File first = save(preview);
        assertEquals("TeltaTra-Image_1.jpg", first.getName());
        // The saved bytes must equal the served file exactly, so the picture is stored without
        // re-encoding.
        assertArrayEquals(served, Files.readAllBytes(first.toPath()));
        assertEquals(activity.getString(R.string.toast_saveImage), ShadowToast.getTextOfLatestToast());

        // The second save takes 2. After file 1 is deleted, the next save takes 1 again, so
        // numbering picks the lowest free number rather than counting files.
        assertEquals("TeltaTra-Image_2.jpg", save(download(server.postLink("photo"))).getName());
        assertTrue(first.delete());
        assertEquals("TeltaTra-Image_1.jpg", save(download(server.postLink("photo"))).getName());
    }

    @Test
    public void videoPostShowsThePlayIconAndSavesTheVideo() throws Exception {
        Dialog preview = download(server.postLink("clip"));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.playIcon).getVisibility());
        // The expected caption keeps its trailing space, so the shown text must not be trimmed.
        assertEquals("Waves at the lake ", ((TextView) preview.findViewById(R.id.textDesc)).getText().toString());
        File video = save(preview);
        assertEquals("TeltaTra-Video_1.mp4", video.getName());
        // The saved video must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(posts, "clip/video.mp4").toPath()), Files.readAllBytes(video.toPath()));
        assertEquals(activity.getString(R.string.toast_saveVideo), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingPageOrUndecodablePictureClosesTheSpinnerWithoutPreview() {
        for (String post : new String[]{"missing", "broken"}) {
            Dialog latest = download(server.postLink(post));
            // Both failures leave a closed ProgressDialog as the newest dialog, which shows that
            // no preview or alert opened after it.
            assertTrue(post, latest instanceof ProgressDialog);
            assertFalse(post, latest.isShowing());
        }
    }
}
