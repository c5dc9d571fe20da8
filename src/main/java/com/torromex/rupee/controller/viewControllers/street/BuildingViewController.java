/*
 * Shows one street building as three stacked bitmap layers (a day or blank base, a night tint and
 * window lights), loaded when the cell is wanted and released when it is not. Load decisions come
 * from the CellViewController flags: setNeedLoad feeds setShouldLoad, which either starts
 * downloadImage or calls unloadImage. downloadImage chains three DrawableLoadTask instances, so
 * each layer starts only from the previous layer's success, and each success bumps a counter until
 * the cell is marked loaded. A static ImageView pool is shared by all instances, as is the static
 * darkness level that setDarkness writes and the layer callbacks read.
 */
package com.torromex.rupee.controller.viewControllers.street;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torromex.rupee.Callback;
import com.torromex.rupee.Common;
import com.torromex.rupee.controller.DrawableLoadTask;
import com.torromex.rupee.controller.viewControllers.CollectorViewController;
import com.torromex.rupee.model.game.entities.city.Building;
import com.torromex.rupee.view.BuildingLevelView;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

public class BuildingViewController extends CellViewController implements View.OnClickListener {
    public static final String POSTFIX_DAY = "_DAY";
    public static final String POSTFIX_NIGHT = "_NIGHT";
    public static final String POSTFIX_LIGHT = "_LIGHT";
    public static final String POSTFIX_ICON = "_ICON";
    public static final String POSTFIX_BLANK = "_BLANK";

    /**
     * Number of layers that must succeed before the cell counts as loaded; the index constants
     * give each layer's child position, with root lowest.
     */
    private static final int COUNT_IMAGES = 3;
    private static final int indexRoot = 0;
    private static final int indexNight = 1;
    private static final int indexLight = 2;
    /**
     * Shared by every instance: views released in clearImage by one building can be handed out
     * again by getFreeImageView to any other.
     */
    private static Queue<ImageView> _IMAGE_VIEW_POOL = new LinkedList<>();

    /**
     * Takes a waiting pooled view if there is one, otherwise creates a fresh ImageView with the
     * given context.
     */
    protected static ImageView getFreeImageView(Context context) {
        ImageView freeImageView = _IMAGE_VIEW_POOL.poll();

        if (freeImageView == null) {
            freeImageView = new ImageView(context);
        }
        return freeImageView;
    }

    private static void putImageView(ImageView imageView) {
        // The contains check keeps one view from entering the queue twice, which would let two
        // layers receive the same ImageView.
        if (_IMAGE_VIEW_POOL.contains(imageView)) return;
        _IMAGE_VIEW_POOL.add(imageView);
    }

    /**
     * Only views waiting in the pool are dropped; views currently attached to cells are not
     * touched.
     */
    static void clearPull() {
        _IMAGE_VIEW_POOL.clear();
    }

    protected ImageView rootImageView;
    private ImageView nightImageView;
    private ImageView lightImageView;

    protected FrameLayout.LayoutParams rootImageParams;

    private Building building;
    private BuildingLevelView levelView;
    private CollectorViewController collectorView;

    protected AsyncTask mLoadTaskRoot;
    private AsyncTask mLoadTaskChangeRoot;
    private AsyncTask mLoadTaskNight;
    private AsyncTask mLoadTaskLight;

    protected Bitmap rootBitmap;
    private Bitmap nightBitmap;
    private Bitmap lightBitmap;

    /**
     * Resource ids are resolved lazily and cached, with null meaning not looked up yet;
     * updateBuilding resets mImageId when the base art changes.
     */
    private Integer mImageId = null;
    private Integer mImageNightId = null;
    private Integer mImageLightId = null;

    /**
     * Layers that finished successfully in the current load; reset to zero when it reaches
     * COUNT_IMAGES or on unload.
     */
    private int countLoaded;

    /**
     * Level snapshot that picks blank or day art and gates night, light and click behaviour;
     * updateBuilding compares it with the building's live level.
     */
    private int currentLevelBuilding;

    public BuildingViewController(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        rootImageParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setOnClickListener(this);
    }

    public void setLevelView(BuildingLevelView levelView) {
        this.levelView = levelView;
    }

    public void setCollectorView(CollectorViewController collectorView) {
        this.collectorView = collectorView;
    }

    public Building getBuilding() {
        return building;
    }

