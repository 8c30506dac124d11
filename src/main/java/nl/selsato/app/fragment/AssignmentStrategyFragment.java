/*
 * Shows one strategy read from the database by the row id in the arguments: its image, name and
 * description, plus an optional content image, link and YouTube videos. onCreateView fills the
 * views and hides each optional section when there is no data for it or no connection. When the
 * local copy of the content image has to be fetched, it starts a background download. The previous
 * and next row ids are looked up once, and the swipe and click listeners use them to ask the
 * parent AssignmentContainerFragment to swap in a new instance for the neighbouring row.
 * isFullscreen is shared between the player's fullscreen listener and the back-press callback.
 */
package nl.selsato.app.fragment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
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

import nl.selsato.app.R;
import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.display.OnSwipeOrClickTouchListener;
import nl.selsato.app.display.OnSwipeTouchListener;
import nl.selsato.app.loaders.ACEYouTubeVideoAdapter;
import nl.selsato.app.model.ACEStrategy;
import nl.selsato.app.util.RecyclerViewOnClickListener;
import nl.selsato.app.util.Utility;

/**
 * Fragment that shows strategy detail.
 */
public class AssignmentStrategyFragment extends Fragment {
    
    private final String LOG_TAG = AssignmentStrategyFragment.class.getSimpleName();
    private Context mContext;
    private View mRootView;
    private ACEDBHelper mDbHelper;
    private ImageView mImage;
    private TextView mName;
    private TextView mDescription;
    private ImageView mContentImage;
    /**
     * Non-null only while a download is pending or running; onPostExecute and onCancelled set it
     * back to null.
     */
    private DownloadStrategyContentImgTask mDownloadStrategyContentImgTask;
    private TextView mContentURLLabel;
    private TextView mContentURL;
    private TextView mContentURLVideosLabel;
    private TextView mContentURLVideosOffline;
    private RecyclerView mContentURLVideosThumbnails;
    private FrameLayout mContentURLVideosContainer;
    private FrameLayout mContentURLVideosContainerFullscreen;
    private YouTubePlayerView mContentURLVideos;
    private View mMainContentContainer;
    private Button mClose;
    private long mStrategyRowID;
    private ACEStrategy mSelectedStrategy;
    private ScrollView mContentContainer;
    /**
     * Both neighbour ids use -1 for "no neighbour", which both the button setup and
     * goPrevious/goNext check.
     */
    private long mPreviousStrategyRowID;
    private long mNextStrategyRowID;
    private ImageView mBtnPrevious;
    private ImageView mBtnNext;
    private LinearLayout mBtnPreviousContainer;
    private LinearLayout mBtnNextContainer;

