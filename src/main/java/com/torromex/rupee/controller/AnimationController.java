/*
 * Drives the game's coin and bonus animations. Coins are ImageViews kept in a reuse pool:
 * initCoinsForStart can pre-add them to a container, and runCoinAnimationOnView takes the oldest
 * idle coin (or adds a new one) and flies it along a random arc. The end listener of each coin
 * animation puts the coin and its AnimationSet back into the pools. The two bonus methods move a
 * bonus ImageView by its margins while rotating it. When the animation ends, they reset the view
 * only if its tag is still the object it had when the animation began. The screen size is read
 * once in the constructor and bounds every later random range.
 */
package com.torromex.rupee.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.helpers.DimensionHelper;
import com.torromex.rupee.view.animation.ArcTranslateAnimation;
import com.torromex.rupee.view.animation.ViewMarginAnimation;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AnimationController {
	private Random random = new Random();

	private Context context;
	/**
	 * Display size in pixels, captured at construction. It bounds the coin arc and the bonus
	 * horizontal travel, so a later rotation is not reflected here.
	 */
	private Point   size;

	/**
	 * One shared 60dp square LayoutParams object is given to every coin view.
	 */
	private ViewGroup.LayoutParams coinLayoutParams;
	/**
	 * coinsList and animationSetList are FIFO pools: idle coins, and sets returned by finished
	 * animations. Pre-added coins have no matching set, so the two lists can differ in length.
	 */
	private List<ImageView>        coinsList         = new ArrayList<>();
	private List<AnimationSet>     animationSetList  = new ArrayList<>();
	private BounceInterpolator     interpolator      = new BounceInterpolator();

	public AnimationController(Activity activity) {
		this.context = activity.getApplicationContext();
		coinLayoutParams = new LinearLayout.LayoutParams
				(DimensionHelper.getDimensionPixelSize(context, 60.0F), DimensionHelper.getDimensionPixelSize(context, 60.0F));

		size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
	}

	/**
	 * Needs the container already laid out. Each coin is centred horizontally with its top at the
	 * container's height, just below its visible bottom; for example, width 1080 and 180px coins
	 * give x = 450.
	 */
	public void initCoinsForStart(ViewGroup view, int count) {
		for (int i = 0; i < count; i++) {
			ImageView newCoin = new ImageView(context);
			newCoin.setImageResource(R.drawable.bitcoin_coin);
			newCoin.setLayoutParams(coinLayoutParams);
			newCoin.setX(view.getWidth() / 2 - coinLayoutParams.width / 2);
			newCoin.setY(view.getHeight());
			view.addView(newCoin);
			coinsList.add(newCoin);
		}
	}
	public void runCoinAnimationOnView(ViewGroup view) {
		// For a 1000px wide, 2000px tall screen, finishX is 0..249, startX is 600..699 and
		// arcWidth is 2300. Random.nextInt throws on a zero bound, so the screen must be at least
		// 10px wide.
		int finishX = random.nextInt((int) (size.x * 0.25));
		int startX = (int) (size.x * 0.6) + random.nextInt((int) (size.x * 0.1));
		int arcWidth = (int)(size.y * 1.15);

		ArcTranslateAnimation translateAnimation;
		// A coin toss mirrors the arc by negating its horizontal arguments.
		if (random.nextBoolean()) {
			translateAnimation = new ArcTranslateAnimation(-finishX, -startX, 0, -arcWidth);
		} else {
			translateAnimation = new ArcTranslateAnimation(finishX, startX, 0, -arcWidth);
		}
		translateAnimation.setInterpolator(interpolator);
		translateAnimation.setDuration(2000);
		translateAnimation.setFillAfter(true);

		ImageView coin;
		AnimationSet set = null;

		// The oldest returned coin is reused with the oldest returned set; otherwise a new coin is
		// added to view. Without a returned set, a new one is made around this translation.
		if (!coinsList.isEmpty()) {
			coin = coinsList.get(0);
			coinsList.remove(0);

			if (!animationSetList.isEmpty()) {
				set = animationSetList.get(0);
				animationSetList.remove(0);
			}
		} else {
			coin = new ImageView(context);
			coin.setImageResource(R.drawable.bitcoin_coin);
			coin.setLayoutParams(coinLayoutParams);
			coin.setX(view.getWidth() / 2 - coinLayoutParams.width / 2);
			coin.setY(view.getHeight());
			view.addView(coin);
		}
		// A reused set keeps the arc it was first built with, so only a newly built set uses this
		// call's random translation.
		if (set == null) {
			set = new AnimationSet(true);
			set.addAnimation(translateAnimation);
			set.setDuration(1500);
		}
		// The listener is replaced on every run and captures this run's coin and set, so both
		// return to the pools together when this animation ends.
		final ImageView finishedView = coin;
		final AnimationSet finishedSet = set;
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				coinsList.add(finishedView);
				animationSetList.add(finishedSet);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
		coin.startAnimation(set);
	}

	public void runBonusAnimationOnView(final ImageView view, final View parent) {
		// The tag seen now identifies this run. If the tag is replaced before the end, the stale
		// end callback leaves the view alone; a null tag never triggers a reset.
		final Object originalTag = view.getTag();
		view.setVisibility(View.VISIBLE);

		// Measuring with UNSPECIFIED specs gives the view's natural size even before layout. That
		// size sets the off-screen left start and the top bound.
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(w, h);
		int left = -view.getMeasuredWidth();
		int right = size.x + view.getWidth();
		// The top margin is drawn from [-highest, lowest). For a 1000px parent and a 100px view,
		// this is nextInt(1000) - 100, so -100..899. lowest + highest must be positive or nextInt
		// throws.
		int highest = view.getMeasuredHeight();
		int lowest = parent.getHeight() - view.getHeight();

		ViewMarginAnimation marginAnimation;
		if (random.nextBoolean()) {//move from left to right
			// Arguments are paired as in runBonusFlyToBugAnimationOnView: top start/end, right,
			// bottom, then left start/end. Only top and left are animated, per the flags.
			marginAnimation = new ViewMarginAnimation(view, ViewMarginAnimation.ANIMATE_TOP_MARGIN | ViewMarginAnimation.ANIMATE_LEFT_MARGIN,
					random.nextInt(lowest + highest) - highest, random.nextInt(lowest + highest) - highest, 0, 0, 0, 0, left, right);
		} else {//move from right to left
			marginAnimation = new ViewMarginAnimation(view, ViewMarginAnimation.ANIMATE_TOP_MARGIN | ViewMarginAnimation.ANIMATE_LEFT_MARGIN,
					random.nextInt(lowest + highest) - highest, random.nextInt(lowest + highest) - highest, 0, 0, 0, 0, right, left);
		}

		Animation rotateAnimation = AnimationUtils.loadAnimation(ClickerCoreApplication.getContext(), R.anim.bonus_rotate);

		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(marginAnimation);
		animationSet.addAnimation(rotateAnimation);
		animationSet.setDuration(5000);
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// On a matching tag, the view is marked BONUS_TAG_NONE, hidden and its image
				// cleared. It is then parked off-screen at a left margin of minus twice its width.
				if (view.getTag() != null && view.getTag() == originalTag) {
					view.setTag(MainActivity.BonusTag.BONUS_TAG_NONE);
					view.setVisibility(View.INVISIBLE);
					view.setImageResource(0);

					ViewGroup.MarginLayoutParams marginLayoutParams = ((ViewGroup.MarginLayoutParams)(view.getLayoutParams()));
					marginLayoutParams.setMargins(-view.getWidth() * 2, 0, 0, 0);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});

		view.startAnimation(animationSet);
	}

	public void runBonusFlyToBugAnimationOnView(final ImageView view, final View bug) {
		final Object originalTag = view.getTag();
		view.setVisibility(View.VISIBLE);

		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(w, h);

		// raise the bug above the flying bonus, restored when the animation ends
		final float defaultBugZ;
		// translationZ exists only from API 21. Below that, the bug's order is left unchanged and
		// no restore happens at the end.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			defaultBugZ = bug.getTranslationZ();
			bug.setTranslationZ(view.getTranslationZ()+1);
		}else {
			defaultBugZ = 0;
		}

		// Start values are the bonus view's current edges and end values are the bug's edges. The
		// left end is shifted 45dp to the right, into the bug.
		ViewMarginAnimation marginAnimation = new ViewMarginAnimation(view, ViewMarginAnimation.ANIMATE_TOP_MARGIN | ViewMarginAnimation.ANIMATE_LEFT_MARGIN,
				view.getTop(), bug.getTop(),
				view.getRight(), bug.getRight(),
				(view.getBottom()), bug.getBottom(),
				view.getLeft(), bug.getLeft() + DimensionHelper.getDimensionPixelSize(ClickerCoreApplication.getContext(), 45.f));

		Animation rotateAnimation = AnimationUtils.loadAnimation(ClickerCoreApplication.getContext(), R.anim.bonus_rotate);

		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(marginAnimation);
		animationSet.addAnimation(rotateAnimation);
		// A 300 ms flight, much shorter than the 5 s drifting bonus.
		animationSet.setDuration(300);
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// On a matching tag, the view is hidden with GONE, the bug's Z is restored and the
				// view is parked off-screen to the left and below. Then "ui_open_fragment_virus"
				// is broadcast through Common.sendIntent. A stale end skips all of this, including
				// the Z restore.
				if (view.getTag() != null && view.getTag() == originalTag) {
					view.setTag(MainActivity.BonusTag.BONUS_TAG_NONE);
					view.setVisibility(View.GONE);
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						bug.setTranslationZ(defaultBugZ);
					}
					view.setImageResource(0);

					ViewGroup.MarginLayoutParams marginLayoutParams = ((ViewGroup.MarginLayoutParams) (view.getLayoutParams()));
					marginLayoutParams.setMargins(-view.getWidth() * 2, 0, 0, -view.getHeight()*2);
					view.setLayoutParams(marginLayoutParams);

					Common.sendIntent("ui_open_fragment_virus");
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});

		view.startAnimation(animationSet);
	}

}
