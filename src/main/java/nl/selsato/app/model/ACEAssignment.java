/*
 * Holds one assignment record as read from the database: its keys, name, image metadata, status,
 * removal flag, sort key and its list of strategies. Values are set once by the constructor and
 * read back through getters.
 */
package nl.selsato.app.model;

import android.content.Context;

import java.util.ArrayList;

import nl.selsato.app.data.ACEDBHelper;

public class ACEAssignment implements Cloneable {

    private final String LOG_TAG = ACEAssignment.class.getSimpleName();

    private Context mContext;
    private ACEDBHelper mDbHelper;

    private Long mRowID;
    private Long mID;
    private String mName;
    private String mImgName;
    private String mImgType;
    private int mImgSize;
    private String mImgURL;
    private String mStatus;
    private String mRemoved;
    private Long mSort;

    /**
     * The empty list is replaced by the constructor argument, so this holds whatever list the
     * caller passed.
     */
    private ArrayList<ACEStrategy> mStrategies = new ArrayList<>();

    public ACEAssignment(
            Context context, ACEDBHelper dbhelper,
            Long rowid, Long id, String name, String imgname, String imgtype, int imgsize, String imgurl, String status, String removed, long sort,
            ArrayList<ACEStrategy> strategies) {

        mContext = context;
        mDbHelper = dbhelper;

        mRowID = rowid;
        mID = id;
        mName = name;
        mImgName = imgname;
        mImgType = imgtype;
        mImgSize = imgsize;
        mImgURL = imgurl;
        mStatus = status;
        mRemoved = removed;
        mSort = sort;

        mStrategies = strategies;
    }

    /**
     * Unboxes a Long, so a null row id given to the constructor makes this throw a
     * NullPointerException; getID does the same.
     */
    public long getRowID () { return mRowID; }

    public long getID () { return mID; }

    public String getName () { return mName; }

    public String getImgName () { return mImgName; }

    public String getImgType () { return mImgType; }

    public int getImgSize () { return mImgSize; }

    public String getImgURL () { return mImgURL; }

    /**
     * Example: id 7 and image name "map.png" give "assignment_7_img_map.png".
     */
    public String getImgFileName() { return "assignment_" + mID + "_img_" + mImgName; }

    public String getStatus () { return mStatus; }

    public String getRemoved () { return mRemoved; }

    public long getSort () { return mSort; }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies one level deep, so the copy shares the strategies list, context and
        // helper.
        return super.clone();
    }
}
