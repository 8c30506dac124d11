/*
 * Shows the strategy chosen for the active session as one screen of the session-start flow,
 * between the strategy screen and the goal screen. onCreate reads the active session from the
 * application object and fills in the strategy's image, name, description, optional content image,
 * link and YouTube videos. The content image comes from internal storage, or is fetched by the
 * inner background task, which then marks it as no longer modified in memory and in the database.
 * Videos play in an embedded player whose fullscreen state is shared with the back button. The
 * select button, taps and horizontal swipes move to the previous or next screen.
 */
package nl.selsato.app;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.display.OnSwipeOrClickTouchListener;
import nl.selsato.app.display.OnSwipeTouchListener;
import nl.selsato.app.loaders.ACEYouTubeVideoAdapter;
import nl.selsato.app.model.ACEMember;
import nl.selsato.app.model.ACESession;
import nl.selsato.app.util.RecyclerViewOnClickListener;
import nl.selsato.app.util.Utility;

/**
 * Expects the application object to hold an active session with a strategy before this screen
 * starts, since onCreate reads from it without null checks.
 */
public class SessionStartStrategyDetailActivity extends AppCompatActivity
{
    private final String LOG_TAG = SessionStartStrategyDetailActivity.class.getSimpleName();

    private Context mContext;
    private ACEDBHelper mDbHelper;
    private SelsaTo mSelsaTo;

    private ACEMember mActiveMember;
    private ACESession mActiveSession;

    private ImageView mImage;
    private TextView mName;
    private TextView mDescription;
    private ImageView mContentImage;
    private TextView mContentURLLabel;
    private TextView mContentURL;
    private TextView mContentURLVideosLabel;
    private TextView mContentURLVideosOffline;
    private RecyclerView mContentURLVideosThumbnails;
    private ScrollView mContentContainer;
    private FrameLayout mContentURLVideosContainer;
    private View mMainContentContainer;

    private Button mBtnSelect;
    private LinearLayout mBtnPreviousContainer;
    private LinearLayout mBtnNextContainer;
    private Toolbar mToolbar;

    /**
     * Holds the running content-image download, or null when none is running; the task clears it
     * itself when it finishes or is cancelled.
     */
    private DownloadStrategyContentImgTask mDownloadStrategyContentImgTask;

    private YouTubePlayerView mContentURLVideos;
    private FrameLayout mContentURLVideosContainerFullscreen;
    /**
     * Set and cleared only by the fullscreen listener in onCreate, and read by onBackPressed to
     * decide whether back leaves fullscreen or leaves the screen.
     */
    private boolean isFullscreen = false;

