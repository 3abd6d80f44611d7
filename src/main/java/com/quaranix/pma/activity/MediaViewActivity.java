/*
 * Shows a single media item (a PDF, a video or a web link) chosen by the intent extras, and lets
 * the user save it for offline use or add it to a folder list. onCreate reads the extras, records
 * analytics, and calls checkType, which routes to initialisePDF, initialiseVideo or
 * initialiseWebView to set up the matching view. Downloads run in the inner DownloadFileAsync
 * task, which writes the file to external storage, marks rows as saved in the local database, and
 * updates the save button's progress images. Most methods share the fields type, itemId, url,
 * pdfFileName and progress. The save button's tag "true" marks an item as already saved, and save
 * and the progress code both rely on it.
 */
package com.quaranix.pma.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import com.brightcove.player.media.Catalog;
import com.brightcove.player.media.DeliveryType;
import com.brightcove.player.media.VideoListener;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BrightcovePlayer;
import com.brightcove.player.view.BrightcoveVideoView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.quaranix.pma.DataBaseManager;
import com.quaranix.pma.R;
import com.quaranix.pma.utils.DirectoryUtils;
import com.quaranix.pma.utils.DownloadManager;
import com.quaranix.pma.utils.FusedLocationService;
import com.quaranix.pma.utils.LanguageUtils;
import com.quaranix.pma.utils.NetworkUtils;
import com.quaranix.pma.utils.PDFViewer;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class MediaViewActivity extends BrightcovePlayer {
    /**
     * Dialog id handled by onCreateDialog; any other id gets no dialog.
     */
    private static final int DIALOG_DOWNLOAD_PROGRESS = 0;

    private Context context;
    private SharedPreferences sharedpreferences;

    private DataBaseManager dataBase;

    private String appName;

    // PDF
    private PDFViewer mPdfViewer;

    /**
     * Holds the most recent download task. It is replaced on each new download and cleared in
     * onDestroy, where a PDF download is also cancelled.
     */
    private DownloadFileAsync mDownloadFileAsync;
    /**
     * File name (a random UUID plus the item id, ending in .pdf) picked by doInBackground.
     * onPostExecute and save read it later to find the file in the temp folder and move it.
     */
    private String pdfFileName;
    private String pdfPath;

    /**
     * A single progress dialog shared by video catalog loading, web link loading and downloads.
     * Each new use replaces the reference, so only the latest dialog can be dismissed through it.
     */
    private ProgressDialog progress;

    // UI
    private ImageButton btsave, btplay, btemail, btfullscreen;
    private TextView tvpercentage;
    private TextView tvvideoname, tvvideodescription, tvvideopubdate;

    private LinearLayout llvideodetails, pdf_content, web_link_content;
    private ImageView ivpreview;
    private WebView webview;

    /**
     * Filled from intent extras in onCreate. url can be replaced later by a database value or by
     * the chosen video source URL, and type steers almost every branch in this class.
     */
    private String type, name, itemId, url, token, tag, thumbnail, videoDescription,
            videoPubDate, isSaved, parentId;
    private String from;

    WebtrendsDataCollector wtEvent;

    // PDF viewing and saving options
    private boolean isPDFSaveBtnClicked = false;
    /**
     * When true, viewing a PDF leaves it in the temp folder and shows no percentage. Saving then
     * needs a second download with isPDFSaveBtnClicked set, so that the progress and the database
     * update apply only to that explicit save.
     */
    private boolean isDisableSavingPDFOnViewingOn = false;
    /**
     * Web links are shown only when this resource flag is on; otherwise checkType sets up nothing
     * for type "weblinks".
     */
    private boolean isWeblinkFunctionalityEnabled = false;

    private FusedLocationService fusedLocationService;
    /**
     * Stored with each folder and video row; "en" is used until onCreate reads the current
     * language.
     */
    private String languageCode = "en";

    /**
     * Expects the extras "Type" and "IsSaved" to be present, because both values are dereferenced
     * further down without a null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //WebTrends
        WebtrendsConfigurator.ConfigureDC(this);
        setContentView(R.layout.activity_media_view);

        languageCode = LanguageUtils.getCurrentLanguageCode(this);

        // The video view field is assigned after setContentView and before super.onCreate, so it
        // is already set when the base class's onCreate runs.
        brightcoveVideoView = (BrightcoveVideoView) findViewById(R.id.bcvideo);

        super.onCreate(savedInstanceState);

        appName = getString(R.string.app_name);

        btsave = (ImageButton) findViewById(R.id.btsave);
        btplay = (ImageButton) findViewById(R.id.btplay);
        btemail = (ImageButton) findViewById(R.id.btemail);
        btfullscreen = (ImageButton) findViewById(R.id.btfullscreen);
        tvpercentage = (TextView) findViewById(R.id.tvpercentage);
        tvvideoname = (TextView) findViewById(R.id.tvvideoname);
        tvvideodescription = (TextView) findViewById(R.id.tvvideodescription);
        tvvideopubdate = (TextView) findViewById(R.id.tvvideopubdate);
        ivpreview = (ImageView) findViewById(R.id.ivpreview);
        pdf_content = (LinearLayout) findViewById(R.id.pdf_content);
        web_link_content = (LinearLayout) findViewById(R.id.web_link_content);
        webview = (WebView) findViewById(R.id.webview);
        // JavaScript is switched on for every media type, not only web links, because this runs
        // before the type is known.
        webview.getSettings().setJavaScriptEnabled(true);

        llvideodetails = (LinearLayout) findViewById(R.id.llvideodetails);

        context = getApplication();

        dataBase = DataBaseManager.instance();

        sharedpreferences = this.getSharedPreferences(appName, Context.MODE_PRIVATE);

        mPdfViewer = new PDFViewer(this, R.id.pdf_content);

        Bundle Extras = getIntent().getExtras();
        if (Extras != null) {
            type = Extras.getString("Type");
            name = Extras.getString("Name");
            itemId = Extras.getString("ItemId");
            url = Extras.getString("Url");
            isSaved = Extras.getString("IsSaved");
            token = Extras.getString("Token");
            tag = Extras.getString("Tag");
            from = Extras.getString("From");
            videoDescription = Extras.getString("Description");
            videoPubDate = Extras.getString("PubDate");
            parentId = Extras.getString("ParentId");

            // A missing thumbnail becomes an empty string, so the later image downloads always get
            // a non-null value.
            if (Extras.getString("Thumbnail") != null)
                thumbnail = Extras.getString("Thumbnail");
            else
                thumbnail = "";

            // PubDate arrives as a millisecond count and is reformatted with the pattern "MMM
            // dd,yyyy". If it is not a number, or is null, the exception is logged and the raw
            // value stays in use.
            try {
                Date date = new Date(Long.parseLong(videoPubDate));
                videoPubDate = new SimpleDateFormat("MMM dd,yyyy").format(date);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        // WebTrends
        wtEvent = WebtrendsDataCollector.getInstance();
        Map<String, String> metaData = new HashMap<String, String>();
        String contentGorup = "Media";
        try {
            // Logs one "<type> Viewed" media event for every screen opening, with empty metadata.
            wtEvent.onMediaEvent("Activity/MediaViewActivity", "onCreate", "method", metaData, contentGorup, name, type, type + " Viewed");
        } catch (IllegalWebtrendsParameterValueException e1) {
            e1.printStackTrace();
        }

        fusedLocationService = new FusedLocationService(this);
        Handler handler = new Handler();
        // After a one second delay, reads the fused location once. Only if a fix is available is a
        // second "<type> Accessed" event sent with latitude and longitude as strings; with no fix,
        // nothing is sent and nothing is retried.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Location location = fusedLocationService.getLocation();
                if (location != null) {
                    // WebTrends
                    Map<String, String> MetaData = new HashMap<String, String>();
                    String contentGorup = "Media";
                    MetaData.put("latitude", location.getLatitude() + "");
                    MetaData.put("longitude", location.getLongitude() + "");
                    try {
                        wtEvent.onMediaEvent("Activity/MediaViewActivity", "onCreate", "method", MetaData, contentGorup, name, type, type + " Accessed");
                    } catch (IllegalWebtrendsParameterValueException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 1000);

        getActionBar().setTitle(name);

        btplay.setVisibility(View.GONE);
        btemail.setVisibility(View.GONE);
        // Any tag other than "true" means not yet saved. The tag becomes "true" below when the
        // extras say the item is saved, or later when a download completes.
        btsave.setTag("false");

        isDisableSavingPDFOnViewingOn = getResources().getBoolean(R.bool.DisablePDFSavingOnViewing);
        isWeblinkFunctionalityEnabled = getResources().getBoolean(R.bool.EnableWebLinkFunctionality);

        // Must run after the resource flags are read, because initialiseWebView and the PDF paths
        // depend on them.
        checkType();

        // Check, if the saving process is completed, set the button properties.
        if (isSaved.equals("1")) {
            btsave.setTag("true");
            btsave.setImageResource(R.drawable.loading_8);
            tvpercentage.setText("100%");
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Showing the custom view together with the home-as-up arrow puts the inflated title
        // layout in place of the plain title set earlier.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);

        LayoutInflater inflator = this.getLayoutInflater();
        View customActioBarView = inflator.inflate(R.layout.custom_actionbar_other, null);

        final TextView actionBarTitleTextView = (TextView) customActioBarView
                .findViewById(R.id.actionbar_title);

        final TextView actionBarTitleBackTextView = (TextView) customActioBarView
                .findViewById(R.id.actionbar_backtitle);

        getActionBar().setCustomView(customActioBarView);

        actionBarTitleTextView.setText(getResources().getString(
                R.string.action_bar_media_title));

        // The back label shows the "From" extra, and tapping it closes the screen just like the
        // home arrow.
        actionBarTitleBackTextView.setText(from);
        actionBarTitleBackTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });
    }

    /**
     * Returns true only when the status is SUCCESS. For any other status it shows the Play
     * Services error dialog with request code 0 and returns false.
     */
    private boolean isGooglePlayServicesAvailable() {
        boolean result = false;

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS)
            result = true;
        else
            GooglePlayServicesUtil.getErrorDialog(status, this, 0).show();

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.other_activity, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home and FAQ are handled here and report true; any other item is passed to the base
        // class, whose result is returned.
        boolean result = true;

        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_faq) {
            Intent i = new Intent(this, FAQActivity.class);
            startActivity(i);
        } else {

            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Shows the saved FolderItemCount (0 if never set) on the mail item's action view. sendMail
     * increments that value and calls invalidateOptionsMenu, so this runs again and refreshes the
     * number.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final View count = menu.findItem(R.id.action_mail).getActionView();
        final TextView notifCount = (TextView) count.findViewById(R.id.tvfolderitemcount);

        int folderItemCount = sharedpreferences.getInt("FolderItemCount", 0);

        notifCount.setText(String.valueOf(folderItemCount));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only web link screens set up the WebView, so it is paused and resumed just for that
        // type.
        if (type.equals("weblinks"))
            webview.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (type.equals("weblinks"))
            webview.onResume();

    }

    /**
     * Releases the resources held for each type: the PDF viewer's memory, or the WebView, after
     * which that reference is set to null.
     */
    @Override
    protected void onDestroy() {
        // A PDF download still running is cancelled, so its result never reaches the released
        // viewer.
        if (type.equals("pdf") && mDownloadFileAsync != null)
            mDownloadFileAsync.cancel(true);
        mDownloadFileAsync = null;

        if (type.equals("pdf")) {
            mPdfViewer.clearMemory();
            mPdfViewer = null;
        }

        if (type.equals("weblinks")) {
            webview.destroy();
            webview = null;
        }

        // Garbage Collection
        System.gc();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog mProgressDialog;

        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS: // we set this to 0
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(getResources().getString(
                        R.string.progress_message_download_file));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                return mProgressDialog;
            default:
                return null;
        }
    }

    /**
     * The PDF check is a separate if, while video and weblinks are exclusive else-if branches. The
     * weblinks comparison ignores case and also needs the feature flag, whereas the other types
     * must match exactly in lower case.
     */
    private void checkType() {
        // Check, if the type is PDF.
        if (type.equals("pdf")) {
            initialisePDF();
        }

        // Check, if the type is Video.
        if (type.equals("video")) {
            initialiseVideo();
        } else if (type.equalsIgnoreCase("weblinks") && isWeblinkFunctionalityEnabled) {
            initialiseWebView();
        }
    }

    /**
     * A matching t_PDF row with IsSaved=1 means a stored copy exists. When online, the PDF is
     * still downloaded fresh from url. Only when offline is the stored Path shown, with url
     * replaced by the stored Url and the save button marked as saved.
     */
    private void initialisePDF() {
        // Set attributes.
        pdf_content.setVisibility(View.VISIBLE);
        brightcoveVideoView.setVisibility(View.GONE);
        btsave.setVisibility(View.VISIBLE);
        btemail.setVisibility(View.VISIBLE);

        // quoteSql turns the id into an escaped SQL literal, or into NULL, which matches no rows,
        // so a missing id takes the download branch.
        Cursor cursor = dataBase.select("SELECT Path,Url FROM t_PDF WHERE _id=" + quoteSql(itemId) + " AND IsSaved=1");

        if (cursor.getCount() > 0) {
            if (NetworkUtils.isConnected(context)) {
                mDownloadFileAsync = new DownloadFileAsync();
                mDownloadFileAsync.execute(url);
            } else {
                cursor.moveToFirst();

                // Get data from database.
                pdfPath = cursor.getString(cursor.getColumnIndex("Path"));
                mPdfViewer.showPDF(pdfPath);

                url = cursor.getString(cursor.getColumnIndex("Url"));

                btsave.setTag("true");
                btsave.setImageResource(R.drawable.loading_8);
            }
        } else {
            mDownloadFileAsync = new DownloadFileAsync();
            mDownloadFileAsync.execute(url);
        }
        cursor.close();
    }

    /**
     * A row in t_Video means the video was downloaded earlier. Its large image becomes the preview
     * and the item is marked saved. Otherwise the video metadata is fetched from the catalog using
     * the token.
     */
    private void initialiseVideo() {
        // Show video details (Name,Description,...)
        llvideodetails.setVisibility(View.VISIBLE);

        // Set attributes.
        btplay.setVisibility(View.VISIBLE);
        btemail.setVisibility(View.VISIBLE);

        tvvideoname.setText(name);
        tvvideodescription.setText(videoDescription);
        tvvideopubdate.setText(getResources().getString(R.string.last_modified) + ": " + videoPubDate);


        Cursor cursor = dataBase.select("SELECT Path,LargeImage,Url FROM t_Video WHERE VideoId=" + quoteSql(itemId));

        MediaController controller = new MediaController(MediaViewActivity.this);

        brightcoveVideoView.setMediaController(controller);

        // Check, if the video is downloaded.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            // Get data from database.
            String LargeImage = cursor.getString(cursor.getColumnIndex("LargeImage"));
            url = cursor.getString(cursor.getColumnIndex("Url"));

            // Set the preview.
            Bitmap bm = BitmapFactory.decodeFile(LargeImage);

            if (bm != null) {
                ivpreview.setImageBitmap(bm);
                ivpreview.setVisibility(View.VISIBLE);

                // Set visibility for video view to hidden.
                brightcoveVideoView.setVisibility(View.GONE);
            }

            btsave.setImageResource(R.drawable.loading_8);
            btsave.setTag("true");

            tvpercentage.setText("100%");
        } else {
            brightcoveVideoView.setVisibility(View.VISIBLE);

            // Create a video list.
            final List<Video> videoList = new ArrayList<Video>();

            // Create a new catalog instance with the token.
            final Catalog ct = new Catalog(
                    token);
            progress = new ProgressDialog(MediaViewActivity.this);
            progress.setMessage(getResources().getString(
                    R.string.progress_message_loading_video_data));
            progress.show();
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);

            // Both callbacks dismiss the progress dialog, so it closes whether the lookup succeeds
            // or fails.
            ct.findVideoByID(itemId, new VideoListener() {
                // Define what to do when you receive the Video object.
                public void onVideo(Video video) {
                    HashMap<Double, String> videoSizeUrl = new HashMap<Double, String>();
                    videoList.add(video);
                    // The catalog video is added to the player here, so playVideo can later start
                    // it when there is no downloaded local copy.
                    brightcoveVideoView.addAll(videoList);

                    Map<DeliveryType, SourceCollection> sourcesCollections = video
                            .getSourceCollections();

                    SourceCollection collection = sourcesCollections
                            .get(DeliveryType.MP4);

                    // MP4 sources are preferred and FLV is the fallback. If neither exists, url is
                    // left unchanged and the play, save and mail buttons stay hidden.
                    if (collection == null) {
                        collection = sourcesCollections.get(DeliveryType.FLV);
                    }

                    if (collection != null) {
                        Set<Source> sources = collection.getSources();

                        // Iterate through the sources,
                        for (Source source : sources) {
                            // Get the source as a map.
                            Map<String, Object> sourcemap = source
                                    .getProperties();

                            // Sources are keyed by their "size" property parsed as a double. Two
                            // sources with the same size keep only the URL put last, and a missing
                            // or non-numeric size throws inside this callback.
                            videoSizeUrl.put(
                                    Double.valueOf((String) sourcemap
                                            .get("size")),
                                    (String) sourcemap.get("url"));
                        }

                        // Sort worse video quality to the top.
                        TreeMap<Double, String> map = new TreeMap<Double, String>(
                                videoSizeUrl);

                        // Get a set of the entries
                        Set<Map.Entry<Double, String>> set = map.entrySet();

                        // Get an iterator
                        Iterator<Map.Entry<Double, String>> i = set.iterator();

                        // url is assigned before the break check, so it ends as the second
                        // smallest source. For example, sizes 1.2e6, 3.4e6 and 5.0e6 select the
                        // 3.4e6 URL, and a single source selects that one.
                        int j = 0;
                        while (i.hasNext()) {
                            Map.Entry<Double, String> me = i.next();
                            url = me.getValue();

                            // Stop at the second smallest source.
                            if (j == 1)
                                break;

                            j++;
                        }

                        btplay.setVisibility(View.VISIBLE);
                        btsave.setVisibility(View.VISIBLE);
                        btemail.setVisibility(View.VISIBLE);
                    }

                    progress.dismiss();
                }

                @Override
                public void onError(String arg0) {
                    progress.dismiss();
                }
            });

        }
        cursor.close();
    }

    /**
     * Does nothing visible except a toast when offline, so the web content area stays hidden. When
     * online, myClient dismisses the loading dialog once the page finishes or fails.
     */
    private void initialiseWebView() {
        if (NetworkUtils.isConnected(context)) {
            // Set attributes.
            web_link_content.setVisibility(View.VISIBLE);
            brightcoveVideoView.setVisibility(View.GONE);
            pdf_content.setVisibility(View.GONE);
            btsave.setVisibility(View.INVISIBLE);
            tvpercentage.setVisibility(View.INVISIBLE);
            btemail.setVisibility(View.VISIBLE);
            webview.getSettings().setPluginState(WebSettings.PluginState.ON);
            webview.getSettings().setAppCacheEnabled(true);
            webview.getSettings().setSaveFormData(true);

            webview.setWebChromeClient(new WebChromeClient());
            webview.setWebViewClient(new myClient());

            progress = new ProgressDialog(MediaViewActivity.this);
            progress.setMessage(getResources().getString(R.string.progress_message_loading_web_link));
            progress.show();
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);

            webview.loadUrl(url);
        } else {
            Toast.makeText(
                    context,
                    getResources().getString(
                            R.string.toast_you_are_not_connected_to_Wi_fi),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Click handler from the layout. The play button image changes to the faded icon only when a
     * connection exists and playback begins.
     */
    public void playVideo(View v) {
        if (!NetworkUtils.isConnected(context)) {
            Toast.makeText(context,
                    getResources().getString(R.string.toast_you_are_not_connected_to_Wi_fi), Toast.LENGTH_LONG).show();
        } else {
            btplay.setImageResource(R.drawable.play_fade);
            playVideo();
        }
    }

    /**
     * Switches between states using the button's tag. The tag must start as "fullscreen" or
     * "normalscreen"; any other tag leaves the screen as it is.
     */
    public void fullScreen(View v) {
        if (btfullscreen.getTag().toString().equals("fullscreen")) {
            llvideodetails.setVisibility(View.GONE);
            fullScreen();
            btfullscreen.setTag("normalscreen");
        } else {
            if (btfullscreen.getTag().toString().equals("normalscreen")) {
                llvideodetails.setVisibility(View.VISIBLE);
                normalScreen();
                btfullscreen.setTag("fullscreen");
            }
        }
    }

    /**
     * A row in t_Video means a local copy exists, and its Path is added as a new video. Without a
     * row, start plays whatever initialiseVideo's catalog callback added.
     */
    private void playVideo() {
        // Set visibility for image preview to hidden.
        ivpreview.setVisibility(View.GONE);

        brightcoveVideoView.setVisibility(View.VISIBLE);

        Cursor cursor = dataBase.select("SELECT Path FROM t_Video WHERE VideoId=" + quoteSql(itemId));

        // Check, if the video is downloaded.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            String VideoPath = cursor.getString(cursor.getColumnIndex("Path"));

            List<Video> videoList = new ArrayList<Video>();

            // Converting the file path to a Uri and back gives a plain path string for
            // createVideo, not a file: URI.
            Uri uri = Uri.parse((new File(VideoPath)).toString());
            videoList.add(Video.createVideo(uri.toString()));

            brightcoveVideoView.addAll(videoList);
        }
        cursor.close();

        brightcoveVideoView.start();
    }

    /**
     * A tag of "true" means the item is already saved, so repeated taps do nothing. Offline taps
     * only show a toast.
     */
    public void save(View v) {
        if (!btsave.getTag().equals("true")) {
            if (!NetworkUtils.isConnected(context)) {
                Toast.makeText(context, getResources().getString(R.string.toast_you_are_not_connected_to_Wi_fi), Toast.LENGTH_LONG).show();
            } else {
                if (type.equals("video")) {
                    mDownloadFileAsync = new DownloadFileAsync();
                    mDownloadFileAsync.execute(url);
                } else if (type.equals("pdf")) {
                    // The tag is set before the work starts, so a second tap during the download
                    // or move is ignored.
                    btsave.setTag("true");
                    // With the viewing restriction on, the viewed file was never kept, so it is
                    // downloaded again with isPDFSaveBtnClicked set; onPostExecute then moves it
                    // and updates the database.
                    if (isDisableSavingPDFOnViewingOn) {
                        isPDFSaveBtnClicked = true;
                        mDownloadFileAsync = new DownloadFileAsync();
                        mDownloadFileAsync.execute(url);
                    } else {
                        // With the restriction off, the PDF downloaded for viewing is still in the
                        // temp folder under pdfFileName. It is moved to the PDF folder, and every
                        // t_PDF row with this Url gets the new path and IsSaved=1.
                        File fromdir = new File(Environment
                                .getExternalStorageDirectory()
                                + "/"
                                + appName
                                + "/"
                                + getResources().getString(
                                R.string.tag_folder_temp));
                        File todir = new File(Environment
                                .getExternalStorageDirectory()
                                + "/"
                                + appName
                                + "/"
                                + getResources().getString(
                                R.string.tag_folder_pdf));

                        DirectoryUtils.moveFile(fromdir.getPath(), pdfFileName,
                                todir.getPath());

                        dataBase.sqlCommand("UPDATE t_PDF"
                                + " SET Path="
                                + quoteSql(todir.getPath()
                                + "/"
                                + pdfFileName)
                                + ",IsSaved=1 WHERE Url="
                                + quoteSql(url));
                    }
                }
            }
        }
    }

    /**
     * Despite its name, adds the item to the folder table instead of sending anything. It logs the
     * button click and skips duplicates with the same ItemId and Type, then stores a row and
     * increments FolderItemCount.
     */
    public void sendMail(View v) {

        WebtrendsDataCollector wtEvent = WebtrendsDataCollector.getInstance();
        try {
            Map<String, String> MetaData = new HashMap<String, String>();
            MetaData.put("Type", type);
            MetaData.put("Url", url);
            wtEvent.onButtonClick("Media Screen", "Email Button Click", "click", MetaData);
        } catch (IllegalWebtrendsParameterValueException e1) {
            e1.printStackTrace();
        }

        Cursor cursor = dataBase.select("SELECT * FROM t_Folder WHERE ItemId="
                + quoteSql(itemId) + " AND Type=" + quoteSql(type));

        if (cursor.getCount() > 0) {
            Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(
                            R.string.toast_this_media_item_has_been_already_added_to_cart),
                    Toast.LENGTH_SHORT).show();
        } else {

            String image = "";
            if (type.equals("video")) {
                // Only videos carry an image. The thumbnail named <itemId>_T.jpg is taken from the
                // videos folder when the item is saved, otherwise from the temp folder, and moved
                // into the folder directory. The stored Image is that full new path; for other
                // types it stays empty.
                image = itemId + "_T.jpg";

                File fromdir;

                if (isSaved.equals("1")) {
                    fromdir = new File(Environment
                            .getExternalStorageDirectory()
                            + "/"
                            + appName
                            + "/"
                            + getResources().getString(
                            R.string.tag_folder_videos));
                } else {
                    fromdir = new File(Environment
                            .getExternalStorageDirectory()
                            + "/"
                            + appName
                            + "/"
                            + getResources().getString(
                            R.string.tag_folder_temp));
                }

                File todir = new File(Environment.getExternalStorageDirectory()
                        + "/"
                        + appName
                        + "/"
                        + getResources().getString(R.string.tag_folder_folder));

                DirectoryUtils.moveFile(fromdir.getPath(), image,
                        todir.getPath());

                image = todir.getPath() + "/" + image;
            }

            // Find the parent's name.
            String parentName = findParentName(parentId);
            // Save media data into database.
            ContentValues values = new ContentValues();
            values.put("ItemId", itemId);
            values.put("Name", name);
            values.put("Image", image);
            values.put("Type", type);
            values.put("Url", url);
            values.put("Navigation", parentName);
            values.put("Language", languageCode);

            dataBase.insert("t_Folder", values);

            // Increase folder item count.
            int folderItemCount = sharedpreferences.getInt("FolderItemCount", 0);
            // Read, increment and commit. The count shown by onPrepareOptionsMenu is refreshed by
            // invalidateOptionsMenu below.
            folderItemCount++;
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt("FolderItemCount", folderItemCount);
            editor.commit();

            invalidateOptionsMenu();
        }
        cursor.close();
    }

    /**
     * Builds SQL literals for the concatenated queries in this class. Null becomes the keyword
     * NULL; otherwise sqlEscapeString wraps the value in single quotes and doubles any embedded
     * quote, so O'Neil becomes 'O''Neil'.
     */
    private static String quoteSql(String value) {
        return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
    }

    /**
     * Climbs t_BCData through ParentId until it reaches a row whose Level is "1", then returns
     * that row's Name. An id with no row, including a null id, gives an empty string.
     */
    private String findParentName(String parentId) {
        String grandParentName = "";
        // Get part from array.
        Cursor cursor = dataBase.select("SELECT * FROM t_BCData WHERE _id="
                + quoteSql(parentId));

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            // Get data from database.
            String level = cursor.getString(cursor
                    .getColumnIndex("Level"));

            // The level-1 branch queries the same _id again and reads Name from that new cursor.
            // Any other level recurses on this row's ParentId, so a chain such as level 3 → 2 → 1
            // takes three lookups.
            if (level.equals("1")) {
                cursor.close();
                cursor = dataBase.select("SELECT * FROM t_BCData WHERE _id="
                        + quoteSql(parentId));
                cursor.moveToFirst();
                grandParentName = cursor.getString(cursor
                        .getColumnIndex("Name"));
            } else {
                grandParentName = findParentName(cursor.getString(cursor
                        .getColumnIndex("ParentId")));
            }
        }
        cursor.close();
        return grandParentName;
    }

    /**
     * Returns RESULT_OK with the extra Folder="true" to the calling activity and closes this
     * screen.
     */
    public void moveToFolder(View v) {
        // Send data to the main activity.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("Folder", "true");
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    public void moveToFAQ(View v) {
        Intent i = new Intent(this, FAQActivity.class);
        startActivity(i);
    }

    /**
     * Downloads the file at the first URL argument. It returns "Success" or "Error" as a string;
     * the percentage is published as a string too and parsed back to an int in onProgressUpdate.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Replaces the shared progress dialog. The message depends on whether this is a save
            // (video, or a PDF after the save button) or a plain PDF view.
            progress = new ProgressDialog(MediaViewActivity.this);

            if (type.equals("video")) {
                progress.setMessage(getResources().getString(R.string.progress_message_saving_media_files_Please_wait));
            } else if (type.equals("pdf")) {
                if (isPDFSaveBtnClicked) {
                    progress.setMessage(getResources().getString(R.string.progress_message_saving_media_files_Please_wait));
                } else {
                    progress.setMessage(getResources().getString(R.string.progress_message_loading_pdf));
                }
            }
            progress.show();
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
        }

        @Override
        protected String doInBackground(String... sUrl) {
            // Stays "Error" if any step throws, because the catch only logs. That includes a type
            // other than pdf or video, where path stays empty and opening the output file fails.
            String Message = "Error";

            try {
                // Create media file path.
                File direct = new File(
                        Environment.getExternalStorageDirectory()
                                + "/"
                                + appName
                                + "/"
                                + getResources().getString(
                                R.string.tag_folder_temp));

                URL Url = new URL(sUrl[0]);

                String path = "";

                // PDFs always go to the temp folder and remember their name in pdfFileName. Videos
                // go straight to the videos folder under a UUID-based name, so each download makes
                // a new file.
                if (type.equals("pdf")) {
                    String filename = UUID.randomUUID().toString() + "_"
                            + itemId + ".pdf";
                    path = direct.getPath() + "/" + filename;

                    pdfFileName = filename;
                } else if (type.equals("video")) {
                    String filename = UUID.randomUUID().toString() + "_"
                            + itemId + ".mp4";

                    File videosFolder = new File(
                            Environment.getExternalStorageDirectory()
                                    + "/"
                                    + appName
                                    + "/"
                                    + getResources().getString(
                                    R.string.tag_folder_videos));

                    path = videosFolder.getPath() + "/" + filename;
                }

                URLConnection conection = Url.openConnection();
                conection.connect();
                // this will be useful so that you can show a tipical 0-100%
                // progress bar
                int lenghtOfFile = conection.getContentLength();

                Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

                // download the file, through the connection opened above; the streams and so the
                // connection are closed on leaving this block, also when a read or write fails
                try (InputStream input = new BufferedInputStream(conection.getInputStream());
                        OutputStream output = new FileOutputStream(path)) {
                    byte data[] = new byte[1024];

                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // When the viewing restriction is on and this is a plain PDF view, no
                        // progress is published, so the percentage and save button images change
                        // only for real saves. Every chunk is still written to the file. Progress
                        // is known only when the server sends the length.
                        if (isDisableSavingPDFOnViewingOn && (type.equals("pdf"))) {
                            if (isPDFSaveBtnClicked && lenghtOfFile > 0) {
                                total += count;
                                // publishing the progress....
                                publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                            }
                        } else if (lenghtOfFile > 0) {
                            total += count;
                            publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                        }
                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();
                }

                if (type.equals("video")) {
                    // Runs before Message becomes "Success". It queues the thumbnail download and
                    // the t_Video insert, so those finish later, after this task has reported.
                    saveVideo(path);
                }

                Message = "Success";
                // Both branches mark the item saved in t_BCData_Tree. For PDFs they also mark
                // every t_PDF _id sharing this Url, but only when more than one such row exists.
                // With the viewing restriction on, this happens only after the save button was
                // used.
                if (isDisableSavingPDFOnViewingOn && (type.equals("pdf"))) {
                    if (isPDFSaveBtnClicked) {
                        if (Message.equals("Success")) {
                            // Update the IsSaved flag.
                            dataBase.sqlCommand("UPDATE t_BCData_Tree SET IsSaved=1 WHERE ItemId=" + quoteSql(itemId));
                        }

                        if (type.equals("pdf")) {
                            Cursor cursor = dataBase.select("SELECT _id FROM t_PDF WHERE Url=" + quoteSql(url));
                            if (cursor.getCount() > 1) {
                                // The cursor starts before the first row, so moveToNext visits
                                // every matching row, including the first.
                                while (cursor.moveToNext()) {
                                    // Set IsSaved = 1
                                    dataBase.sqlCommand("UPDATE t_BCData_Tree SET IsSaved=1 WHERE Type='pdf' AND ItemId=" +
                                            quoteSql(cursor.getString(cursor.getColumnIndex("_id"))));
                                }
                            }
                            cursor.close();
                        }
                    }
                } else {
                    if (Message.equals("Success")) {
                        // Update the IsSaved flag.
                        dataBase.sqlCommand("UPDATE t_BCData_Tree SET IsSaved=1 WHERE ItemId=" + quoteSql(itemId));
                    }

                    if (type.equals("pdf")) {
                        Cursor cursor = dataBase.select("SELECT _id FROM t_PDF WHERE Url=" + quoteSql(url));
                        if (cursor.getCount() > 1) {
                            while (cursor.moveToNext()) {
                                // Set IsSaved = 1
                                dataBase.sqlCommand("UPDATE t_BCData_Tree SET IsSaved=1 WHERE Type='pdf' AND ItemId=" +
                                        quoteSql(cursor.getString(cursor.getColumnIndex("_id"))));
                            }
                        }
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                Log.e("Download Error", "" + e);
            }

            return Message;
        }

        /**
         * The thumbnail download runs on a new background task. Its onPostExecute then moves both
         * <itemId>_T.jpg and <itemId>_L.jpg from the temp folder to the videos folder and inserts
         * the t_Video row with the final paths and the downloaded file's path.
         */
        private void saveVideo(final String path) {
            final File fromdir = new File(
                    Environment.getExternalStorageDirectory()
                            + "/"
                            + appName
                            + "/"
                            + getResources().getString(
                            R.string.tag_folder_temp));
            final File todir = new File(
                    Environment.getExternalStorageDirectory()
                            + "/"
                            + appName
                            + "/"
                            + getResources().getString(
                            R.string.tag_folder_videos));

            final String ThumbnailImage = itemId + "_T.jpg";

            final String LargeImage = itemId + "_L.jpg";

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    DownloadManager imageDownloader = new DownloadManager(MediaViewActivity.this);
                    imageDownloader.downloadImageFile(thumbnail, itemId + "_T.jpg");
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // Move ThumbnailImage from the temp folder to todir
                    DirectoryUtils.moveFile(fromdir.getPath(), ThumbnailImage,
                            todir.getPath());

                    // Move LargeImage from the temp folder to todir
                    DirectoryUtils.moveFile(fromdir.getPath(), LargeImage,
                            todir.getPath());

                    // Save video data into database.
                    ContentValues values = new ContentValues();
                    values.put("VideoId", itemId);
                    values.put("Name", name);
                    values.put("Token", token);
                    values.put("Tag", tag);
                    values.put("ParentId", parentId);
                    values.put("ThumbnailImage", todir.getPath() + "/"
                            + ThumbnailImage);
                    values.put("LargeImage", todir.getPath() + "/" + LargeImage);
                    values.put("Path", path);
                    values.put("Url", url);
                    values.put("Description", videoDescription);
                    values.put("PubDate", videoPubDate);
                    values.put("Language", languageCode);

                    dataBase.insert("t_Video", values);
                }
            }.execute();
        }

        /**
         * Downloads the thumbnail as <hashCode of name>_P.jpg and afterwards moves it from the
         * temp folder to the PDF folder. The caller passes the same name, so both file names
         * match; a negative hash gives a name such as -123_P.jpg.
         */
        private void savePDFThumbnailPermanent(final String Name) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Save the thumbnail permanently in the pdf folder.
                    DownloadManager imageDownloader = new DownloadManager(MediaViewActivity.this);
                    imageDownloader.downloadImageFile(thumbnail, name.hashCode() + "_P.jpg");
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    File fromdir = new File(
                            Environment.getExternalStorageDirectory()
                                    + "/"
                                    + appName
                                    + "/"
                                    + getResources().getString(
                                    R.string.tag_folder_temp));
                    File todir = new File(
                            Environment.getExternalStorageDirectory()
                                    + "/"
                                    + appName
                                    + "/"
                                    + getResources().getString(
                                    R.string.tag_folder_pdf));
                    String ThumbnailImage = Name.hashCode() + "_P.jpg";
                    // Move ThumbnailImage from the temp folder to todir
                    DirectoryUtils.moveFile(fromdir.getPath(), ThumbnailImage,
                            todir.getPath());
                }
            }.execute();
        }

        /**
         * Maps the percentage to one of eight save button images in roughly 12.5% steps. For
         * example, 30 shows loading_2 and 100 shows loading_8. Values below 13 and values from 13
         * to 25 both show loading_1.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC", progress[0]);

            tvpercentage.setText(progress[0] + "%");

            // Set loading image.
            if (Integer.parseInt(progress[0]) < 13)
                btsave.setImageResource(R.drawable.loading_1);
            else if (Integer.parseInt(progress[0]) <= 25)
                btsave.setImageResource(R.drawable.loading_1);
            else if (Integer.parseInt(progress[0]) <= 38)
                btsave.setImageResource(R.drawable.loading_2);
            else if (Integer.parseInt(progress[0]) <= 50)
                btsave.setImageResource(R.drawable.loading_3);
            else if (Integer.parseInt(progress[0]) <= 63)
                btsave.setImageResource(R.drawable.loading_4);
            else if (Integer.parseInt(progress[0]) <= 75)
                btsave.setImageResource(R.drawable.loading_5);
            else if (Integer.parseInt(progress[0]) <= 88)
                btsave.setImageResource(R.drawable.loading_6);
            else if (Integer.parseInt(progress[0]) <= 99)
                btsave.setImageResource(R.drawable.loading_7);
            else if (Integer.parseInt(progress[0]) == 100)
                btsave.setImageResource(R.drawable.loading_8);

        }

        /**
         * Runs on the UI thread after doInBackground. For PDFs it either displays the temp file,
         * or moves it to permanent storage and records it, depending on the viewing restriction
         * and whether the save button started the download.
         */
        @Override
        protected void onPostExecute(String result) {
            progress.dismiss();

            if (result.equals("Success")
                    && type.equals("video")) {
                btsave.setTag("true");
                tvpercentage.setText("100%");
            } else if (result.equals("Success")
                    && type.equals("pdf")) {
                // With the restriction on, a plain view only opens the temp copy. A save-button
                // download marks the button saved, moves the file, updates every t_PDF row with
                // this Url, and stores the thumbnail.
                if (isDisableSavingPDFOnViewingOn) {
                    if (!isPDFSaveBtnClicked) {
                        File direct = new File(
                                Environment.getExternalStorageDirectory()
                                        + "/"
                                        + appName
                                        + "/" + getResources().getString(R.string.tag_folder_temp));
                        pdfPath = direct.getPath() + "/" + pdfFileName;

                        mPdfViewer.showPDF(pdfPath);
                    } else {
                        btsave.setTag("true");
                        File fromdir = new File(
                                Environment.getExternalStorageDirectory()
                                        + "/"
                                        + appName
                                        + "/" + getResources().getString(R.string.tag_folder_temp));
                        File todir = new File(
                                Environment.getExternalStorageDirectory()
                                        + "/"
                                        + appName
                                        + "/" + getResources().getString(R.string.tag_folder_pdf));

                        DirectoryUtils.moveFile(fromdir.getPath(), pdfFileName,
                                todir.getPath());

                        dataBase.sqlCommand("UPDATE t_PDF"
                                + " SET Path="
                                + quoteSql(todir.getPath()
                                + "/"
                                + pdfFileName)
                                + ",IsSaved=1 WHERE Url="
                                + quoteSql(url));

                        savePDFThumbnailPermanent(name);
                    }
                } else {
                    // With the restriction off, the PDF is first shown from the temp path and then
                    // moved at once to the PDF folder and recorded as saved, so viewing also saves
                    // it.
                    File direct = new File(
                            Environment.getExternalStorageDirectory()
                                    + "/"
                                    + appName
                                    + "/" + getResources().getString(R.string.tag_folder_temp));
                    pdfPath = direct.getPath() + "/" + pdfFileName;

                    mPdfViewer.showPDF(pdfPath);

                    btsave.setTag("true");
                    File fromdir = new File(
                            Environment.getExternalStorageDirectory()
                                    + "/"
                                    + appName
                                    + "/" + getResources().getString(R.string.tag_folder_temp));
                    File todir = new File(
                            Environment.getExternalStorageDirectory()
                                    + "/"
                                    + appName
                                    + "/" + getResources().getString(R.string.tag_folder_pdf));

                    DirectoryUtils.moveFile(fromdir.getPath(), pdfFileName,
                            todir.getPath());

                    dataBase.sqlCommand("UPDATE t_PDF"
                            + " SET Path="
                            + quoteSql(todir.getPath()
                            + "/"
                            + pdfFileName)
                            + ",IsSaved=1 WHERE Url="
                            + quoteSql(url));

                    savePDFThumbnailPermanent(name);
                }
            } else if (result.equals("Error")
                    && type.equals("pdf")) {
                // A failed save-button download leaves the PDF unsaved, so the button takes taps
                // again.
                if (isPDFSaveBtnClicked)
                    btsave.setTag("false");
                // Any "Error" result for a PDF or a video shows the not-connected toast, whatever
                // exception actually occurred.
                Toast.makeText(
                        context,
                        getResources().getString(
                                R.string.toast_you_are_not_connected_to_Wi_fi),
                        Toast.LENGTH_LONG).show();
            } else if (result.equals("Error")
                    && type.equals("video")) {
                Toast.makeText(
                        context,
                        getResources().getString(
                                R.string.toast_you_are_not_connected_to_Wi_fi),
                        Toast.LENGTH_LONG).show();
            }

            if (result.equals("Success")) {
                try {
                    // WebTrends
                    Map<String, String> MetaData = new HashMap<String, String>();
                    String contentGroup = "";
                    // Analytics after success: a PDF opened under the viewing restriction without
                    // the save button counts as "Viewed"; every other successful download counts
                    // as "Downloaded".
                    if (isDisableSavingPDFOnViewingOn && type.equals("pdf")) {
                        if (isPDFSaveBtnClicked) {
                            wtEvent.onMediaEvent("Activity/MediaViewActivity", "save", "event", MetaData, contentGroup, name, type, type + " Downloaded");
                        } else {
                            wtEvent.onMediaEvent("Activity/MediaViewActivity", "view", "event", MetaData, contentGroup, name, type, type + " Viewed");
                        }
                    } else {
                        wtEvent.onMediaEvent("Activity/MediaViewActivity", "save", "event", MetaData, contentGroup, name, type, type + " Downloaded");
                    }
                } catch (IllegalWebtrendsParameterValueException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps link navigation inside this WebView and closes the shared loading dialog when a page
     * finishes or fails to load.
     */
    class myClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The checks on null and isShowing make this safe to run on every page finish,
            // including later navigations after the dialog is already gone.
            if (MediaViewActivity.this.progress != null && MediaViewActivity.this.progress.isShowing())
                MediaViewActivity.this.progress.dismiss();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads each clicked link in this same view and returns true to tell the WebView the
            // load was handled here.
            view.loadUrl(url);

            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (MediaViewActivity.this.progress != null && MediaViewActivity.this.progress.isShowing())
                MediaViewActivity.this.progress.dismiss();
        }
    }
}