    public void setBuilding(Building building) {
        this.building = building;
        currentLevelBuilding = building.getLevel();
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putInt(Building.INTENT_KEY, building.getIdentifier());
        // Level 0 (unbuilt) ignores clicks; otherwise the shop opens with this building's
        // identifier in the bundle.
        if (currentLevelBuilding > 0) {
            Common.sendIntent("ui_open_shop_buildings", bundle);
        }
    }

    @Override
    protected void setNeedLoad(boolean needLoad) {
        super.setNeedLoad(needLoad);

        // The cell wants its images if it needs them itself or if any parent wants them, e.g. no
        // own need but one parent with shouldLoad true still yields true.
        setShouldLoad(isNeedLoad() || shouldParentsLoad());
    }

    @Override
    protected void setShouldLoad(boolean shouldLoad) {
        super.setShouldLoad(shouldLoad);

        if (isShouldLoad()) {
            // Pending tasks count as work in progress, so a repeated call during a load does not
            // start a second chain.
            if (!isLoaded() && mLoadTaskRoot == null && mLoadTaskNight == null && mLoadTaskLight == null) {
                setupDownloadOperation();
            }
        } else {
            // Unloads when anything is loaded or still pending, so in-flight tasks are cancelled
            // even before the first layer arrives.
            if (isLoaded() || mLoadTaskRoot != null || mLoadTaskNight != null || mLoadTaskLight != null) {
                unloadImage();
            }
        }
    }

