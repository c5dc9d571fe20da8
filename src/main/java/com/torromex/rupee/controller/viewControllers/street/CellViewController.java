/*
 * Base FrameLayout for a street cell that tracks three load flags and leaves the actual image work
 * to subclasses. mNeedLoad records whether the cell itself needs content, mShouldLoad whether it
 * should hold it now, and mLoaded whether loading finished. setupDownloadOperation forwards to
 * downloadImage, while downloadImage and unloadImage do nothing here and are meant to be
 * overridden. Parent and child links are kept as cell ids and resolved through the
 * StreetViewController.
 */
package com.torromex.rupee.controller.viewControllers.street;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class CellViewController extends FrameLayout {
    private int mCellId;
    private boolean mNeedLoad;
    private boolean mShouldLoad;
    private boolean mLoaded;
    private StreetViewController mStreetViewController;

    /**
     * Ids of cells whose shouldLoad state can pull this cell into loading; they are resolved in
     * shouldParentsLoad.
     */
    protected List<Integer> parentsIds = new ArrayList<>();

    protected List<Integer> childsIds = new ArrayList<>();

    public int getCellId() {
        return mCellId;
    }

    protected void setCellId(int cellId) {
        this.mCellId = cellId;
    }

    public boolean isNeedLoad() {
        return mNeedLoad;
    }

    protected void setNeedLoad(boolean needLoad) {
        mNeedLoad = needLoad;
    }

    public boolean isShouldLoad() {
        return mShouldLoad;
    }

    protected void setShouldLoad(boolean shouldLoad) {
        mShouldLoad = shouldLoad;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    protected void setLoaded(boolean loaded) {
        mLoaded = loaded;
    }

    public StreetViewController getStreetViewController() {
        return mStreetViewController;
    }

    public void setStreetViewController(StreetViewController streetViewController) {
        this.mStreetViewController = streetViewController;
    }

    public CellViewController(Context context) {
        this(context, null);
    }

    public CellViewController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CellViewController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Entry point for starting a load; here it simply runs downloadImage at once.
     */
    protected void setupDownloadOperation() {
        downloadImage();
    }

    protected void downloadImage() {
        // Need reload this method
    }

    protected void unloadImage() {
        // Need reload this method
    }

    /**
     * Returns true at the first parent that resolves and should load; unknown ids are skipped and
     * an empty list gives false. A StreetViewController must be set whenever parentsIds is
     * non-empty.
     */
    protected boolean shouldParentsLoad() {
        for (Integer parentId : parentsIds) {
            CellViewController parent = getStreetViewController().getCellViewControllerWithId(parentId);

            if (parent != null && parent.isShouldLoad()) {
                return true;
            }
        }

        return false;
    }


}
