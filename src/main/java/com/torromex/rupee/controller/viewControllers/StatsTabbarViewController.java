/*
 * A tab bar with two buttons, tournament and achievements, that passes taps to a listener and
 * shows a badge counting claimable league rewards. The buttons and the badge are looked up in
 * onFinishInflate, so setTabSelection and the badge refresh need inflation to have finished first.
 * The badge count is recomputed from the meta state on inflation, on each tap, and on each
 * "ui_second_tick" broadcast received while the bar is attached to a window. The tap sound is
 * loaded in the constructor so that each button tap can play it.
 */
package com.torromex.rupee.controller.viewControllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.MetaState;
import com.torromex.sound.SoundPlayer;

public class StatsTabbarViewController extends LinearLayout {
	/**
	 * Values accepted by setTabSelection; any other value leaves both buttons unselected.
	 */
	public static final int ENUM_SELECTION_TOURNAMENT = 0;
	public static final int ENUM_SELECTION_ACHIEVEMENTS = 1;

	public interface TabbarViewControllerListener {
		void onTournamentSelected(StatsTabbarViewController controller);
		void onAchievementSelected(StatsTabbarViewController controller);
	}

	private View mTournamentButton;
	private View mAchievementsButton;
	private TextView mTournamentShieldTextView;

	/**
	 * May stay null, in which case a tap only plays the sound and refreshes the badge.
	 */
	private TabbarViewControllerListener mListener;
	public void setListener(TabbarViewControllerListener listener) {
		this.mListener = listener;
	}
	
	public StatsTabbarViewController(Context context) {
		this(context, null);
	}

	public StatsTabbarViewController(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StatsTabbarViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// In the layout editor preview the sound player is not touched and no sound is loaded.
		if(isInEditMode()) {
			return;
		}

		SoundPlayer.getPlayer().loadSounds(R.raw.effect_tap);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mTournamentButton = this.findViewById(R.id.layout_tabbar_tournament);
		mTournamentButton.setOnClickListener(mButtonsClickListener);

		mAchievementsButton = this.findViewById(R.id.layout_tabbar_achievements);
		mAchievementsButton.setOnClickListener(mButtonsClickListener);

		// The badge view; updateTournamentShield writes the count into it and shows or hides it.
		mTournamentShieldTextView = (TextView) this.findViewById(R.id.layout_tabbar_news_text);

		if(!isInEditMode()) {
			updateTournamentShield();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The badge is refreshed on every "ui_second_tick" broadcast as well as on taps, while the
		// tab bar is attached.
		Common.subscribeToIntent("ui_second_tick", broadcastReceiver);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Handed back to Common before super, so that while detached the tick receiver stops
		// driving badge updates.
		Common.unsubcribeFromIntent(broadcastReceiver);
		super.onDetachedFromWindow();
	}

	private OnClickListener mButtonsClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			SoundPlayer.getPlayer().playSound(R.raw.effect_tap);

			// The badge is refreshed before the listener is told which tab was tapped.
			if(!isInEditMode()) {
				updateTournamentShield();
			}

			if(view == mTournamentButton) {
				onTournamentClick();
			} else if(view == mAchievementsButton) {
				onAchievementsClick();
			}
		}
	};
	
	/**
	 * Counts at most two rewards. Gold counts when it is claimable, its last recalculation value
	 * is nonzero and the player's league number is below the game's gold minimum league. Crystals
	 * count when claimable with a positive amount. For example, gold is claimable with league
	 * equal to the minimum, and 5 crystals are claimable: k = 1 and the badge shows "1". With k =
	 * 0 the badge is hidden, but its text is still set to "0".
	 */
	private void updateTournamentShield() {
		int k = 0;
		MetaState state = Manager.getMetaState();
		if(state.isCanTakeGoldReward() && state.getLastLeagueRecalcGoldRewardGet() != 0 && state.getPlayerLeague() < Manager.getGameDefaults().getGoldRewardMinimumLeague()) {
			k++;
		}
		if(state.isCanTakeCrystalReward() && state.getLeagueCrystalsReward() > 0) {
			k++;
		}
		
		if(k == 0){
			mTournamentShieldTextView.setVisibility(View.GONE);
		} else{
			mTournamentShieldTextView.setVisibility(View.VISIBLE);
		}
		mTournamentShieldTextView.setText(String.valueOf(k));
	}
	
	private void onTournamentClick() {
		if(mListener != null) {
			mListener.onTournamentSelected(this);
		}
	}
	
	private void onAchievementsClick() {
		if(mListener != null) {
			mListener.onAchievementSelected(this);
		}
	}
	
	/**
	 * Only changes the selected state of the buttons; the listener is not notified.
	 */
	public void setTabSelection(int enumSelection) {
		mTournamentButton.setSelected(enumSelection == ENUM_SELECTION_TOURNAMENT);
		mAchievementsButton.setSelected(enumSelection == ENUM_SELECTION_ACHIEVEMENTS);
	}
	

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores null intents and any action other than the tick, because only the tick
			// should refresh the badge.
			if (intent != null && intent.getAction() != null && "ui_second_tick".equals(intent.getAction())) {
				// update shield every second
				if(!isInEditMode()) {
					updateTournamentShield();
				}
			}
		}
	};
}
