/*
 * Shows the details of the active study session that the application object holds: its start time,
 * goal, assignment, strategy, estimated time, tip, an optional content image, an optional link and
 * any strategy videos. onCreate binds the views, fills them, and hides each section whose data is
 * empty or that needs the network while offline. The content image is decoded from internal
 * storage, or fetched by DownloadStrategyContentImgTask, which on success shows it and marks it as
 * current in the database. Videos play in an embedded YouTube player whose fullscreen state is
 * shared with the back button through isFullscreen. A swipe left, or a tap on some areas, opens
 * SessionActiveActivity.
 */
package nl.selsato.app;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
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
import java.util.Locale;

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

public class SessionActiveDetailActivity extends AppCompatActivity {
    private final String LOG_TAG = SessionActiveDetailActivity.class.getSimpleName();

    private Context mContext;
    private ACEDBHelper mDbHelper;
    private SelsaTo mSelsaTo;
    private ACEMember mActiveMember;
    private ACESession mActiveSession;
    private Toolbar mToolbar;

    private TextView mTitle;
    private TextView mGoal;

    private ImageView mAssignmentImage;
    private TextView mAssignmentName;

    private ImageView mStrategyImage;
    private TextView mStrategyName;

    private ImageView mEstimatedTimeImage;
    private TextView mEstimatedTimeLabel;

    private TextView mStrategyDescription;

    private ImageView mStrategyContentImage;
    private TextView mStrategyContentURLLabel;
    private TextView mStrategyContentURL;

    private TextView mStrategyContentURLVideosLabel;
    private TextView mStrategyContentURLVideosOffline;
    private RecyclerView mStrategyContentURLVideosThumbnails;
    private FrameLayout mStrategyContentURLVideosContainer;

    private YouTubePlayerView mContentURLVideos;

    private FrameLayout mActiveSessionContainer;

    private LinearLayout mBtnPreviousContainer;

    private View mMainContentContainer;
    private FrameLayout mStrategyContentURLVideosContainerFullscreen;

    /** Scrollview with the main content */
    private ScrollView mContentContainer;

    /**
     * Holds the running download task; it is set back to null when the task finishes or is
     * cancelled, so a non-null value means a download may still be in flight.
     */
    private DownloadStrategyContentImgTask mDownloadStrategyContentImgTask;

    /**
     * Set by the player's fullscreen listener; onBackPressed reads it to decide between leaving
     * fullscreen and leaving the screen.
     */
    private boolean isFullscreen = false;