    /**
     * Set and cleared by the player's fullscreen listener, and read by the back-press callback to
     * decide whether back leaves fullscreen or leaves the screen.
     */
    private boolean isFullscreen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callback stays enabled for as long as this fragment is created, so back presses come
        // here first. It leaves fullscreen when the player is in fullscreen, and otherwise hands
        // the press on to the default handling.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                if (isFullscreen) {
                    // Toggling from fullscreen exits it, and the listener's onExitFullscreen then
                    // clears isFullscreen and restores the normal layout.
                    mContentURLVideos.getYouTubePlayerWhenReady(player -> player.toggleFullscreen());
                } else {
                    // Disabling first keeps the dispatcher from calling this same callback again,
                    // which would recurse. Re-enabling afterwards lets the next back press reach
                    // this callback again.
                    setEnabled(false);
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        };
        // Registering with this fragment as lifecycle owner ties the callback to the fragment's
        // lifecycle, so it is removed when the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player view's resources when the fragment itself goes away, not just its view.
        mContentURLVideos.release();
    }

    @Override
    public void onDestroyView() {
        // The content image download ends with the view it fills; a new view starts its own.
        if (mDownloadStrategyContentImgTask != null) {
            mDownloadStrategyContentImgTask.cancel(true);
        }
        super.onDestroyView();
    }

    /**
     * Fragment initialisation method. Get the id of the strategy from the bundle. Show the strategy
     * details.
     */
    @Override
    public View onCreateView (LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {
        /** First, get the context */
        mContext = getContext();

        /* And database reference */
        mDbHelper = new ACEDBHelper(mContext);

        /* Inflate the view */
        mRootView = inflater.inflate(
                R.layout.fragment_assignment_strategy,
                container,
                false);

        /* Get UI components */
        mImage = mRootView.findViewById(R.id.assignment_strategy_image);
        mName = mRootView.findViewById(R.id.assignment_strategy_name);
        mDescription = mRootView.findViewById(R.id.assignment_strategy_description);

        mContentImage = mRootView.findViewById(R.id.assignment_strategy_content_image);
        mContentURLLabel = mRootView.findViewById(R.id.assignment_strategy_content_url_label);
        mContentURL = mRootView.findViewById(R.id.assignment_strategy_content_url);
        mContentURLVideosLabel = mRootView.findViewById(R.id.assignment_strategy_content_url_videos_label);
        mContentURLVideosOffline = mRootView.findViewById(R.id.assignment_strategy_content_url_videos_offline);
        mContentURLVideosThumbnails = mRootView.findViewById(R.id.assignment_strategy_content_url_videos_thumbnails);
        mContentURLVideosContainer = mRootView.findViewById(R.id.assignment_strategy_content_url_videos_container);
        // Both views come from the activity layout, not this fragment's. Entering fullscreen hides
        // the whole activity content and moves the player into the activity-level container.
        mMainContentContainer = getActivity().findViewById(R.id.activity_main);
        mContentURLVideosContainerFullscreen = getActivity().findViewById(R.id.youtube_player_container_fullscreen);
        mContentURLVideos = mRootView.findViewById(R.id.assignment_strategy_content_url_videos);
        // The player view observes this fragment's lifecycle, so it follows the fragment's
        // lifecycle events.
        getLifecycle().addObserver(mContentURLVideos);

        /* Get strategy data */
        mStrategyRowID = getArguments().getLong("strategyRowID", 0);
        // The argument defaults to 0 when it is absent, so this reads whatever getStrategy returns
        // for row 0.
        mSelectedStrategy = mDbHelper.mDBStrategy.getStrategy(mStrategyRowID);

        /* And show data */

        /* Strategy image */
        mImage.setImageBitmap(Utility.decodeSampledBitmapFromFile(mContext,
                "strategies/" + mSelectedStrategy.getImgFileName(),
                150, 150));

        /* Name */
        mName.setText(mSelectedStrategy.getName());

        /* Description */
        mDescription.setText(mSelectedStrategy.getDescription());

        /* Content image */
        if (!TextUtils.isEmpty(mSelectedStrategy.getContentImgName())) {
            // A download is needed when any one of three checks holds: the database flag is "yes",
            // the file is missing, or the file has zero size. For example, a file that exists with
            // size 0 is fetched again.
            if (mSelectedStrategy.getContentImgModified().equals("yes") ||
                    !Utility.fileExistsInternalStorage(
                                "strategies/" + mSelectedStrategy.getContentImgFileName(),
                                mContext) ||
                    Utility.fileSizeInternalStorage(
                                "strategies/" + mSelectedStrategy.getContentImgFileName(),
                                mContext) == 0
                    ) { // if not yet existed
                // The content image view stays visible, without a bitmap, until onPostExecute
                // either fills it or hides it.
                if (Utility.isOnline(mContext)) { // but we are connected to the internet, then
                    mDownloadStrategyContentImgTask = new DownloadStrategyContentImgTask();
                    mDownloadStrategyContentImgTask.execute((Void) null);
                } else { // but we are not online, we don't show content
                    mContentImage.setVisibility(View.GONE);
                }
            } else { // It existed, no download needed, just show
                // The bitmap is decoded with a requested size of 320 by 320, the same size used
                // after a fresh download.
                mContentImage.setImageBitmap(Utility.decodeSampledBitmapFromFile(mContext,
                        "strategies/" + mSelectedStrategy.getContentImgFileName(),
                        320, 320));

            }
        } else {
            mContentImage.setVisibility(View.GONE);
        }

        /* Content URL */
        if (!TextUtils.isEmpty(mSelectedStrategy.getContentURL())) {
            mContentURLLabel.setText(getResources().getString(R.string.txt_more_info_see));
            mContentURL.setText(mSelectedStrategy.getContentURL());
        } else {
            mContentURLLabel.setVisibility(View.GONE);
            mContentURL.setVisibility(View.GONE);
        }

        /* Content videos */
        mSelectedStrategy.getContentVideoURLs();
        ArrayList<String> contentVideoIDs = mSelectedStrategy.getContentVideoIDs();
        if (contentVideoIDs.size() > 0) {
            // With three ids the label reads the txt_videos string followed by " (3)". With one id
            // it reads the singular txt_video string.
            mContentURLVideosLabel.setText(
                    contentVideoIDs.size() > 1 ?
                            getResources().getString(R.string.txt_videos) + " (" + contentVideoIDs.size() + ")":
                            getResources().getString(R.string.txt_video));

            // Offline, the thumbnails and the player are hidden, but the offline notice stays
            // visible because only the online branch hides it.
            if (!Utility.isOnline(getContext())) {
                mContentURLVideosThumbnails.setVisibility(View.GONE);
                mContentURLVideosContainer.setVisibility(View.GONE);
            } else {
                AbstractYouTubePlayerListener mAbstractYouTubePlayerListener = new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady(YouTubePlayer youTubePlayer) {
                        // Cueing loads the first video without starting playback.
                        youTubePlayer.cueVideo(mSelectedStrategy.getContentVideoIDs().get(0), 0);
                    }
                };
                // Requests visible player controls and a fullscreen button, which is what makes
                // the fullscreen listener below reachable.
                IFramePlayerOptions playerOptions = new IFramePlayerOptions.Builder()
                        .controls(1)
                        .fullscreen(1)
                        .build();

                mContentURLVideos.addFullscreenListener(new FullscreenListener() {

                    @Override
                    public void onEnterFullscreen(View view, Function0<Unit> exitFullscreen) {
                        isFullscreen = true;

                        mMainContentContainer.setVisibility(View.GONE);
                        mContentURLVideosContainerFullscreen.setVisibility(View.VISIBLE);
                        // The player hands over its fullscreen view, which is shown in the
                        // activity container while the rest of the activity content is hidden.
                        mContentURLVideosContainerFullscreen.addView(view);
                    }

                    @Override
                    public void onExitFullscreen() {
                        isFullscreen = false;

                        mMainContentContainer.setVisibility(View.VISIBLE);
                        mContentURLVideosContainerFullscreen.setVisibility(View.GONE);
                        // Emptying the container keeps the old fullscreen view from stacking up
                        // when fullscreen is entered again.
                        mContentURLVideosContainerFullscreen.removeAllViews();
                    }
                });

                // The player must have automatic initialization turned off before initialize can
                // be called with custom options.
                mContentURLVideos.setEnableAutomaticInitialization(false);
                mContentURLVideos.initialize(mAbstractYouTubePlayerListener, playerOptions);
                mContentURLVideosOffline.setVisibility(View.GONE);

                // Thumbnails are shown only when there is more than one video, in a horizontal
                // list under the player.
                if (contentVideoIDs.size() > 1) {
                    mContentURLVideosThumbnails.setHasFixedSize(true);
                    LinearLayoutManager mLinearLayoutManager
                            = new LinearLayoutManager(
                            getContext(),
                            LinearLayoutManager.HORIZONTAL,
                            false);
                    mContentURLVideosThumbnails.setLayoutManager(mLinearLayoutManager);

                    final ACEYouTubeVideoAdapter adapter = new ACEYouTubeVideoAdapter(getContext(),
                            mSelectedStrategy.getContentVideoIDs());
                    mContentURLVideosThumbnails.setAdapter(adapter);

                    mContentURLVideosThumbnails.addOnItemTouchListener(
                            new RecyclerViewOnClickListener(getContext(), new RecyclerViewOnClickListener.OnItemClickListener() {

                                @Override
                                public void onItemClick(View view, int position) {
                                    // Scrolls the page so the player's top edge is in view when a
                                    // thumbnail is tapped. mContentContainer is assigned further
                                    // down, before any tap can arrive.
                                    mContentContainer.scrollTo(0, mContentURLVideosContainer.getTop());

                                    adapter.setSelectedPosition(position);
                                    // The load waits until the player is ready, then starts the
                                    // chosen video from position 0, replacing the cued one.
                                    mContentURLVideos.getYouTubePlayerWhenReady(youTubePlayer -> {
                                        youTubePlayer.loadVideo(mSelectedStrategy.getContentVideoIDs().get(position), 0);
                                    });
                                }
                            })
                    );
                } else {
                    mContentURLVideosThumbnails.setVisibility(View.GONE);
                }
            }
        } else {
            mContentURLVideosLabel.setVisibility(View.GONE);
            mContentURLVideosOffline.setVisibility(View.GONE);
            mContentURLVideosThumbnails.setVisibility(View.GONE);
            mContentURLVideosContainer.setVisibility(View.GONE);
        }
        
        /* Close button */
        mClose = mRootView.findViewById(R.id.assignment_strategy_close);

        // Close returns the parent container to the overview, with no arguments and no animation.
        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AssignmentContainerFragment) getParentFragment()).setActiveFragment(
                        AssignmentOverviewFragment.class,
                        null,
                        "none");
            }

        });

        /* Previous/next buttons */
        mPreviousStrategyRowID = mDbHelper.mDBStrategy.getPreviousStrategyRowID(
                mStrategyRowID,
                0,
                "sort",
                "asc");
        // Both lookups use the same arguments, 0, "sort" and "asc", so previous and next come from
        // the same ordering. A result of -1 means there is no neighbour.
        mNextStrategyRowID = mDbHelper.mDBStrategy.getNextStrategyRowID(
                mStrategyRowID,
                0,
                "sort",
                "asc");

        mBtnPrevious = mRootView.findViewById(R.id.assignment_strategy_previous);
        mBtnPreviousContainer = mRootView.findViewById(R.id.assignment_strategy_previous_container);
        if (mPreviousStrategyRowID == -1) { // No previous strategy
            // Multiplying the arrow by the background colour makes it look disabled. No touch
            // listener is attached, so tapping it does nothing.
            mBtnPrevious.setColorFilter(ContextCompat.getColor(mContext, R.color.colorBackground), android.graphics.PorterDuff.Mode.MULTIPLY);
        } else { // Listen for clicks on previous strategy button
            // The listener sits on the container, so the whole area around the arrow responds.
            mBtnPreviousContainer.setOnTouchListener(mSwipeOrClickListenerPrevious);
        }

        mBtnNext = mRootView.findViewById(R.id.assignment_strategy_next);
        mBtnNextContainer = mRootView.findViewById(R.id.assignment_strategy_next_container);
        if (mNextStrategyRowID == -1) { // No next strategy
            mBtnNext.setColorFilter(ContextCompat.getColor(mContext, R.color.colorBackground), android.graphics.PorterDuff.Mode.MULTIPLY);
        } else { // Listen for clicks on next strategy button
            mBtnNextContainer.setOnTouchListener(mSwipeOrClickListenerNext);
        }

        mContentContainer = mRootView.findViewById(R.id.assignment_strategy_content_container);
        // Swiping anywhere on the scrolling content navigates: a left swipe goes to the next
        // strategy and a right swipe to the previous one.
        mContentContainer.setOnTouchListener(mSwipeListener);

        return mRootView;
    }

    /**
     * On click or swipe left/right
     */
    private OnSwipeOrClickTouchListener mSwipeOrClickListenerPrevious = new OnSwipeOrClickTouchListener(mContext) {

        // On the previous button, a right swipe does the same as a tap.
        public void onSwipeRight() {
            goPrevious();
        }

        public void onClick() {
            goPrevious();
        }

    };

    private OnSwipeOrClickTouchListener mSwipeOrClickListenerNext = new OnSwipeOrClickTouchListener(mContext) {

        // On the next button, a left swipe does the same as a tap.
        public void onSwipeLeft() {
            goNext();
        }

        public void onClick() {
            goNext();
        }

    };

    /**
     * On swipe left/right only
     */
    private OnSwipeTouchListener mSwipeListener = new OnSwipeTouchListener(mContext) {

        public void onSwipeLeft() {
            goNext();
        }

        public void onSwipeRight() {
            goPrevious();
        }

    };

    /**
     * Change to previous strategy without going to overview page, animate as a swipe right.
     */
    public void goPrevious () {
        // With no previous strategy (-1), the call does nothing.
        if (mPreviousStrategyRowID != -1) {
            Bundle data = new Bundle();
            data.putLong("strategyRowID", mPreviousStrategyRowID);

            ((AssignmentContainerFragment) getParentFragment()).setActiveFragment(
                    AssignmentStrategyFragment.class,
                    data,
                    "right_left");
        }
    }

    /**
     * Change to next strategy without going to overview page, animate as a swipe left.
     */
    public void goNext () {
        // With no next strategy (-1), the call does nothing.
        if (mNextStrategyRowID != -1) {
            Bundle data = new Bundle();
            data.putLong("strategyRowID", mNextStrategyRowID);

            ((AssignmentContainerFragment) getParentFragment()).setActiveFragment(
                    AssignmentStrategyFragment.class,
                    data,
                    "left_right");
        }
    }

    /**
     * Represents an asynchronous DownloadTask used to download strategy content image.
     */
    public class DownloadStrategyContentImgTask extends AsyncTask<Void, Void, Boolean> {

        DownloadStrategyContentImgTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The image is saved in the "strategies" folder under a name built from the
                // strategy id and image name, for example strategy_7_content_img_ followed by that
                // name. Any exception during the download counts as failure.
                Utility.downloadFromUrl(
                        mSelectedStrategy.getContentImgURL(),
                        "strategy_" + mSelectedStrategy.getID() + "_content_img_" +
                                mSelectedStrategy.getContentImgName(),
                        "strategies",
                        mContext);
            } catch (Exception e) { // Couldn't download
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // If the download failed, the content section is hidden instead of left blank.
            if (!success) {
                mContentImage.setVisibility(View.GONE);
            } else {
                mContentImage.setImageBitmap(Utility.decodeSampledBitmapFromFile(mContext,
                        "strategies/" + mSelectedStrategy.getContentImgFileName(),
                        320, 320));
                // Clearing the flag both in memory and in the database means the next open decodes
                // the local file. A download happens again only if that file is missing or empty.
                mSelectedStrategy.setContentImgModified("no");
                mDbHelper.runVoidQuery(
                        "UPDATE ACEStrategy SET content_img_modified='no' WHERE rowid="
                        + mSelectedStrategy.getRowID());
            }
            // Dropping the reference stops onDestroyView from cancelling a task that has already
            // finished.
            mDownloadStrategyContentImgTask = null;
        }

        @Override
        protected void onCancelled() {
            // Runs in place of onPostExecute after cancel, so the image view is left untouched.
            mDownloadStrategyContentImgTask = null;
        }
    }


}
