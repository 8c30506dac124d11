/*
 * Holds one learning strategy's stored values, builds local image file names and video lists from
 * them, and answers which assignments it applies to. The constructor runs two queries through the
 * database helper once. One reads the assignments linked in ACEAssignmentStrategy and the other
 * counts the sessions that refer to this strategy, so both results are snapshots from construction
 * time.
 */
package nl.selsato.app.model;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.util.YouTubeHelper;

public class ACEStrategy implements Cloneable {
    private final String LOG_TAG = "ACEStrategy";
    private Context mContext;
    private ACEDBHelper mDbHelper;

    /**
     * Boxed keys; getRowID and getID unbox them, so a null passed to the constructor fails on
     * those calls.
     */
    private Long mRowID;
    private Long mID;
    private String mName;
    private String mDescription;
    private String mImgName;
    private String mImgType;
    private int mImgSize;
    private String mImgURL;
    private String mContentImgName;
    private String mContentImgType;
    private int mContentImgSize;
    private String mContentImgURL;
    private String mContentImgModified;
    private String mContentURL;
    private String mContentURLVideo1;
    private String mContentURLVideo2;
    private String mContentURLVideo3;
    private String mStatus;
    private String mRemoved;
    private Long mSort;

    /**
     * Filled once by the constructor; sessions saved later do not change mSessionCount.
     */
    private ArrayList<Long> mAssignmentIDs;
    private int mSessionCount;

    /**
     * Stores the values as given, then queries the helper, so the helper must be ready for reads
     * when a strategy is built.
     */
    public ACEStrategy(Context context, ACEDBHelper dbHelper, Long rowID, Long id, String name, String description, String imgName, String imgType, int imgSize, String imgURL, String contentImgName, String contentImgType, int contentImgSize, String contentImgURL, String contentImgModified, String contentURL, String contentURLVideo1, String contentURLVideo2, String contentURLVideo3, String status, String removed, long sort) {
        this.mContext = context;
        this.mDbHelper = dbHelper;

        this.mRowID = rowID;
        this.mID = id;
        this.mName = name;
        this.mDescription = description;
        this.mImgName = imgName;
        this.mImgType = imgType;
        this.mImgSize = imgSize;
        this.mImgURL = imgURL;
        this.mContentImgName = contentImgName;
        this.mContentImgType = contentImgType;
        this.mContentImgSize = contentImgSize;
        this.mContentImgURL = contentImgURL;
        this.mContentImgModified = contentImgModified;
        this.mContentURL = contentURL;
        this.mContentURLVideo1 = contentURLVideo1;
        this.mContentURLVideo2 = contentURLVideo2;
        this.mContentURLVideo3 = contentURLVideo3;
        this.mStatus = status;
        this.mRemoved = removed;
        this.mSort = sort;

        // The link table is matched on mID, while the session count below is matched on mRowID.
        this.mAssignmentIDs = this.mDbHelper.getColLong("SELECT fk_assignment FROM ACEAssignmentStrategy WHERE fk_strategy=" + this.mID);
        this.mSessionCount = this.mDbHelper.getOneInt("SELECT COUNT(1) " + " FROM ACESession" + " WHERE fk_strategy=" + this.mRowID);
    }


    //getters
    public long getRowID() {
        return this.mRowID;
    }

    public long getID() {
        return this.mID;
    }

    public String getName() {
        return this.mName;
    }

    public String getDescription() {
        return this.mDescription;
    }

    public String getImgName() {
        return this.mImgName;
    }

    public String getImgType() {
        return this.mImgType;
    }

    public int getImgSize() {
        return this.mImgSize;
    }

    public String getImgURL() {
        return this.mImgURL;
    }

    /**
     * With mID 7 and mImgName "a.png" this gives "strategy_7_img_a.png"; the content image name
     * below follows the same pattern with "_content_img_".
     */
    public String getImgFileName() { return "strategy_" + this.mID + "_img_" + this.mImgName; }

    public String getContentImgName() {
        return this.mContentImgName;
    }

    public String getContentImgType() {
        return this.mContentImgType;
    }

    public int getContentImgSize() {
        return this.mContentImgSize;
    }

    public String getContentImgURL() {
        return this.mContentImgURL;
    }

    public String getContentImgModified() {
        return this.mContentImgModified;
    }

    public String getContentImgFileName() { return "strategy_" + this.mID + "_content_img_" + this.mContentImgName; }

    public String getContentURL() {
        return this.mContentURL;
    }

    public String getContentURLVideo1() {
        return this.mContentURLVideo1;
    }

    public String getContentURLVideo2() {
        return this.mContentURLVideo2;
    }

    public String getContentURLVideo3() {
        return this.mContentURLVideo3;
    }

    /**
     * Keeps slot order and skips null or empty slots, so if only slots 1 and 3 are set the list
     * has two entries and index 1 holds slot 3.
     */
    public ArrayList<String> getContentVideoURLs() {
        ArrayList<String> urls = new ArrayList<>();
        if(!TextUtils.isEmpty(mContentURLVideo1)) {
            urls.add(mContentURLVideo1);
        }
        if(!TextUtils.isEmpty(mContentURLVideo2)) {
            urls.add(mContentURLVideo2);
        }
        if(!TextUtils.isEmpty(mContentURLVideo3)) {
            urls.add(mContentURLVideo3);
        }
        return urls;
    }

    /**
     * Uses the same slot filtering as getContentVideoURLs, so the IDs line up index for index with
     * that list; each ID comes from YouTubeHelper.extractVideoIdFromUrl.
     */
    public ArrayList<String> getContentVideoIDs() {
        ArrayList<String> videoIDs = new ArrayList<>();
        if(!TextUtils.isEmpty(mContentURLVideo1)) {
            videoIDs.add(YouTubeHelper.extractVideoIdFromUrl(mContentURLVideo1));
        }
        if(!TextUtils.isEmpty(mContentURLVideo2)) {
            videoIDs.add(YouTubeHelper.extractVideoIdFromUrl(mContentURLVideo2));
        }
        if(!TextUtils.isEmpty(mContentURLVideo3)) {
            videoIDs.add(YouTubeHelper.extractVideoIdFromUrl(mContentURLVideo3));
        }
        return videoIDs;
    }

    public String getStatus() {
        return this.mStatus;
    }

    public String getRemoved() {
        return this.mRemoved;
    }

    public long getSort() {
        return this.mSort;
    }


    /**
     * The long is boxed and compared by value against the assignment keys loaded at construction.
     */
    public boolean isAvailableForAssignment(long assignmentID) {
        return mAssignmentIDs.contains(assignmentID);
    }

    public int getSessionCount() {
        return this.mSessionCount;
    }


    //setters
    public void setContentImgModified(String contentImgModified) {
        this.mContentImgModified = contentImgModified;
    }

    /**
     * Shallow copy: the clone shares mAssignmentIDs, the context and the helper with this
     * instance.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