    @Override
    public void onBackPressed() {
        // Toggling only asks the player to leave fullscreen; the layout is restored and the flag
        // cleared in onExitFullscreen.
        if (isFullscreen) {
            // if the player is in fullscreen, exit fullscreen
            mContentURLVideos.getYouTubePlayerWhenReady(youTubePlayer -> youTubePlayer.toggleFullscreen());

        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onDestroy() {
        // The content image download ends with the screen that shows it.
        if (mDownloadStrategyContentImgTask != null) {
            // Passing true allows the worker thread to be interrupted; a cancelled task runs
            // onCancelled instead of onPostExecute, so it never touches the views of a destroyed
            // screen.
            mDownloadStrategyContentImgTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_start_strategy_detail);

        // The application context is used for the database helper, file access and the intents
        // below, and it is also the SelsaTo instance that holds the active member and session.
        mContext = getApplicationContext();
        mDbHelper = new ACEDBHelper(mContext);

        mSelsaTo = ((SelsaTo) mContext.getApplicationContext());
        mActiveMember = mSelsaTo.getActiveMember();
        mActiveSession = mSelsaTo.getActiveSession();

        // header

        mToolbar = (Toolbar) findViewById(R.id.session_start_strategy_detail_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // A translucent status bar lets the toolbar's header drawable show behind the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        mToolbar.setBackground(ContextCompat.getDrawable(mContext, R.drawable.header_study));

        // strategy

        mImage = (ImageView) findViewById(R.id.session_start_strategy_detail_image);
        mName = (TextView) findViewById(R.id.session_start_strategy_detail_name);
        mDescription = (TextView) findViewById(R.id.session_start_strategy_detail_description);
        mContentImage = (ImageView) findViewById(R.id.session_start_strategy_detail_content_image);
        mContentURLLabel = (TextView) findViewById(R.id.session_start_strategy_detail_content_url_label);
        mContentURL = (TextView) findViewById(R.id.session_start_strategy_detail_content_url);
        mContentURLVideosLabel = (TextView) findViewById(R.id.session_start_strategy_detail_content_url_videos_label);
        mContentURLVideosOffline = (TextView) findViewById(R.id.session_start_strategy_detail_content_url_videos_offline);
        mContentURLVideosThumbnails = (RecyclerView) findViewById(R.id.session_start_strategy_detail_content_url_videos_thumbnails);
        mContentURLVideosContainer = (FrameLayout) findViewById(R.id.session_start_strategy_detail_content_url_videos_container);
        mMainContentContainer = findViewById(R.id.session_start_strategy_detail_main);
        mContentURLVideosContainerFullscreen = (FrameLayout) findViewById(R.id.session_start_strategy_detail_youtube_player_container_fullscreen);

        mContentURLVideos = (YouTubePlayerView) findViewById(R.id.session_start_strategy_detail_content_url_videos);
        // Registering the player view as a lifecycle observer lets it follow the activity's
        // lifecycle, for example releasing the player when the activity is destroyed.
        getLifecycle().addObserver(mContentURLVideos);

        // The strategy image is read from the strategies folder in internal storage and decoded
        // down-sampled to about 150 by 150 pixels to limit memory.
        mImage.setImageBitmap(Utility.decodeSampledBitmapFromFile(mContext, "strategies/" + mActiveSession.getStrategy().getImgFileName(), 150, 150));
        mName.setText(mActiveSession.getStrategy().getName());
        mDescription.setText(mActiveSession.getStrategy().getDescription());

        if (TextUtils.isEmpty(mActiveSession.getStrategy().getContentImgName())) {
            mContentImage.setVisibility(View.GONE);
        } else {
            // A new download is needed when the database flags the image as modified, or when the
            // cached file is missing or empty; otherwise the stored file is shown straight away.
            if (mActiveSession.getStrategy().getContentImgModified().equals("yes") || !(Utility.fileExistsInternalStorage("strategies/" + mActiveSession.getStrategy().getContentImgFileName(), mContext) &&
                    Utility.fileSizeInternalStorage("strategies/" + mActiveSession.getStrategy().getContentImgFileName(), mContext) != 0)) {
                // Without a connection there is no way to get the image, so its view is hidden
                // rather than left blank.
                if (Utility.isOnline(mContext)) {
                    mDownloadStrategyContentImgTask = new DownloadStrategyContentImgTask();
                    mDownloadStrategyContentImgTask.execute((Void) null);
                } else {
                    mContentImage.setVisibility(View.GONE);
                }
            } else {
                mContentImage.setImageBitmap(Utility.decodeSampledBitmapFromFile(mContext, "strategies/" + mActiveSession.getStrategy().getContentImgFileName(), 320, 320));
            }
        }

        if (TextUtils.isEmpty(mActiveSession.getStrategy().getContentURL())) {
            mContentURLLabel.setVisibility(View.GONE);
            mContentURL.setVisibility(View.GONE);
        } else {
            mContentURLLabel.setText(getResources().getString(R.string.txt_more_info_see));
            mContentURL.setText(mActiveSession.getStrategy().getContentURL());
        }

        mActiveSession.getStrategy().getContentVideoURLs();
        ArrayList<String> videoIDs = mActiveSession.getStrategy().getContentVideoIDs();

        if (videoIDs.size() > 0)
        {
            // Several videos show the txt_videos text followed by the count, so three IDs give
            // that text plus " (3)"; a single video shows txt_video with no count.
            mContentURLVideosLabel.setText(videoIDs.size() > 1 ? getResources().getString(R.string.txt_videos) + " (" + videoIDs.size() + ")" : getResources().getString(R.string.txt_video));

            // Offline, the player and thumbnails are hidden but the offline notice stays visible,
            // since it is hidden only in the online branch.
            if (!Utility.isOnline(mContext)) {
                mContentURLVideosThumbnails.setVisibility(View.GONE);
                mContentURLVideosContainer.setVisibility(View.GONE);
            } else {

                AbstractYouTubePlayerListener listener = new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady(YouTubePlayer youTubePlayer) {
                        // When the player first becomes ready, the first video is cued at 0
                        // seconds, which loads it without starting playback.
                        String videoID = mActiveSession.getStrategy().getContentVideoIDs().get(0);
                        youTubePlayer.cueVideo(videoID, 0f);
                    }
                };

                // Player controls and the fullscreen button are both enabled, so the user can
                // enter fullscreen and trigger the listener below.
                IFramePlayerOptions options = new IFramePlayerOptions.Builder()
                        .controls(1)
                        .fullscreen(1)
                        .build();

                // set FullscreenListener on YouTubePlayerView
                mContentURLVideos.addFullscreenListener(new FullscreenListener() {

                    @Override
                    public void onEnterFullscreen(View fullscreenView, Function0<Unit> exitFullscreen) {
                        // The main layout is hidden and the player's fullscreen view is moved into
                        // the dedicated full-screen container.
                        isFullscreen = true;
                        // the video will continue playing in fullscreenView
                        mMainContentContainer.setVisibility(View.GONE);
                        mContentURLVideosContainerFullscreen.setVisibility(View.VISIBLE);
                        mContentURLVideosContainerFullscreen.addView(fullscreenView);
                    }

                    @Override
                    public void onExitFullscreen() {
                        isFullscreen = false;
                        // the video will continue playing in the player
                        mMainContentContainer.setVisibility(View.VISIBLE);
                        mContentURLVideosContainerFullscreen.setVisibility(View.GONE);
                        // Removing the fullscreen view lets the next onEnterFullscreen add it
                        // again without a duplicate child.
                        mContentURLVideosContainerFullscreen.removeAllViews();
                    }
                });

                // Automatic initialization is turned off so the view can be initialized by hand
                // with the listener and the custom options above.
                mContentURLVideos.setEnableAutomaticInitialization(false);
                mContentURLVideos.initialize(listener, options);
                mContentURLVideosOffline.setVisibility(View.GONE);

                // The thumbnail strip appears only when there are at least two videos; with one
                // video the player alone is enough.
                if (videoIDs.size() > 1) {
                    mContentURLVideosThumbnails.setHasFixedSize(true);

                    LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);

                    mContentURLVideosThumbnails.setLayoutManager(layoutManager);

                    // The adapter gets the same video ID list used below, so a thumbnail's
                    // position is also that video's index in the list.
                    final ACEYouTubeVideoAdapter adapter = new ACEYouTubeVideoAdapter(mContext, mActiveSession.getStrategy().getContentVideoIDs());

                    mContentURLVideosThumbnails.setAdapter(adapter);

                    mContentURLVideosThumbnails.addOnItemTouchListener(new RecyclerViewOnClickListener(mContext, new RecyclerViewOnClickListener.OnItemClickListener() {

                        @Override
                        public void onItemClick(View view, final int position) {

                            // mContentContainer is assigned later in onCreate, but clicks only
                            // arrive after onCreate has finished, so it is set by then; scrolling
                            // to the player's top brings it into view.
                            mContentContainer.scrollTo(0,mContentURLVideosContainer.getTop());
                            adapter.setSelectedPosition(position);

                            // The request is deferred until the player is ready; loadVideo, unlike
                            // cueVideo, starts the chosen video playing from 0 seconds.
                            mContentURLVideos.getYouTubePlayerWhenReady(youTubePlayer -> {
                                String videoID = mActiveSession.getStrategy().getContentVideoIDs().get(position);
                                youTubePlayer.loadVideo(videoID, 0);
                            });
                        }
                    }));
                } else {
                    mContentURLVideosThumbnails.setVisibility(View.GONE);
                }
            }
        } else {
            // Without video IDs the whole video section is hidden, including the offline notice.
            mContentURLVideosLabel.setVisibility(View.GONE);
            mContentURLVideosOffline.setVisibility(View.GONE);
            mContentURLVideosThumbnails.setVisibility(View.GONE);
            mContentURLVideosContainer.setVisibility(View.GONE);
        }

        // buttons

        mBtnSelect = (Button) findViewById(R.id.session_start_strategy_detail_select);
        mBtnSelect.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                goNext();
            }
        });
        mBtnPreviousContainer = (LinearLayout) findViewById(R.id.session_start_strategy_detail_previous_container);
        // Tapping or swiping right on the previous container goes back; tapping or swiping left on
        // the next container goes forward.
        mBtnPreviousContainer.setOnTouchListener(mSwipeOrClickListenerPrevious);
        mBtnNextContainer = (LinearLayout) findViewById(R.id.session_start_strategy_detail_next_container);
        mBtnNextContainer.setOnTouchListener(mSwipeOrClickListenerNext);
        mContentContainer = (ScrollView) findViewById(R.id.session_start_strategy_detail_content_container);
        // Swipes across the content scroll view give the same navigation without using the
        // buttons.
        mContentContainer.setOnTouchListener(mSwipeListener);
    }

    // swipe touch and onClick listeners for the buttons

    private OnSwipeOrClickTouchListener mSwipeOrClickListenerPrevious = new OnSwipeOrClickTouchListener(mContext)
    {
        public void onSwipeRight()
        {
            goPrevious();
        }

        public void onClick()
        {
            goPrevious();
        }
    };

    private OnSwipeOrClickTouchListener mSwipeOrClickListenerNext = new OnSwipeOrClickTouchListener(mContext)
    {
        public void onSwipeLeft()
        {
            goNext();
        }

        public void onClick()
        {
            goNext();
        }
    };

    private OnSwipeTouchListener mSwipeListener = new OnSwipeTouchListener(mContext)
    {
        public void onSwipeRight()
        {
            goPrevious();
        }

        public void onSwipeLeft()
        {
            goNext();
        }
    };

    /**
     * Starts the strategy screen with a slide from the left; this activity is not finished here.
     */
    public void goPrevious()
    {
        Intent intent;

        intent = new Intent(mContext, SessionStartStrategyActivity.class);

        startActivity(intent);

        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    /**
     * Starts the goal screen with a slide from the right; the select button, the next container
     * and a left swipe all end up here.
     */
    public void goNext()
    {
        Intent intent;
        intent = new Intent(mContext, SessionStartGoalActivity.class);
        startActivity(intent);

        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    // download strategy content img in background

    public class DownloadStrategyContentImgTask extends AsyncTask<Void, Void, Boolean>
    {
        DownloadStrategyContentImgTask() {}

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            try
            {
                // The file name combines the strategy ID with the content image name, and the file
                // is stored in the strategies folder.
                String downloadURL = mActiveSession.getStrategy().getContentImgURL();
                String fileName = "strategy_" + mActiveSession.getStrategy().getID() + "_content_img_" + mActiveSession.getStrategy().getContentImgName();
                String folderName = "strategies";

                Utility.downloadFromUrl(downloadURL, fileName, folderName, mContext);

                // Any exception from the download is caught and reported as false, so the main
                // thread only has to choose between showing and hiding the image.
                return true;
            }
            catch (Exception ex)
            {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            if (success)
            {
                // The image is decoded at up to 320 by 320 pixels, the same size used when a
                // cached file is shown in onCreate.
                mContentImage.setImageBitmap(Utility.decodeSampledBitmapFromFile(mContext, "strategies/" + mActiveSession.getStrategy().getContentImgFileName(), 320, 320));
                mActiveSession.getStrategy().setContentImgModified("no");
                // Clearing the flag in memory and in the database lets later visits use the cached
                // file instead of downloading again, as long as the file still exists and is not
                // empty.
                mDbHelper.runVoidQuery("UPDATE ACEStrategy SET content_img_modified='no' WHERE rowid=" + mActiveSession.getStrategy().getRowID());
            }
            else
            {
                mContentImage.setVisibility(View.GONE);
            }

            // Clearing the reference marks that no download is running, so onDestroy has nothing
            // to cancel.
            mDownloadStrategyContentImgTask = null;
        }

        @Override
        protected void onCancelled()
        {
            mDownloadStrategyContentImgTask = null;
        }
    }
}