    @Override
    public void onBackPressed() {
        if (isFullscreen) {
            // Back only toggles the player out of fullscreen, which triggers onExitFullscreen to
            // restore the main content; the activity stays open.
            mContentURLVideos.getYouTubePlayerWhenReady(YouTubePlayer::toggleFullscreen);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The content image download ends with the screen that shows it.
        if (mDownloadStrategyContentImgTask != null) {
            mDownloadStrategyContentImgTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_active_detail);

        // The application context is used for the database helper, bitmap decoding, the network
        // check, the adapter and navigation.
        mContext = getApplicationContext();
        mDbHelper = new ACEDBHelper(mContext);

        // The application object is expected to be an SelsaTo; it provides the active
        // member and session.
        mSelsaTo = (SelsaTo) mContext.getApplicationContext();
        mActiveMember = mSelsaTo.getActiveMember();
        mActiveSession = mSelsaTo.getActiveSession();

        mToolbar = (Toolbar) findViewById(R.id.session_active_detail_toolbar);
        setSupportActionBar(mToolbar);

        // Layout page
        // no activity title
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Make translucent statusBar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        mToolbar.setBackground(ContextCompat.getDrawable(mContext, R.drawable.header_study));

        // Get views
        mTitle = (TextView) findViewById(R.id.session_active_detail_title);
        mGoal = (TextView) findViewById(R.id.session_active_detail_goal);
        mAssignmentImage = (ImageView) findViewById(R.id.session_active_detail_assignment_image);
        mAssignmentName = (TextView) findViewById(R.id.session_active_detail_assignment_name);
        mStrategyImage = (ImageView) findViewById(R.id.session_active_detail_strategy_image);
        mStrategyName = (TextView) findViewById(R.id.session_active_detail_strategy_name);
        mEstimatedTimeImage = (ImageView) findViewById(R.id.session_active_detail_estimated_time_image);
        mEstimatedTimeLabel = (TextView) findViewById(R.id.session_active_detail_estimated_time_label);
        mStrategyDescription = (TextView) findViewById(R.id.session_active_detail_strategy_description);
        mStrategyContentImage = (ImageView) findViewById(R.id.session_active_detail_strategy_content_image);
        mStrategyContentURLLabel = (TextView) findViewById(R.id.session_active_detail_strategy_content_url_label);
        mStrategyContentURL = (TextView) findViewById(R.id.session_active_detail_strategy_content_url);

        mStrategyContentURLVideosLabel = (TextView) findViewById(R.id.session_active_detail_strategy_content_url_videos_label);
        mStrategyContentURLVideosOffline = (TextView) findViewById(R.id.session_active_detail_strategy_content_url_videos_offline);
        mStrategyContentURLVideosThumbnails = (RecyclerView) findViewById(R.id.session_active_detail_strategy_content_url_videos_thumbnails);
        mStrategyContentURLVideosContainer = (FrameLayout) findViewById(R.id.session_active_detail_strategy_content_url_videos_container);

        mMainContentContainer = findViewById(R.id.session_active_detail_main);
        mStrategyContentURLVideosContainerFullscreen = (FrameLayout) findViewById(R.id.session_active_detail_youtube_player_container_fullscreen);

        mContentURLVideos = findViewById(R.id.session_active_detail_strategy_content_url_videos);

        // Registers the player view as an observer so it receives this activity's lifecycle
        // events.
        getLifecycle().addObserver(mContentURLVideos);

        // Every specifier uses argument 1, the same calendar: a two-digit day, the abbreviated
        // month name and four-digit year in the default locale, then the 12-hour hour, minutes and
        // an upper-case AM/PM marker.
        mTitle.setText(String.format(Locale.getDefault(), "%1$td %1$tb %1$tY - %1$tI:%1$tM %1$Tp", mActiveSession.getTsStartCalendar()));
        mGoal.setText(mActiveSession.getGoal());

        // Assignment image
        mAssignmentImage.setImageBitmap(Utility.decodeSampledBitmapFromFile(mContext, "assignments/" + mActiveSession.getAssignment().getImgFileName(), 120, 120));
        mAssignmentName.setText(mActiveSession.getAssignment().getName());

        // Strategy image
        mStrategyImage.setImageBitmap(Utility. decodeSampledBitmapFromFile(mContext, "strategies/" + mActiveSession.getStrategy().getImgFileName(), 120, 120));
        mStrategyName.setText(mActiveSession.getStrategy().getName());

        // Estimated time
        mEstimatedTimeLabel.setText(Utility.minutesToString(mActiveSession.getEstimatedTime()));

        // Strategy tip
        mStrategyDescription.setText(mActiveSession.getStrategy().getDescription());

        // Get strategy content image
        // If the images was modified on the server than always download from the server.
        // If the image was not modified on the server than get from internal storage
        // If the image was not modified on the server and none available on the internal storage than download from server
        if (!TextUtils.isEmpty(mActiveSession.getStrategy().getContentImgName())) {
            // A download is needed when the server flag is "yes", when no local file exists, or
            // when the local file has size zero, so an empty leftover file counts as missing. For
            // example, flag "no" with a non-empty file falls through to the local decode, and no
            // network call is made.
            if (mActiveSession.getStrategy().getContentImgModified().equals("yes") || !Utility.fileExistsInternalStorage("strategies/" + mActiveSession.getStrategy().getContentImgFileName(), mContext) || (Utility.fileSizeInternalStorage("strategies/" + mActiveSession.getStrategy().getContentImgFileName(), mContext) == 0)) {
                // Download image from server
                // Check network connection
                if (Utility.isOnline(mContext)) {
                    mDownloadStrategyContentImgTask = new DownloadStrategyContentImgTask();
                    // The download runs off the main thread; the view is updated later in
                    // onPostExecute.
                    mDownloadStrategyContentImgTask.execute((Void)null);
                } else {
                    // Hide the view
                    mStrategyContentImage.setVisibility(View.GONE);
                }
            } else {
                mStrategyContentImage.setImageBitmap(Utility. decodeSampledBitmapFromFile(mContext, "strategies/" + mActiveSession.getStrategy().getContentImgFileName(), 320, 320));
            }
        } else {
            // Hide the view
            mStrategyContentImage.setVisibility(View.GONE);
        }

        // Strategy content URL
        if (!TextUtils.isEmpty(mActiveSession.getStrategy().getContentURL())) {
            mStrategyContentURLLabel.setText(getResources().getString(R.string.txt_more_info_see));
            mStrategyContentURL.setText(mActiveSession.getStrategy().getContentURL());
        } else {
            // If contentURL is empty, hide the fields
            mStrategyContentURLLabel.setVisibility(View.GONE);
            mStrategyContentURL.setVisibility(View.GONE);
        }

        // Strategy content URL videos
        mActiveSession.getStrategy().getContentVideoURLs();
        // This list drives the whole video section: its size picks the label, whether thumbnails
        // appear and which ID the player cues first.
        ArrayList<String> videoIDs = mActiveSession.getStrategy().getContentVideoIDs();

        // If there are videos in the session than display the section
        if (videoIDs.size() > 0) {
            // With three IDs the label reads the plural text followed by " (3)"; with one it uses
            // the singular text with no count.
            if (videoIDs.size() > 1) {
                mStrategyContentURLVideosLabel.setText(getResources().getString(R.string.txt_videos) + " (" + videoIDs.size() + ")");
            } else {
                mStrategyContentURLVideosLabel.setText(getResources().getString(R.string.txt_video));
            }

            // Check network connection
            if (!Utility.isOnline(mContext)) {
                // Hide
                mStrategyContentURLVideosThumbnails.setVisibility(View.GONE);
                mStrategyContentURLVideosContainer.setVisibility(View.GONE);
            } else {
                // Once the player is ready it cues the first ID at position 0; cueing prepares the
                // video without starting playback.
                AbstractYouTubePlayerListener videoListener = new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady(YouTubePlayer youTubePlayer) {
                        youTubePlayer.cueVideo(mActiveSession.getStrategy().getContentVideoIDs().get(0), 0);
                    }
                };

                // controls(1) shows the player controls and fullscreen(1) enables the player's
                // fullscreen button that these listeners respond to.
                IFramePlayerOptions playerOptions = new IFramePlayerOptions.Builder().controls(1).fullscreen(1).build();

                // Entering fullscreen hides the main content and moves the player's fullscreen
                // view into its own container. Exiting reverses this and clears that container, so
                // the next entry adds a fresh view.
                mContentURLVideos.addFullscreenListener(new FullscreenListener() {
                    @Override
                    public void onEnterFullscreen(View fullscreenView, Function0<Unit> exitFullscreen) {
                        isFullscreen = true;
                        mMainContentContainer.setVisibility(View.GONE);
                        mStrategyContentURLVideosContainerFullscreen.setVisibility(View.VISIBLE);

                        mStrategyContentURLVideosContainerFullscreen.addView(fullscreenView);
                    }

                    @Override
                    public void onExitFullscreen() {
                        isFullscreen = false;
                        mMainContentContainer.setVisibility(View.VISIBLE);
                        mStrategyContentURLVideosContainerFullscreen.setVisibility(View.GONE);
                        mStrategyContentURLVideosContainerFullscreen.removeAllViews();
                    }
                });

                // Automatic initialization is turned off so the player starts only through the
                // following initialize call, with this listener and these options.
                mContentURLVideos.setEnableAutomaticInitialization(false);
                mContentURLVideos.initialize(videoListener, playerOptions);

                // Hide the offline message
                mStrategyContentURLVideosOffline.setVisibility(View.GONE);

                // Don't display thumbnails if there's just 1 video
                if (videoIDs.size() > 1) {
                    // Display thumbnails
                    mStrategyContentURLVideosThumbnails.setHasFixedSize(true);

                    // use a horizontal linear layout manager
                    LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
                    mStrategyContentURLVideosThumbnails.setLayoutManager(layoutManager);

                    // The adapter gets the same ID list the player reads, so a thumbnail position
                    // is also the index of its video ID.
                    ACEYouTubeVideoAdapter adapter = new ACEYouTubeVideoAdapter(mContext, mActiveSession.getStrategy().getContentVideoIDs());
                    mStrategyContentURLVideosThumbnails.setAdapter(adapter);

                    // Open the YouTube viewed in inside the app after click
                    mStrategyContentURLVideosThumbnails
                            .addOnItemTouchListener(new RecyclerViewOnClickListener(mContext, new RecyclerViewOnClickListener.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    // Scroll to the vidoes container
                                    mContentContainer.scrollTo( 0, mStrategyContentURLVideosContainer.getTop() );

                                    // Set the selected thumbnail
                                    adapter.setSelectedPosition(position);

                                    // The call waits until the player is ready; loadVideo starts
                                    // the chosen video at 0, unlike the first video, which is only
                                    // cued.
                                    mContentURLVideos.getYouTubePlayerWhenReady(
                                            youTubePlayer -> {
                                                youTubePlayer.loadVideo(mActiveSession.getStrategy().getContentVideoIDs().get(position), 0);
                                            }
                                    );
                                }
                            }));
                } else {
                    // With one video the strip is hidden.
                    mStrategyContentURLVideosThumbnails.setVisibility(View.GONE);
                }
            }
        } else {
            // If videoURL is empty, hide the fields
            mStrategyContentURLVideosLabel.setVisibility(View.GONE);
            mStrategyContentURLVideosOffline.setVisibility(View.GONE);
            mStrategyContentURLVideosThumbnails.setVisibility(View.GONE);
            mStrategyContentURLVideosContainer.setVisibility(View.GONE);
        }

        mActiveSessionContainer = (FrameLayout) findViewById(R.id.session_active_detail_view_active_session_container);

        // The session container and the previous button share one listener: a tap or a swipe left
        // leads back.
        mActiveSessionContainer.setOnTouchListener(mSwipeOrClickListener);

        mBtnPreviousContainer = (LinearLayout) findViewById(R.id.session_active_detail_previous_container);

        mBtnPreviousContainer.setOnTouchListener(mSwipeOrClickListener);

        mContentContainer = (ScrollView) findViewById(R.id.session_active_detail_content_container);
        // The scroll view reacts only to a swipe left, so taps and vertical scrolling in the
        // content do not navigate.
        mContentContainer.setOnTouchListener(mSwipeListener);
    }

    /**
     * Downloads the strategy content image from the server and stores it in the internal storage
     */
    public class DownloadStrategyContentImgTask extends AsyncTask<Void, Void, Boolean> {
        DownloadStrategyContentImgTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success;

            try {
                // Any exception during the download yields false. The target name joins fixed
                // parts with the strategy ID and image name; for example, ID 7 and name "tip.png"
                // give "strategy_7_content_img_tip.png" in the "strategies" folder.
                Utility.downloadFromUrl(mActiveSession.getStrategy().getContentImgURL(), "strategy" + "_" + mActiveSession.getStrategy().getID() + "_" + "content_img" + "_" + mActiveSession.getStrategy().getContentImgName(), "strategies", mContext);
                success = true;
            } catch (Exception e) {
                success = false;
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the main thread. On success it decodes the stored file at a 320 by 320
            // target, then clears the modified flag in memory and in the strategy's row, so the
            // check in onCreate uses the local copy next time.
            if (success) {
                // Set the strategy content image
                mStrategyContentImage.setImageBitmap(Utility. decodeSampledBitmapFromFile(mContext, "strategies/" + mActiveSession.getStrategy().getContentImgFileName(), 320, 320));

                // Add flag that the image was not modified on the server
                mActiveSession.getStrategy().setContentImgModified("no");
                mDbHelper.runVoidQuery("UPDATE ACEStrategy SET content_img_modified='no' WHERE rowid=" + mActiveSession.getStrategy().getRowID());
            } else {
                // A failed download hides the image, the same as the offline case.
                mStrategyContentImage.setVisibility(View.GONE);
            }

            // Clearing the field marks that no download is running, so onDestroy has nothing to
            // cancel.
            mDownloadStrategyContentImgTask = null;
        }

        @Override
        protected void onCancelled() {
            // After cancel(true) this runs instead of onPostExecute, so the view is not touched
            // and only the reference is cleared.
            mDownloadStrategyContentImgTask = null;
        }
    }

    /**
     * Both a click and a swipe left on the attached views lead to the same navigation.
     */
    private OnSwipeOrClickTouchListener mSwipeOrClickListener = new OnSwipeOrClickTouchListener(mContext) {
        @Override
        public void onClick() {
            goPrevious();
        }

        @Override
        public void onSwipeLeft() {
            goPrevious();
        }
    };

    /**
     * Only a swipe left is handled here; other gestures on the scroll view are ignored by this
     * listener.
     */
    private OnSwipeTouchListener mSwipeListener = new OnSwipeTouchListener(mContext) {
        @Override
        public void onSwipeLeft() {
            goPrevious();
        }
    };

    /**
     * Starts SessionActiveActivity without finishing this one, so this screen stays on the back
     * stack.
     */
    public void goPrevious() {
        Intent intent = new Intent(mContext, SessionActiveActivity.class);
        startActivity(intent);

        // Add animation to slide from left to right
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left );
    }
}
