/*
 * Builds a horizontally scrolling street from fixed-width part cells, building cells, level
 * labels, collector views, a background and a road line, and keeps them in step as the view
 * scrolls. setup creates the controllers and registers parts as ids 0 to 31 and buildings from 32
 * upward in one shared map. onFinishInflate then places them inside the scroll view's first child,
 * and the first onLayout links each part with the buildings whose hit rectangles overlap it.
 * Scroll changes mark which parts lie in a load window around the screen centre, second-tick
 * broadcasts recompute darkness, and onSecondTick drifts the street a pixel at a time until a
 * touch pauses it.
 */
package com.torromex.rupee.controller.viewControllers.street;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import androidx.collection.SparseArrayCompat;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.viewControllers.CollectorViewController;
import com.torromex.rupee.helpers.DimensionHelper;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.Rectangle;
import com.torromex.rupee.model.game.entities.city.Building;
import com.torromex.rupee.model.game.entities.city.Collector;
import com.torromex.rupee.model.game.entities.city.LevelLabel;
import com.torromex.rupee.view.BuildingLevelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

public class StreetViewController extends CellViewController implements View.OnTouchListener, View.OnClickListener {
    /**
     * Fixes both the street width (count times part width) and the first building cell id, so
     * building ids start right after part ids.
     */
    public static final int PARTS_COUNT = 32;
    //In milliseconds
    private static final long updateDarknessPeriod = 120 * 1000;
    /**
     * Building identifiers whose level label gets flagged to sit on the left side; setup checks
     * each label against this list by linear scan.
     */
    private static final int[] levelIdOnLeftSide = {7};
    private HorizontalScrollView mScrollView;
    private RelativeLayout mRootLayout;
    private List<Building> mBuildings;
    private BuildingViewController[] mBuildingsArray;
    private BuildingLevelView[] mLevelViewsArray;
    private PartViewController[] mPartsArray;
    private CollectorViewController[] mCollectorViewsArray;
    /**
     * Starts at 0, so the first updateDarkness call always passes the period check.
     */
    private long lastUpdateDarknessTime;
    private ViewTreeObserver.OnScrollChangedListener mScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            // Left edge of a window mRangeForLoad wide, centred on the visible area; e.g. scrollX
            // 1000, width 800 and range 2000 give a window from 400 to 2400 in content
            // coordinates.
            int centerAlignedScroll = mScrollView.getScrollX() +
                    mScrollView.getWidth() / 2 -
                    mRangeForLoad / 2;
            Rect loadRangeRect = new Rect(
                    centerAlignedScroll,
                    mScrollView.getTop(),
                    centerAlignedScroll + mRangeForLoad,
                    mScrollView.getBottom()
                    );

