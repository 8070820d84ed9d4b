/*
 * Runs the main screen of a media saver: a link from the text field or the clipboard is checked,
 * its web page is fetched in the background, and the page's Open Graph image, video and
 * description tags are read. A preview dialog shows the thumbnail, and its Save button starts an
 * image or a video download task. Each task writes into a TeltaTra folder on external storage
 * behind a progress bar and then puts the new file at the top of a RecyclerView list. The list is
 * first filled from FileScanner, either in onCreate when write-storage permission is already held
 * or in onRequestPermissionsResult once it is granted. The preview views are activity fields that
 * showPreviewDialog assigns and PreviewLoadTask fills, so the dialog must be built before that
 * task runs.
 */
package com.teltatra.insdownload;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltatra.insdownload.UT.ClipboardReader;
import com.teltatra.insdownload.UT.DialogHelper;
import com.teltatra.insdownload.UT.FileScanner;
import com.teltatra.insdownload.UT.HelpDialogFragment;
import com.teltatra.insdownload.UT.RateDialogBuilder;
import com.teltatra.insdownload.UT.RegexHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;

public class MainActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
    public Menu optionsMenu;
    //VIEW
    Button downloadButton;
    /**
     * saveButton, displayImage, playIcon, imageLayout and descriptionText are bound again to each
     * new preview layout in showPreviewDialog, so they always point at the views of the most
     * recently built dialog.
     */
    Button saveButton;
    Button gotoButton;
    Button pasteButton;
    ImageView displayImage;
    ImageView playIcon;
    EditText linkEditText;
    TextView descriptionText;
    Dialog previewDialog;
    LinearLayout imageLayout;
    /**
     * Created first thing in onCreate; handleUrl, onClick and PreviewLoadTask rely on it for
     * network checks, error dialogs and openInstagram.
     */
    DialogHelper dialogHelper;
    //DOWNLOAD COONECTION
    private final int readTimeout = 10000; // milliseconds
    private final int connectTimeout = 30000; // milliseconds

    //ITERM LIST
    RecyclerView recyclerView;
    /**
     * The adapter is given this same list instance in onCreate, and the list is changed in place
     * (appended by loadSavedFiles, prepended by addDownloadedItem) with the adapter notified
     * afterwards.
     */
    private List<DownloadItem> items;
    private ItemAdapter itemAdapter;

    //SAVED FILE
    protected File saveDir = new File(Environment.getExternalStorageDirectory().getPath() + "/TeltaTra");
    /**
     * Files are named prefix + counter + extension, e.g. TeltaTra-Video_1.mp4 or
     * TeltaTra-Image_4.jpg. See the numbering loops in the download tasks.
     */
    String videoPrefix = "TeltaTra-Video_";
    String imagePrefix = "TeltaTra-Image_";
    /**
     * Holds the most recent FileScanner result and is reassigned on each loadSavedFiles call.
     */
    ArrayList<String> savedPaths = null;
    /**
     * Converts density-independent pixels to physical pixels for the current display and rounds
     * the result; for example, 10 dp at density 2.0 gives 20 px, which is how the list spacing is
     * sized.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Spreads grid spacing so that every cell gets the same total horizontal inset, whatever its
     * column. With includeEdge the outer sides and the first row's top also get the full spacing;
     * without it, only the gaps between cells do.
     */
    public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public SpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            // Cells are taken as filling rows in adapter order, one span each, so position modulo
            // spanCount is the column.
            int column = position % spanCount; // item column
            if (includeEdge) {
                // With spanCount 3 and spacing 30: column 0 gets left 30 and right 10, column 1
                // gets 20 and 20, column 2 gets 10 and 30. Every gap between cells totals 30, and
                // both outer sides are 30.
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;
                // Only the first row gets a top inset, while every row gets a bottom one, so
                // vertical gaps are not doubled. With onCreate's single column, only item 0 has a
                // top inset.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // With spanCount 3 and spacing 30, left and right come out as 0/20, 10/10 and
                // 20/0, giving 30-pixel gaps between cells and none at the outer sides.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                // Every row except the first gets a top inset, so space appears only between rows.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * Inflates a fresh preview layout, stores its views in the activity fields and creates the
     * dialog without showing it; PreviewLoadTask shows it only once a thumbnail has loaded. The
     * fields must be assigned before the task starts, because its onPostExecute writes into them.
     */
    private void showPreviewDialog(String URL) { //DIALOG MOSAIK
        View dialogView = LayoutInflater.from(this).inflate(R.layout.fragment_dialog_check, null);
        displayImage = dialogView.findViewById(R.id.display_image);
        playIcon = dialogView.findViewById(R.id.playIcon);
        imageLayout = dialogView.findViewById(R.id.URL_image_layout);
        saveButton = dialogView.findViewById(R.id.btnSave);
        descriptionText = dialogView.findViewById(R.id.textDesc);
        previewDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(dialogView)
                .setNeutralButton(getResources().getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setCancelable(true)
                .setIcon(R.mipmap.ic_launcher)
                .create();
        previewDialog.setCanceledOnTouchOutside(true);
        // The window is sized to wrap its content. The dialog is created here but shown later from
        // PreviewLoadTask.onPostExecute.
        previewDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Receives the link already cut down by handleUrl; the page is loaded off the main thread.
        new PreviewLoadTask().execute(URL);

    }

    /**
     * Explains why storage access is needed and offers a way to the system settings, where
     * permission can still be granted after a refusal. Cancel only closes the dialog.
     */
    private void showPermissionDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_appPer_title));
        builder.setMessage(getResources().getString(R.string.dialog_appPer_dec));
        builder.setPositiveButton(getResources().getString(R.string.dialog_goTOSettings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                openAppSettings();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI selects this app's own details page in the system settings.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 101);
    }

    /**
     * Reached from the action-bar help item, and once from showFirstRunHelp.
     */
    private void showHelpDialog() {
        HelpDialogFragment dialog = new HelpDialogFragment();
        dialog.show(getSupportFragmentManager(), "HelpDialog");
    }

    /**
     * Appends one entry per path from FileScanner to whatever items already holds; it does not
     * clear the list first. Titles drop the last extension, so "TeltaTra-Video_2.mp4" becomes
     * "TeltaTra-Video_2". A null or empty result still refreshes the adapter.
     */
    private void loadSavedFiles() {
        savedPaths = FileScanner.getSavedFiles(this);
        if ((savedPaths != null) && (savedPaths.size() != 0)) {
            for (int i = 0; i < savedPaths.size(); i++) {
                // Each entry holds the title, the formatted size and the full path. The size is
                // read from disk when the list is built, so it reflects the file at that moment.
                DownloadItem item = new DownloadItem(new File(savedPaths.get(i)).getName().replaceFirst("[.][^.]+$", ""), DialogHelper.formatFileSize(new File(savedPaths.get(i)).length()), savedPaths.get(i));
                items.add(item);
            }
        }
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Called from the Download button and from checkClipboard. The text goes into the field first,
     * so a later clipboard check sees the same string and does not run again. The checks then run
     * in this order: network, empty text, the word "instagram", extraction of an http link,
     * removal of a query string, and DialogHelper.isValidUrl. The first check that fails shows its
     * error dialog and returns; only a link that passes every check opens the preview.
     */
    public void handleUrl(String URL) { //RUN AFTER CLICK DOWNLOAD BUTTON OR CLIPBOARD CHECK
        linkEditText.setText(URL);
        try {
            // Trimming affects only the checks below; the field still shows the untrimmed text set
            // above.
            String trimmedUrl = URL.trim();
            Log.d("------Str >>", trimmedUrl);
            if (dialogHelper.isNetworkAvailable(this)) {
                if (trimmedUrl.equals("")) {
                    Log.d("------StrEmpty >>", trimmedUrl);
                    dialogHelper.showErrorDialog(getResources().getString(R.string.dialog_error_URLempty_title),
                            getResources().getString(R.string.dialog_error_URLempty_message));
                    return;
                } else {
                    // String.contains is case-sensitive, so only the lowercase word passes;
                    // anything else gets the invalid-URL error.
                    if (trimmedUrl.contains("instagram")) {
                        Log.d("------UpdateCheck >>", trimmedUrl);
                        RegexHelper regexHelper = new RegexHelper();
                        // The link is cut out of the text with a pattern beginning at "http". An
                        // empty result means no link was found and ends with the invalid-URL
                        // error.
                        String updateString = regexHelper.extract(trimmedUrl, "(http(.*))"); //Extract URL
                        Log.d("------UpdateStr >>", updateString);
                        // Starts the permission request and shows the settings dialog when storage
                        // access is missing, but does not stop here; the preview path continues
                        // whatever the answer.
                        if (! checkStoragePermission()) {showPermissionDialog();}
                        if (updateString.equals("")) {
                            Log.d("------UpdateStrExit >>", updateString);
                            dialogHelper.showErrorDialog(getResources().getString(R.string.dialog_error_URLinvalid_title),
                                    getResources().getString(R.string.dialog_error_URLinvalid_message));
                            return;
                        } else {
                            // Runs only when a '?' is present. The second pattern ends at a
                            // literal '?', so the query part is left out of the link that is
                            // checked and previewed.
                            if (updateString.contains("?")) {
                                updateString = regexHelper.extract(updateString, "(http(.*))\\?"); //remove extra parameter
                                Log.d("------UpdateStr? >>", updateString);
                            }
                            // An empty result after the query is cut ends with the empty-URL error
                            // rather than the invalid-URL one.
                            if (updateString.equals("")) {
                                Log.d("------UpdateStr?Exit >>", updateString);
                                dialogHelper.showErrorDialog(getResources().getString(R.string.dialog_error_URLempty_title),
                                        getResources().getString(R.string.dialog_error_URLempty_message));
                                return;
                            }
                            if (dialogHelper.isValidUrl(updateString)) {
                                Log.d("_---------Check1", "Pass >> " + updateString);
                                showPreviewDialog(updateString);
                            } else {
                                dialogHelper.showErrorDialog(getResources().getString(R.string.dialog_error_URLinvalid_title),
                                        getResources().getString(R.string.dialog_error_URLinvalid_message));
                                return;
                            }
                        }

                    } else {
                        dialogHelper.showErrorDialog(getResources().getString(R.string.dialog_error_URLinvalid_title),
                                getResources().getString(R.string.dialog_error_URLinvalid_message));
                        return;
                    }
                }
            } else {
                dialogHelper.showErrorDialog(getResources().getString(R.string.dialog_error_networkOff_title),
                        getResources().getString(R.string.dialog_error_networkOff_message));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a freshly saved file at index 0, so the newest download is listed first; with
     * updateList false it only refreshes the adapter. Both download tasks pass true, after their
     * streams are closed, so the size read here is final.
     */
    public void addDownloadedItem(boolean updateList, String path) {
        try {
            Log.d("AAA", "updateAdapter: update");
            File file = new File(path);
            if (updateList) {
                items.add(0, new DownloadItem(file.getName().replaceFirst("[.][^.]+$", ""), DialogHelper.formatFileSize(file.length()), path));
            }
            itemAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whether write-storage permission is already granted. When it is not, it starts the
     * system request with code 112 and returns false at once; the user's answer arrives later in
     * onRequestPermissionsResult. A false result therefore means "not yet", and onCreate leaves
     * the follow-up work to that callback.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkStoragePermission() {
        boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            Log.d("-D", "--------------------------------------------- No");
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
            return hasPermission;
        } else {
            Log.d("-D", "--------------------------------------------- Ok");
            return hasPermission;
        }
    }

    /**
     * Runs on every resume. A clipboard text containing "instagram" opens the preview only if it
     * differs from the field's text, which handleUrl keeps in sync, so coming back with the same
     * link still copied does not reopen the preview. isFirstRun is consulted only after that
     * comparison, so its one-time flag is spent on the first differing clipboard, and that
     * clipboard is ignored.
     */
    public void checkClipboard() {
        Log.d("-D", "---Chopy---");
        ClipboardReader clipboardReader = new ClipboardReader();
        String clipboardURL = clipboardReader.readClipboard(this);
        if (!clipboardURL.equals(linkEditText.getText().toString())) {
            if (! isFirstRun()) {
                if (clipboardURL.contains("instagram")) {
                    handleUrl(clipboardURL);
                }
            }
        }
    }

    /**
     * The thresholds (zero install days, three launches) are passed to RateDialogBuilder, which
     * decides in showIfNeeded whether to prompt. onCreate calls this only when permission is held
     * and the network is up.
     */
    public void showRateDialog(){
        new RateDialogBuilder(this)
                .setInstallDays(0)
                .setLaunchTimes(3)
                .setMessage(getResources().getString(R.string.dialog_rateMyApp))
                .setPackageName(getResources().getString(R.string.dialog_myAppPackage))
                .showIfNeeded();
    }

    public void showFirstRunHelp() {
        // The flag defaults to true when it is absent, so help shows on the first call. It is then
        // stored as false, written asynchronously by apply, and never shown again automatically.
        if (getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("firstRunShowHelp", true)) {
            showHelpDialog();
            //show Help Menu
            getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("firstRunShowHelp", false).apply();
        }
    }

    /**
     * This is not a pure check: the first call ever returns true and clears the flag, and every
     * later call returns false. It shares the "PREFERENCE" file with the help flag, but the two
     * flags are independent.
     */
    public boolean isFirstRun() {
        if (getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isFirstRunVer", true)) {
            getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isFirstRunVer", false).apply();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back sends the home screen to the front instead of finishing this activity, so the
        // screen stays as it was, and returning to it goes through onResume and its clipboard
        // check.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        startActivity(homeIntent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) { //HANDLE ALL CLICK
            case R.id.downloadBtn:
                // Validation and the preview both happen in handleUrl, using whatever the field
                // currently holds.
                handleUrl(linkEditText.getText().toString());
                break;
            case R.id.buttonPaste:
                ClipboardReader clipboardReader = new ClipboardReader();
                // Paste only fills the field without validating it; the user still presses
                // Download to run handleUrl.
                linkEditText.setText(clipboardReader.readClipboard(this));
                break;
            case R.id.buttonGoto:
                dialogHelper.openInstagram();
                break;
        }
    }

    /**
     * The order here matters: dialogHelper must exist before anything that reports errors, and the
     * list and adapter must exist before the first loadSavedFiles or download adds to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {// START HERE
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        dialogHelper = new DialogHelper(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        items = new ArrayList<>();
        itemAdapter = new ItemAdapter(this, items);

        recyclerView = findViewById(R.id.recycler_view);
        // A one-column grid behaves as a vertical list; the decoration's spanCount of 1 must match
        // the layout's span count.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(1, dpToPx(10), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(itemAdapter);

        linkEditText = findViewById(R.id.editTextLink);
        // TYPE_NULL keeps the soft keyboard from opening, so the field is filled only by paste,
        // the clipboard check or handleUrl.
        linkEditText.setInputType(InputType.TYPE_NULL);
        downloadButton = findViewById(R.id.downloadBtn);
        downloadButton.setOnClickListener(this);
        gotoButton = findViewById(R.id.buttonGoto);
        gotoButton.setOnClickListener(this);
        pasteButton = findViewById(R.id.buttonPaste);
        pasteButton.setOnClickListener(this);

        // Help, the saved list and the rate prompt run here only when permission is already held.
        // Otherwise the request started by checkStoragePermission leads to
        // onRequestPermissionsResult, which repeats help and the list but not the rate prompt.
        if (checkStoragePermission()) {
            showFirstRunHelp();
            loadSavedFiles();
            if (dialogHelper.isNetworkAvailable(this)){showRateDialog();}
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the help item is handled here; every other item goes to the superclass, whose
        // result is returned.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_help:
                showHelpDialog();
                break;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {  // STATE... PAUSE
        super.onPause();
        Log.d("STATE", "- Bye");
    }

    @Override //PERMISSION REQUEST CODE = 112
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 112 matches the request made in checkStoragePermission. grantResults can be empty
        // when the request is interrupted, and the length check treats that as not granted,
        // leaving the list empty.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("-D", "--- " + requestCode);
        switch (requestCode) {
            case 112:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("-D", "--------------------------------------------- Permissions Grants");
                    showFirstRunHelp();
                    // Covers the case where onCreate skipped loading because the permission was
                    // missing at launch.
                    loadSavedFiles();
                }
        }

    }

    @Override
    public void onResume() {  // STATE... RESUME
        super.onResume();
        Log.d("STATE", "- Welcome Back");
        // onResume also follows onCreate, so the clipboard is checked at launch as well as on
        // every return to the screen.
        checkClipboard();
    }

    /**
     * Takes one URL. doInBackground loads the page with jsoup, reads the og:image, og:video and
     * og:description meta tags, and decodes og:image into a Bitmap. The URL and description fields
     * it sets are read on the UI thread in onPostExecute, which fills the preview dialog and sets
     * up its Save button. A null Bitmap means failure and no preview.
     */
    private class PreviewLoadTask extends AsyncTask<String, Void, Bitmap> { //TAKES LINK INTO DIALOG MOSAIK... SHOW WHEN CLICK DOWNLOAD
        ProgressDialog progressDialog;
        String ImgURL = "";
        String VideoURL = "";
        String description = "";
        long startTime;
        long endTime;
        Bitmap image = null;
        String url = "";
        org.jsoup.Connection jConnect;
        org.jsoup.nodes.Document doc = null;
        HttpURLConnection http;
        InputStream in;

        @Override
        protected Bitmap doInBackground(String... urls) { //PARSING READ HTML

            try {
                url = urls[0];
               if (url.contains("http://")) {
                   url = url.replace("http:", "https:");
                   Log.d("_----Check1", "Converted >> " + url);
               }
                Log.d("-D", "---- CHECK 0 here");
                try {
                    Log.d("-D", "I'm trying to connect");
                    // ignoreHttpErrors keeps non-2xx responses from throwing so the status can be
                    // checked below; redirects are followed before the status is read.
                    jConnect = org.jsoup.Jsoup.connect(url).ignoreHttpErrors(true).followRedirects(true);
                    // jsoup's timeout is in milliseconds, so the page request gets 18 seconds.
                    jConnect.timeout(18000).execute();
                    Log.d("-D", "---CONNECTION ESTABLISTED");
                    int statusCode = jConnect.response().statusCode();
                    Log.d("-D", "---- Cool Check----");
                    // Only status 200 goes on; any other status returns null at once, which
                    // onPostExecute treats as failure.
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        Log.d("-D", "--------PAGE OK");
                        startTime = System.currentTimeMillis();
                        // get() supplies the parsed document; the time between startTime and
                        // endTime is only logged.
                        doc = jConnect.get();
                        endTime = System.currentTimeMillis();
                    } else {
                        Log.d("-D", "--------PAGE not OK");
                        return image;
                    }
                }catch(UnknownHostException e1){
                    Log.d("-D", "Unknown host caught");
                    e1.printStackTrace();
                    } catch(Exception e2){
                        Log.d("-D", "shit happenede here ");
                        e2.printStackTrace();
                    }
                    Log.d("-D", "----- 2Time Took: "+ (endTime - startTime));
                    Log.d("-D", "---Check 1- ok con");
                    if (doc != null) {
                        // og:image is required: without it no other tag is read and no Bitmap is
                        // made, while video and description are optional.
                        Element imageMeta = doc.select("meta[property=og:image]").first();
                        if (imageMeta != null) {
                            Log.d("-D", "bang 1");
                            ImgURL = imageMeta.attr("content");
                            Element videoMeta = doc.select("meta[property=og:video]").first();
                            if (videoMeta != null) {
                                Log.d("-D", "bang 2");
                                VideoURL = videoMeta.attr("content");
                            }
                            Element descriptionMeta = doc.select("meta[property=og:description]").first();
                            if (descriptionMeta != null) {
                                Log.d("-D", "bang 3");
                                // trim the description at "-"
                                description = org.apache.commons.lang3.StringUtils.substringBefore(descriptionMeta.attr("content"), "-");
                            }
                            try {
                                Log.d("-D", "------------------- bang the img");
                                // The thumbnail always comes from og:image, even for a video post;
                                // the video URL is kept only for Save. An empty ImgURL makes new
                                // URL throw MalformedURLException, which is caught below and
                                // leaves image null.
                                URL urlImg = new URL(ImgURL);
                                http = (HttpURLConnection) urlImg.openConnection();
                                http.setReadTimeout(readTimeout); //milliseconds
                                http.setConnectTimeout(connectTimeout); //milliseconds

                                in = new BufferedInputStream(http.getInputStream());
                                // decodeStream returns null when the bytes are not a decodable
                                // image, which also ends with no preview.
                                image = BitmapFactory.decodeStream(in); //CONVERT TO MG
                            }catch(UnknownHostException e1){
                                Log.d("-D", "Unknown host caught2");
                                e1.printStackTrace();
                            } catch(Exception e2){
                                Log.d("-D", "shit happenede here2 ");
                                e2.printStackTrace();
                            } finally {
                                // An IOException from close leaves this block and is caught by the
                                // outer handler, and image keeps whatever was decoded before.
                                Log.d("-D", "DISccount conn of MG");
                                if (http != null) {
                                    http.disconnect();
                                }
                                if (in != null) {
                                    in.close();
                                }
                            }
                        }
                    }
                } catch(MalformedURLException e) {
                    e.printStackTrace();
                } catch(IOException e) {
                    e.printStackTrace();
                }
                return image;
            }

        @Override
        protected void onPreExecute() {
            // The spinner cannot be cancelled, so the screen is blocked until onPostExecute; every
            // return path there dismisses it.
            super.onPreExecute();
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.checkingURL));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final Bitmap result) { //PRINT MG TO DIALOG
            super.onPostExecute(result);
            // Final copies are needed because the anonymous Save listeners below capture them.
            final String savedImgURL = ImgURL;
            final String savedVideoURL = VideoURL;
            final String savedDescription = description;
            // A null Bitmap stands for every failure in doInBackground: a non-200 status, a
            // connection error, a missing og:image or an undecodable image. Only the spinner is
            // closed, and no message is shown.
            if (result == null) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                return;
            }
            if ((VideoURL.equals("")) && (ImgURL.equals(""))) {}
            // An empty description hides its text view instead of leaving a blank line.
            if (description.equals("")) {
                descriptionText.setVisibility(View.GONE);
            } else  {
                descriptionText.setText(savedDescription);
            }
            // Image only: the play icon is hidden. Video only: the play icon stays visible. Both
            // URLs set: the last branch keeps the play icon as well.
            if ((VideoURL.equals("")) && (!ImgURL.equals(""))) {
                Log.d("-D", "-------------- 1");
                playIcon.setVisibility(View.GONE);
                displayImage.setImageBitmap(result);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } else if ((!VideoURL.equals("")) && (ImgURL.equals(""))) {
                Log.d("-D", "-------------- 2");
                displayImage.setImageBitmap(result);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } else if ((VideoURL.equals("")) || (ImgURL.equals(""))){
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                dialogHelper.showErrorDialog(getResources().getString(R.string.dialog_error_URLcheck_title),
                        getResources().getString(R.string.dialog_error_URLcheck_message));
                return;
            }else {
                Log.d("-D", "-------------- 3");
                displayImage.setImageBitmap(result);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
            // The dialog is shown only after its views have been filled.
            previewDialog.show();

            // Save downloads the video when og:video was found and the image otherwise; either way
            // the preview closes as the download starts.
            if (VideoURL.equals("")) { //SET Button orders
                saveButton.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        new ImageDownloadTask().execute(savedImgURL);
                        previewDialog.dismiss();
                    }
                });
            } else {
                saveButton.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        new VideoDownloadTask().execute(savedVideoURL);
                        previewDialog.dismiss();
                    }
                });
            }

        }
    }

    /**
     * Closes the streams of a download that failed midway and, when its file was opened, removes
     * the partial file. Either stream may be null.
     */
    private void discardPartialDownload(FileOutputStream output, InputStream input, File file) {
        // Both closes share one try, so if the output close throws, the input stream is left open,
        // but the partial file is still removed below.
        try {
            if (output != null) {
                output.close();
            }
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A non-null output means this download created the file; when the failure came before
        // that, nothing was written and nothing is deleted.
        if (output != null) {
            file.delete();
        }
    }

    /**
     * Downloads one image to saveDir under the first unused TeltaTra-Image_N.jpg name and adds it
     * to the top of the list. Returns the file path, or null on any failure; in that case the
     * dialog is closed, with a message only when saveDir can't be made.
     */
    private class ImageDownloadTask extends AsyncTask<String, String, String> {
        /**
         * These are fields rather than locals so that the catch block can pass them to
         * discardPartialDownload and onPostExecute can read file.
         */
        HttpURLConnection connection;
        ProgressDialog progressDialog;
        InputStream imageStream;
        FileOutputStream output;
        String fileName;
        File file;

        @Override
        protected String doInBackground(String... urls) {

            try {
                URL url = new URL(urls[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(readTimeout); // milliseconds
                connection.setConnectTimeout(connectTimeout); // milliseconds
                imageStream = connection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(imageStream, 5 * 1024);

                // getContentLength returns -1 when the server sends no length, and -1/1000 then
                // gives a max of 0. For 2,500,000 bytes the max is 2500, matching progress counted
                // in whole 1000-byte units.
                int fileSize = connection.getContentLength();
                progressDialog.setMax(fileSize / 1000);
                Log.i("------", "image file size: " + fileSize);

                // Uses the folder if it exists and otherwise tries to create it; if creation
                // fails, the toast is posted to the UI thread and null is returned.
                if (saveDir.exists() ? true : saveDir.mkdirs()) {
                    int num = 1;
                    fileName = imagePrefix + num + ".jpg";
                    file = new File(saveDir, fileName);

                    // Probing starts at 1 and stops at the first free number: with _1 and _2
                    // taken, _3.jpg is chosen. Gaps are reused, so if only _2 exists, _1 is
                    // chosen.
                    while (file.exists()) {
                        num++;
                        fileName = imagePrefix + num + ".jpg";
                        file = new File(saveDir, fileName);
                    }
                    output = new FileOutputStream(file);

                    byte[] buffer = new byte[1024];
                    int readBytes = 0, totalRead = 0;
                    while ((readBytes = bis.read(buffer)) != -1) {
                        totalRead += readBytes;
                        // The running total in kilobytes travels as a String to onProgressUpdate,
                        // which parses it back to an int.
                        publishProgress("" + totalRead / 1000);
                        output.write(buffer, 0, readBytes);
                    }
                    output.flush();
                    output.close();
                    bis.close();
                    connection.disconnect();
                    // The path is returned only after the streams are closed, so the size read in
                    // addDownloadedItem is final.
                    return file.toString(); // exit
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_errorCode8), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (UnknownHostException e) {
                Log.d("-D", "Unknown host caught");
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                // Any other failure, including one during the copy, closes the streams and deletes
                // a partly written file.
                discardPartialDownload(output, imageStream, file);
            } finally {
                // Disconnect runs on both success and failure; on success it follows the
                // disconnect already done above.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is created before doInBackground starts, which calls setMax on it. The
            // number format shows current and maximum in kb.
            super.onPreExecute();
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle(getResources().getString(R.string.progress_title));
            progressDialog.setMessage(getResources().getString(R.string.progress_message));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) { //For change Text
            // A null result covers both errors and a folder that could not be created; the dialog
            // closes without adding to the list.
            if (result == null) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                return;
            }
            // file holds the same path that was returned as result.
            addDownloadedItem(true, file.toString());
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_saveImage), Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if (progressDialog != null) {
                progressDialog.setProgress(Integer.parseInt(progress[0]));
            }
        }
    }

    /**
     * Same flow as ImageDownloadTask, with TeltaTra-Video_N.mp4 names and an 8129-byte buffer.
     * total is a long, so the byte count does not overflow int for files past 2 GB.
     */
    private class VideoDownloadTask extends AsyncTask<String, String, String> {
        /**
         * Fields for the same reason as in ImageDownloadTask: the catch block and onPostExecute
         * read them.
         */
        ProgressDialog progressDialog;
        HttpURLConnection connection;
        InputStream inputStream;
        FileOutputStream output;
        String fileName;
        File file;

        @Override
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(readTimeout); // milliseconds
                connection.setConnectTimeout(connectTimeout); // milliseconds
                inputStream = connection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(inputStream, 8129);

                // The same -1 rule applies: with no length from the server the bar's max is 0.
                int fileSize = connection.getContentLength();
                progressDialog.setMax(fileSize / 1000);
                // Checking file
                if (saveDir.exists() ? true : saveDir.mkdirs()) {
                    int num = 1;
                    fileName = videoPrefix + num + ".mp4";
                    Log.i("DVID123", " name: " + fileName);
                    file = new File(saveDir, fileName);

                    // Same probing as for images, but videos and images are numbered separately
                    // because their prefixes differ.
                    while (file.exists()) {
                        num++;
                        fileName = videoPrefix + num + ".mp4";
                        file = new File(saveDir, fileName);
                    }

                    output = new FileOutputStream(file);
                    byte[] buffer = new byte[8129];
                    long total = 0L;
                    int readBytes;

                    while ((readBytes = bis.read(buffer)) != -1) {
                        total += readBytes;
                        // Only total / 1000 reaches the int progress bar; for example, 50,000,000
                        // bytes shows as 50000 kb.
                        publishProgress("" + total / 1000);
                        output.write(buffer, 0, readBytes);
                    }
                    output.flush();
                    output.close();
                    bis.close();
                    connection.disconnect();
                    return file.toString(); // exit
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_errorCode7), Toast.LENGTH_LONG).show();
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Here there is no separate UnknownHostException branch, so a host error also
                // passes through discardPartialDownload, with output still null.
                discardPartialDownload(output, inputStream, file);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle(getResources().getString(R.string.progress_title));
            progressDialog.setMessage(getResources().getString(R.string.progress_message));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) { //For change Text
            // On failure only the progress dialog closes; any folder error was already reported by
            // the toast.
            if (result == null) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                return;
            }
            // The new video goes to the top of the list, the same as an image.
            addDownloadedItem(true, file.toString());
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_saveVideo), Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if (progressDialog != null) {
                progressDialog.setProgress(Integer.parseInt(progress[0])); // set progress
            }
        }
    }

}