    // Images load in sequence: root first, then night, then light.
    @Override
    protected void downloadImage() {
        super.downloadImage();
        setBackgroundColor(Color.TRANSPARENT);

        // The light and night tasks are only built here and run later from the preceding layer's
        // onSuccess; if an earlier layer fails or is cancelled, the later tasks are never executed
        // and countLoaded stays below COUNT_IMAGES.
        mLoadTaskLight = new DrawableLoadTask(getContext(), getDrawableLightId(), new Callback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap lightBitmap) {

                // The cell may have stopped wanting images while the bitmap was decoding; the
                // result is then recycled and dropped instead of attached.
                if (!BuildingViewController.this.isShouldLoad()) {
                    if (lightBitmap != null) {
                        lightBitmap.recycle();
                    }
                    mLoadTaskLight = null;
                    return;
                }

                lightImageView = getFreeImageView(getContext());

                // Lights show only for built buildings in deep darkness, e.g. a level 2 building
                // is lit at darkness 0.7 and dark at 0.5.
                lightImageView.setVisibility(currentLevelBuilding > 0 && darkness > .6 ? View.VISIBLE : View.INVISIBLE);
                lightImageView.setAlpha(1f);
                // Index 2 is valid because root and night were attached earlier in the chain;
                // adding at an index past the current child count would throw.
                BuildingViewController.this.addView(lightImageView, indexLight, rootImageParams);

                BuildingViewController.this.lightBitmap = lightBitmap;
                lightImageView.setImageBitmap(lightBitmap);
                lightImageView.setBackground(new BitmapDrawable(lightBitmap));
                lightImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                lightImageView.setScaleX(getScreenMultiplier());
                lightImageView.setScaleY(getScreenMultiplier());
                mLoadTaskLight = null;
                setLoaded();
            }

            @Override
            public void onCancel() {
                mLoadTaskLight = null;
            }

            @Override
            public void OnError(java.lang.Exception ex) {
                mLoadTaskLight = null;
            }
        });

        mLoadTaskNight = new DrawableLoadTask(getContext(), getDrawableNightId(), new Callback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap nightBitmap) {

                if (!BuildingViewController.this.isShouldLoad()) {
                    if (nightBitmap != null) {
                        nightBitmap.recycle();
                    }
                    mLoadTaskNight = null;
                    return;
                }

                nightImageView = getFreeImageView(getContext());

                nightImageView.setVisibility(VISIBLE);
                // Night opacity follows darkness directly, e.g. darkness 0.3 gives alpha 0.3,
                // while an unbuilt building keeps the layer fully transparent.
                nightImageView.setAlpha(currentLevelBuilding > 0 ? (float) darkness : 0);
                BuildingViewController.this.addView(nightImageView, indexNight, rootImageParams);

                BuildingViewController.this.nightBitmap = nightBitmap;
                nightImageView.setImageBitmap(nightBitmap);
                nightImageView.setBackground(new BitmapDrawable(nightBitmap));
                nightImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                nightImageView.setScaleX(getScreenMultiplier());
                nightImageView.setScaleY(getScreenMultiplier());
                mLoadTaskNight = null;
                setLoaded();
                // Starting light only here keeps layers in order and guarantees that index 2
                // exists when it is added.
                if (mLoadTaskLight != null) {
                    mLoadTaskLight.execute();
                }
            }


            @Override
            public void onCancel() {
                mLoadTaskNight = null;
            }

            @Override
            public void OnError(java.lang.Exception ex) {
                mLoadTaskNight = null;
            }
        });

        mLoadTaskRoot = new DrawableLoadTask(getContext(), getDrawableId(), new Callback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap rootBitmap) {

                if (!BuildingViewController.this.isShouldLoad()) {
                    if (rootBitmap != null) {
                        rootBitmap.recycle();
                    }
                    mLoadTaskRoot = null;
                    return;
                }

                rootImageView = getFreeImageView(getContext());

                rootImageView.setVisibility(VISIBLE);
                rootImageView.setAlpha(1f);
                // Root takes index 0 so that the night and light layers draw above it.
                BuildingViewController.this.addView(rootImageView, indexRoot, rootImageParams);

                BuildingViewController.this.rootBitmap = rootBitmap;
                rootImageView.setImageBitmap(rootBitmap);
                rootImageView.setBackground(new BitmapDrawable(rootBitmap));
                rootImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                rootImageView.setScaleX(getScreenMultiplier());
                rootImageView.setScaleY(getScreenMultiplier());
                mLoadTaskRoot = null;
                setLoaded();
                if (mLoadTaskNight != null) {
                    mLoadTaskNight.execute();
                }
            }

            @Override
            public void onCancel() {
                mLoadTaskRoot = null;
            }

            @Override
            public void OnError(java.lang.Exception ex) {
                mLoadTaskRoot = null;
            }
        });
        // Only the root task is started directly; the rest follow from its success.
        mLoadTaskRoot.execute();
    }

    /**
     * Called once per successful layer; on the third call, countLoaded returns to 0 and the base
     * loaded flag becomes true.
     */
    private void setLoaded() {
        countLoaded++;

        if (countLoaded == COUNT_IMAGES) {
            countLoaded = 0;
            setLoaded(true);
        }
    }

    @Override
    protected void unloadImage() {
        super.unloadImage();

        // All four tasks, including a pending base swap from updateBuilding, are cancelled and
        // nulled so that setShouldLoad sees no pending work afterwards.
        clearLoadTask(mLoadTaskRoot);
        mLoadTaskRoot = null;

        clearLoadTask(mLoadTaskNight);
        mLoadTaskNight = null;

        clearLoadTask(mLoadTaskLight);
        mLoadTaskLight = null;

        clearLoadTask(mLoadTaskChangeRoot);
        mLoadTaskChangeRoot = null;

        clearImage(rootImageView, rootBitmap);
        rootImageView = null;
        rootBitmap = null;

        clearImage(nightImageView, nightBitmap);
        nightImageView = null;
        nightBitmap = null;

        clearImage(lightImageView, lightBitmap);
        lightImageView = null;
        lightBitmap = null;

        // Resetting the counter lets the next load count from zero even if a previous chain
        // stopped partway.
        countLoaded = 0;
        setLoaded(false);
    }

    private void clearLoadTask(AsyncTask task) {
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Recycles the bitmap, strips it from the view, detaches the view from this layout and returns
     * it to the shared pool.
     */
    private void clearImage(ImageView image, Bitmap bitmap) {
        if (image != null) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            image.setImageBitmap(null);
            image.setBackground(null);
            // detachViewFromParent removes the child without requesting a new layout pass.
            detachViewFromParent(image);
            putImageView(image);
        }
    }

    /**
     * Builds the name from the visual name plus a postfix, lowercased: a visual name of Mill gives
     * mill_blank at level 0 and mill_day above it. getIdentifier returns 0 if no such drawable
     * exists.
     */
    protected int getDrawableId() {
        if (mImageId == null) {
            String className;
            if (currentLevelBuilding == 0) {
                className = String.format("%s%s", building.getVisualName(), POSTFIX_BLANK).toLowerCase(Locale.ENGLISH);
            } else {
                className = String.format("%s%s", building.getVisualName(), POSTFIX_DAY).toLowerCase(Locale.ENGLISH);
            }
            mImageId = getContext().getResources().getIdentifier(
                    className,
                    "drawable",
                    getContext().getPackageName());
        }
        return mImageId;
    }

    /**
     * The same cached lookup with the night postfix; it does not depend on level.
     */
    private int getDrawableNightId() {
        if (mImageNightId == null) {
            String className = String.format("%s%s", building.getVisualName(), POSTFIX_NIGHT).toLowerCase(Locale.ENGLISH);
            mImageNightId = getContext().getResources().getIdentifier(
                    className,
                    "drawable",
                    getContext().getPackageName());
        }
        return mImageNightId;
    }

    /**
     * The same cached lookup with the light postfix.
     */
    private int getDrawableLightId() {
        if (mImageLightId == null) {
            String className = String.format("%s%s", building.getVisualName(), POSTFIX_LIGHT).toLowerCase(Locale.ENGLISH);
            mImageLightId = getContext().getResources().getIdentifier(
                    className,
                    "drawable",
                    getContext().getPackageName());
        }
        return mImageLightId;
    }

    public void updateBuilding(Building building) {
        this.building = building;
        updateBuilding();
    }

    /**
     * Only a jump from level 0 to a built level swaps the base image; any other change just
     * records the new level.
     */
    public void updateBuilding() {
        if (building != null) {
            if (currentLevelBuilding == 0 && building.getLevel() > currentLevelBuilding) {
                this.currentLevelBuilding = building.getLevel();
                // Clearing the cache makes getDrawableId rebuild the name with the day postfix now
                // that the level is above 0.
                mImageId = null;
                mLoadTaskChangeRoot = new DrawableLoadTask(getContext(), getDrawableId(), new Callback<Bitmap>() {
                    @Override
                    public void onSuccess(Bitmap newBitmap) {
                        // If the cell was unloaded while decoding, rootImageView is null and the
                        // new bitmap is recycled instead of shown.
                        if (rootImageView != null) {
                            Bitmap oldBitmap = rootBitmap;
                            rootBitmap = newBitmap;
                            rootImageView.setImageBitmap(rootBitmap);
                            rootImageView.setBackground(new BitmapDrawable(rootBitmap));
                            // The old bitmap is recycled only after the view holds the new one,
                            // and never when both are the same object.
                            if (oldBitmap != null && oldBitmap != rootBitmap) {
                                oldBitmap.recycle();
                            }
                            rootImageView.setAlpha(1f);
                            // Reapplies the shared darkness so that the night alpha and light
                            // visibility, suppressed at level 0, now take effect.
                            setDarkness(darkness);
                        } else if (newBitmap != null) {
                            newBitmap.recycle();
                        }
                        mLoadTaskChangeRoot = null;
                    }

                    @Override
                    public void onCancel() {
                        mLoadTaskChangeRoot = null;
                    }

                    @Override
                    public void OnError(Exception ex) {
                        mLoadTaskChangeRoot = null;
                    }
                });
                mLoadTaskChangeRoot.execute();
            } else {
                currentLevelBuilding = building.getLevel();
            }
        }
        // The level view and collector are refreshed on every call, even when the base image is
        // unchanged.
        if (levelView != null) levelView.setLevel(building.getLevel());
        if (collectorView != null) collectorView.setBuilding(building);
    }

    /**
     * Static, so one darkness value is shared by all buildings; layers loaded later read whatever
     * value any instance last set.
     */
    private static double darkness;

    /**
     * Stores darkness for every instance but updates only this cell's layers, and only once built;
     * e.g. 0.65 sets the night alpha to 0.65 and shows the lights.
     */
    public void setDarkness(double darkness) {
        BuildingViewController.darkness = darkness;
        if (currentLevelBuilding > 0) {
            if (nightImageView != null) {
                nightImageView.setAlpha((float) darkness);
            }
            if (lightImageView != null) {
                lightImageView.setVisibility(BuildingViewController.darkness > .6 ? VISIBLE : INVISIBLE);
            }
        }
    }

    //------------------------------------------------------------
    //                  MULTIPLIERS
    //------------------------------------------------------------

    private float getScreenMultiplier() {
        // Scale applied to every layer; at 1 the layers keep their FIT_CENTER size.
        return 1f;
    }
}