            // Hit rects are in mRootLayout coordinates, the same space as the scroll offset, so
            // parts overlapping the window are told to load and every other part is told to
            // unload.
            for (PartViewController partViewController : mPartsArray) {
                Rect controllerRect = new Rect();
                partViewController.getHitRect(controllerRect);
                boolean intersects = Rect.intersects(loadRangeRect, controllerRect);
                partViewController.setNeedLoad(intersects);
            }
        }
    };
    /**
     * Load window width in pixels, read from resources in setup.
     */
    private int mRangeForLoad;
    /**
     * Set by BindBuildsWithParts so the part/building linking in onLayout happens only once.
     */
    private boolean mBuildsBindedWithParts = false;

    /**
     * The other two constructors chain here, so setup runs on every construction path.
     */
    public StreetViewController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public StreetViewController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StreetViewController(Context context) {
        this(context, null);
    }

    /**
     * Cell id to controller lookup used by getCellViewControllerWithId: parts under their index,
     * buildings under PARTS_COUNT plus their index.
     */
    private SparseArrayCompat<CellViewController> mAllControllersMap;

    private void setup() {
        mRangeForLoad = getResources().getDimensionPixelSize(R.dimen.range_for_load);

	      // In the layout editor only a random semi-transparent tint is shown and no controllers
	      // are built; onFinishInflate, onMeasure and onLayout also return early there, so the
	      // empty arrays are never read.
	      if(isInEditMode()){
		      Random rnd = new Random();
		      setBackgroundColor(Color.argb(128, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256)));
		      return;
		}

        List<Building> mAllBuildings = Manager.getEntityManager().getBuildings();
        List<Collector> mCollectors = Manager.getEntityManager().getCollectors();

        mAllControllersMap = new SparseArrayCompat<>();

        List<PartViewController> partControllers = new ArrayList<>(PARTS_COUNT);
        {
            // Each part's cell id equals its index, which is also its position along the street in
            // calculatePartsBounds.
            for (int i = 0; i < PARTS_COUNT; ++ i) {
                PartViewController partViewController = new PartViewController (getContext());
                partViewController.setStreetViewController(this);

                partViewController.setCellId(i);

                partControllers.add(partViewController);
                mAllControllersMap.put(partViewController.getCellId(), partViewController);
            }
        }
        mPartsArray = new PartViewController[partControllers.size()];
        mPartsArray = partControllers.toArray(mPartsArray);

        List<BuildingViewController> buildingControllers = new ArrayList<>(mAllBuildings.size());
        List<BuildingLevelView> buildingLevelControllers = new ArrayList<>();
        List<CollectorViewController> collectorsControllers = new ArrayList<>();
        {
            // The label lets the collector search jump to the next building once a matching
            // collector is found; by then the building controller and its level view are already
            // registered.
            outer:
            for (int i = 0; i < mAllBuildings.size(); ++ i) {
                BuildingViewController buildingViewController = new BuildingViewController(getContext());
                buildingViewController.setStreetViewController(this);

                // Offsetting by PARTS_COUNT keeps building ids apart from part ids in the shared
                // map; e.g. the building at index 2 gets id 34.
                buildingViewController.setCellId(PARTS_COUNT + i);
                buildingViewController.setBuilding(mAllBuildings.get(i));

                buildingControllers.add(buildingViewController);
                mAllControllersMap.put(buildingViewController.getCellId(), buildingViewController);

                //Level view

                Rectangle visualPosition = mAllBuildings.get(i).getVisualRectangle();
                // The label carries the building's identifier plus the left edge and width of its
                // visual rectangle in model units; calculateLevelBounds converts them to pixels
                // later.
                LevelLabel levelLabel = new LevelLabel(
                        mAllBuildings.get(i).getIdentifier(),
                        visualPosition.getLeft(),
                        visualPosition.getWidth(),
                        mAllBuildings.get(i).getVisualName() );

                BuildingLevelView buildingLevelController = new BuildingLevelView(getContext());
                buildingViewController.setLevelView(buildingLevelController);
                buildingLevelController.setLevelLabel(levelLabel);
                buildingLevelControllers.add(buildingLevelController);

                for (int idOnLeftSide : levelIdOnLeftSide) {
                    if (idOnLeftSide == levelLabel.identifier) {
                        levelLabel.setOnLeftSide(true);
                        break;
                    }
                }

                // A collector id of -1 or below means the building has none; only the first
                // collector with a matching identifier gets a view, and that view is tied to the
                // building rather than to the Collector.
                if (mAllBuildings.get(i).getCollectorId() > -1) {
                    for (Collector c : mCollectors) {
                        if (c.getIdentifier() != mAllBuildings.get(i).getCollectorId()) continue;
                        CollectorViewController collectorController = new CollectorViewController(getContext());
                        buildingViewController.setCollectorView(collectorController);
                        collectorController.setBuilding(mAllBuildings.get(i));
                        collectorsControllers.add(collectorController);
                        continue outer;
                    }
                }

            }
        }
        mBuildingsArray = new BuildingViewController[buildingControllers.size()];
        mBuildingsArray = buildingControllers.toArray(mBuildingsArray);

        mLevelViewsArray = new BuildingLevelView[buildingLevelControllers.size()];
        mLevelViewsArray = buildingLevelControllers.toArray(mLevelViewsArray);

        mCollectorViewsArray = new CollectorViewController[collectorsControllers.size()];
        mCollectorViewsArray = collectorsControllers.toArray(mCollectorViewsArray);

        //Click listener
        setOnTouchListener(this);
        // Clicks only reset the auto-scroll countdown; the touch listener above sees every event
        // first.
        setOnClickListener(this);
    }

    /**
     * Stores the new model list and hands each building controller its updated building straight
     * away.
     */
    public void setBuildings(List<Building> buildings){
        mBuildings = buildings;
        bindBuildingsWithVisualBuildings();
    }

    /**
     * Indexes the given buildings by identifier, then gives each controller the entry matching its
     * own building's identifier; when mBuildings is null or lacks that identifier, the lookup
     * yields null.
     */
    private void bindBuildingsWithVisualBuildings(){
        SparseArrayCompat<Building> actualBuildingsMap = new SparseArrayCompat<>();

        if(mBuildings != null)
            for(Building buildingData : mBuildings){
                actualBuildingsMap.put(buildingData.getIdentifier(), buildingData);
            }

        for(BuildingViewController buildingViewController : mBuildingsArray){
            if(buildingViewController != null)
                buildingViewController.updateBuilding(actualBuildingsMap.get(buildingViewController.getBuilding().getIdentifier()));
        }
    }

    /**
     * Updates darkness level from the time of day, at most once per updateDarknessPeriod.
     */
    private void updateDarkness(){
        Date currentDate = new Date();
        if(currentDate.getTime() - lastUpdateDarknessTime < updateDarknessPeriod)
            return;

        lastUpdateDarknessTime = currentDate.getTime();

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(currentDate);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        double darkness;

        // Zero between 08:00 and 20:00, full darkness from 22:00 to 06:00, with two-hour linear
        // ramps in between; e.g. 07:30 gives 1 - (1 + 0.5) / 2 = 0.25 and 21:00 gives (1 + 0) / 2
        // = 0.5.
        if(hour >= 8 && hour < 20)
            darkness = 0;
        else if(hour >= 6 && hour < 22){
            if(hour < 8)
                darkness = 1.0 - ((double) (hour - 6) + (double) minute / 60) / 2.0;
            else
                darkness =  ((double) (hour - 20) + (double) minute / 60) / 2.0;
        }else
            darkness = 1;

        // The ramps already stay within 0 to 1 (06:00 gives 1.0, 21:59 about 0.99), so these
        // clamps only bite if the hour ranges change.
        if(darkness < 0)
            darkness = 0;
        if(darkness > 1)
            darkness = 1;

        for(BuildingViewController buildingViewController : mBuildingsArray) {
            if (buildingViewController != null) {
                buildingViewController.setDarkness(darkness);
            }
        }

        // The background exists only after calculateBackground has run in onFinishInflate.
        if(cityBackgroundViewController != null)
            cityBackgroundViewController.setDarkness(darkness);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if(isInEditMode())
            return;

        // Requires a HorizontalScrollView with id scrollView below this view, whose first child is
        // a RelativeLayout; the casts fail otherwise. Touches on the scroll view also reach
        // onTouch, so dragging pauses auto-scroll.
        mScrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(mScrollListener);
        mScrollView.setOnTouchListener(this);
        mRootLayout = (RelativeLayout) mScrollView.getChildAt(0);
        // Runs before the first measure, because onMeasure reads the root width set in
        // calculateAllControllersBounds.
        calculateAllControllersBounds();

        // Second ticks reaching the receiver drive updateDarkness; the subscription is undone in
        // onDetachedFromWindow.
        Common.subscribeToIntent("ui_second_tick", broadcastReceiver);
        Common.subscribeToIntent("helpCollector", broadcastReceiver);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The scroll listener is not removed here; onDestroy handles that separately.
        Common.unsubcribeFromIntent(broadcastReceiver);
    }

    private boolean isFirstMeasure = true;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if(isInEditMode())
            return;

        // Only the first measure pass may adjust padding; later passes keep whatever it set.
        if(!isFirstMeasure)
            return;

        isFirstMeasure = false;

        // Compares the measured width with the width assigned in calculateAllControllersBounds; if
        // content measures wider, the right padding becomes negative by the difference, e.g. 6400
        // set and 6600 measured give -200.
        int measuredWidth = mRootLayout.getMeasuredWidth();
        int parentWidth = mRootLayout.getLayoutParams().width;
        if(parentWidth >= measuredWidth)
            return;

        mRootLayout.setClipToPadding(true);
        mRootLayout.setPadding(0, 0, parentWidth - measuredWidth, 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(isInEditMode())
            return;

        // Hit rects are valid only after layout, so linking waits for the first onLayout; the
        // listener is then called directly so parts visible at start load without any scroll.
        if (mBuildsBindedWithParts)
            return;

        BindBuildsWithParts();
        mScrollListener.onScrollChanged();
    }

    /**
     * The root width is parts times part width, e.g. 32 × 200 px = 6400 px, and the background,
     * road and collectors take sizes from it or from the parts. Children are added in draw order:
     * parts, background, buildings, labels, collectors, road, so later views draw above earlier
     * ones unless Z says otherwise.
     */
    private void calculateAllControllersBounds()
    {
        int partControllerWidth = getResources().getDimensionPixelSize(R.dimen.part_controller_width);
        mRootLayout.getLayoutParams().width = mPartsArray.length * partControllerWidth;
        calculatePartsBounds();
        calculateBackground();
        calculateBuildingBounds();
        calculateLevelBounds();
        calculateCollectorBounds();
        calculateRoad();
        mScrollView.setClipChildren(true);
        mRootLayout.setClipChildren(true);
    }

    private CityBackgroundViewController cityBackgroundViewController;

    private void calculateBackground(){
        cityBackgroundViewController = new CityBackgroundViewController(getContext());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                mRootLayout.getLayoutParams().width, RelativeLayout.LayoutParams.MATCH_PARENT);

        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // The bottom margin, converted through DimensionHelper, raises the background off the
        // bottom; the road uses the same method with a smaller value.
        params.setMargins(0, 0, 0,
                (int)DimensionHelper.getDimension(getContext(), 215));
        mRootLayout.addView(cityBackgroundViewController, params);
    }


    private void calculatePartsBounds() {
        int partWidth = getResources().getDimensionPixelSize(R.dimen.part_controller_width);

        // Part i gets left margin i × part width, so parts tile the street with no gaps or
        // overlap; e.g. with 200 px parts, part 3 starts at 600.
        for (int i = 0; i < mPartsArray.length; ++ i) {
            PartViewController controller = mPartsArray[i];
            controller.setPartWidth(partWidth);
            controller.setOffsetX(controller.getPartWidth() * i);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    controller.getPartWidth(), RelativeLayout.LayoutParams.MATCH_PARENT);

            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.setMargins(controller.getOffsetX(), 0, 0, 0);

            mRootLayout.addView(controller, params);
        }
    }

    private void calculateBuildingBounds() {
        for (BuildingViewController controller : mBuildingsArray) {
            // The pixel rectangle's left becomes the left margin and its bottom becomes the
            // distance from the parent's bottom edge, since the view is aligned to the parent's
            // bottom.
            Rectangle br = controller.getBuilding().getVisualRectangle().getRectInPixelSize(getContext());

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    (int) br.getWidth(), (int) br.getHeight());

	        // setZ exists only from API 21; on older devices stacking falls back to the order in
	        // which the views were added.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                controller.setZ(controller.getBuilding().getZIndex());
	        }

            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            params.setMargins(
                    (int) br.getLeft(), 0,
                    0, (int) br.getBottom());

            mRootLayout.addView(controller, params);
        }
    }

    private void calculateLevelBounds() {
        for (BuildingLevelView controller : mLevelViewsArray) {
            // Only left and width come from the label; the vertical values are constants, so every
            // label sits on the same line above the street.
            Rectangle br = new Rectangle(controller.getLevelLabel().visualX, 180,  controller.getLevelLabel().visualWidth, 0).getRectInPixelSize(getContext());

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    (int) br.getWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);

            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.setMargins(
                    (int) br.getLeft(), 0,
                    0, (int) br.getBottom());
            controller.onLeftSide(controller.getLevelLabel().isOnLeftSide());
            mRootLayout.addView(controller, params);
        }
    }

    /**
     * Each collector view spans its building's width at the building's position, with height taken
     * from its content.
     */
    private void calculateCollectorBounds() {
        for (CollectorViewController controller : mCollectorViewsArray) {
            Rectangle br = controller.getBuilding().getVisualRectangle().getRectInPixelSize(getContext());

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    (int) br.getWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);

            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.setMargins((int) br.getLeft(), 0,
                    0, (int) br.getBottom());

            mRootLayout.addView(controller, params);
        }
    }

    private void calculateRoad(){
        RoadLineViewController roadLine = new RoadLineViewController(getContext());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mRootLayout.getLayoutParams().width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.setMargins(0, 0, 0,
                (int)DimensionHelper.getDimension(getContext(), 170));
        mRootLayout.addView(roadLine, params);
    }

    /**
     * Compares every part with every building, recording ids in both directions; a building
     * overlapping two parts becomes a child of both. The lists are only appended to, so the flag
     * is what keeps a second run from adding duplicates.
     */
    private void BindBuildsWithParts() {
        for (PartViewController partCon : mPartsArray) {
            Rect partRect = new Rect();
            partCon.getHitRect(partRect);
            for (BuildingViewController buildCon : mBuildingsArray) {
                Rect buildRect = new Rect();
                buildCon.getHitRect(buildRect);
                boolean intersects = Rect.intersects(partRect, buildRect);

                if (intersects) {
                    partCon.childsIds.add(buildCon.getCellId());
                    buildCon.parentsIds.add(partCon.getCellId());
                }
            }
        }
        mBuildsBindedWithParts = true;
    }

    /**
     * Returns null for an id not registered in setup.
     */
    public CellViewController getCellViewControllerWithId(int id) {
        return mAllControllersMap.get(id);
    }

    /**
     * Stops scroll-driven loading, unloads every part and calls the static
     * BuildingViewController.clearPull; the broadcast subscription is dropped separately on
     * detach.
     */
    public void onDestroy() {
        mScrollView.getViewTreeObserver().removeOnScrollChangedListener(mScrollListener);

        for (PartViewController partCon : mPartsArray) {
            partCon.setNeedLoad(false);
        }

        BuildingViewController.clearPull();
    }

    /**
     * Controllers with no building are skipped; every controller whose building identifier matches
     * is refreshed.
     */
    public void onBuildingDone(int buildId) {
        for (BuildingViewController build : mBuildingsArray) {
            if ((build.getBuilding() != null) && (build.getBuilding().getIdentifier() == buildId)) {
                build.updateBuilding();
            }
        }
    }

    /**
     * Cancels pending scroll steps, then either counts the start delay down by one or, once it is
     * 0, posts steps at 0, 220, 440, 660 and 880 ms, five one-pixel moves per call.
     */
    public void onSecondTick() {
        handler.removeCallbacks(doScroll);
        if (scrollStartDelay > 0) {
            scrollStartDelay --;
        } else {
            for (int i = 0; i < 1000; i += 220) {
                handler.postDelayed(doScroll, i);
            }
        }

        // At the right end (scrollX reaching content width minus view width) the drift turns left;
        // at 0 it turns right; between them the direction is kept.
        if (mScrollView.getScrollX() >= mRootLayout.getLayoutParams().width - mScrollView.getWidth()) {
            scrollXDelta = -1;
        } else if (mScrollView.getScrollX() == 0) {
            scrollXDelta = 1;
        }

        // Each collector view checks its timer on every call, whether or not the street is
        // drifting.
        if (mCollectorViewsArray == null) return;
        for (CollectorViewController building : mCollectorViewsArray) {
            building.checkTimer();
        }
    }

    /**
     * Created with the constructing thread's looper, so doScroll runs on the UI thread.
     */
    private Handler handler = new Handler();
    private int scrollXDelta = 1;
    /**
     * Number of onSecondTick calls to wait before drifting starts again after a touch or click.
     */
    private int scrollStartDelay = 5;
    private Runnable doScroll = () -> mScrollView.smoothScrollBy(scrollXDelta, 0);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch event stops the countdown; only ACTION_UP restores it to 5 and aims the drift
        // toward the middle: leftward past half the content width, rightward otherwise. Returning
        // false leaves the event to normal scroll and click handling.
        scrollStartDelay = Integer.MAX_VALUE;

        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                scrollStartDelay = 5;

                if (mScrollView.getScrollX() >=  mRootLayout.getLayoutParams().width / 2) {
                    scrollXDelta = -1;
                } else {
                    scrollXDelta = 1;
                }
            }
        }
        return false;
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
      @Override
      public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("ui_second_tick")){
          updateDarkness();
        }
      }
    };

	@Override
    public void onClick(View v) {
        // A click restarts the five-tick countdown before drifting resumes.
        scrollStartDelay = 5;
    }
}
