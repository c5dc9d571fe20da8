/*
 * Drives the terminal view that works as the game's main tap button. Each tap plays a sound,
 * vibrates, advances the terminal hash when a hash bonus is available and no hash boost is
 * running, credits a people click and prints a click line. After inflation, init fills ten
 * greeting messages. A Handler then replays the first nine at 500 ms steps while the terminal is
 * not clickable, and after that a Timer prints a farm line every five seconds. The broadcast
 * receivers registered in init keep the hash progress, the finished hashes, the active boosts and
 * the subscription label in step with the game state. On detach they are passed to
 * Common.unsubcribeFromIntent and the timer is cancelled.
 */
package com.torromex.rupee.controller.viewControllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.VibrationManager;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.game.GameState;
import com.torromex.rupee.model.game.entities.artifacts.Artifact;
import com.torromex.rupee.model.hash.TerminalHash;
import com.torromex.rupee.model.hash.TerminalHashProcessor;
import com.torromex.sound.SoundPlayer;
import com.torromex.terminal.common.BoostType;
import com.torromex.terminal.common.Message;
import com.torromex.terminal.common.MessageType;
import com.torromex.terminal.view.TerminalView;
import com.torromex.utils.DateUtils;
import com.torromex.utils.HashStringHelper;

import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class TapButtonViewController extends RelativeLayout{
	private Context context;
	private GameState gameState;
	private TerminalView terminalView;
	private Random random = new Random();
	private VibrationManager vibrator;
	/**
	 * Sound ids for a tap; each tap plays one entry chosen at random. With a single entry, that
	 * entry always plays.
	 */
	private int[] touchSoundId;
	
	public TapButtonViewController(Context context) {
		this(context, null);
	}

	public TapButtonViewController(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TapButtonViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		init();
	}

	/**
	 * In the layout editor preview this returns before any field is set, so the click path and the
	 * receivers are never wired up.
	 */
	private void init() {
		if(isInEditMode()) {
			return;
		}

		touchSoundId = new int[]{
				R.raw.effect_coin_tap_2
		};

		gameState = Manager.getGameState();

		terminalView = (TerminalView) findViewById(R.id.terminal);
		terminalView.setOnclickListener(mainButtonClickListener);
		terminalView.showButton();
		terminalView.setClickable(true);

		Common.subscribeToIntent("terminal_hash_erase", HASH_EVENT_BROADCAST_RECEIVER);
		Common.subscribeToIntent("terminal_hash_finished", terminalHashFinishedBroadcastReceiver);
		Common.subscribeToIntent("terminal_hash_string_updated", HASH_EVENT_BROADCAST_RECEIVER);
		Common.subscribeToIntent("ui_bonus_active_changed", bonusChangedBroadcastReciever);
        Common.subscribeToIntent("ui_subscription_changed", HASH_EVENT_BROADCAST_RECEIVER);

		// Kept in a field because clickMountain and terminalHashUpdated call it on every tap.
		terminalHashProcessor = Manager.getGameManager().getTerminalHashProcessor();

		vibrator = new VibrationManager(context);

		//loading initial terminal
		initialTerminalLoad();

		// Removing pending posts first means a repeated init cannot start a second replay chain
		// sharing the same messageIndex.
		mHandler.removeCallbacks(loadingUpdaterRunnable);
		mHandler.postDelayed(loadingUpdaterRunnable, TimeUnit.MILLISECONDS.toMillis(250));
        checkSubscription();

		// With no hash bonus available, the input line advertises buying the first bonus artifact,
		// as '<buy text> «<artifact name>»', instead of showing hash progress. Any
		// RuntimeException from the artifact lookup or the formatting is only logged.
		if (gameState.getAvailableTerminalHashBonus().isEmpty()){
			int terminalFirstBonusArtifactId = Manager.getGameDefaults().getTerminalFirstBonusArtifactId();
			Artifact firstArtifact =  Manager.getEntityManager().artifactWithId(terminalFirstBonusArtifactId);
			try {
				terminalView.setInputText(String.format("%s «%s»", new Object[] {context.getString(R.string.terminal_buy_artifact), context.getString(firstArtifact.getNameId(context))}));
			} catch (RuntimeException e) {
				Log.e(getClass().getSimpleName(), e.getLocalizedMessage());
			}
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		Common.unsubcribeFromIntent(HASH_EVENT_BROADCAST_RECEIVER);
		Common.unsubcribeFromIntent(terminalHashFinishedBroadcastReceiver);
		Common.unsubcribeFromIntent(bonusChangedBroadcastReciever);

		// Null when the view is detached before the greeting replay has finished, because the
		// timer is created only at the end of the replay.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * The hash only advances while a hash bonus is available and no hash boost is active. The
	 * sound, the vibration, the people click, the click line and the coin animation broadcast
	 * happen on every tap.
	 */
	private void clickMountain() {
        if(touchSoundId != null) {
            SoundPlayer.getPlayer().playSound(touchSoundId[ random.nextInt(touchSoundId.length) ]);
        }

		vibrator.vibrate();
        if (gameState.getAvailableTerminalHashBonus().size() > 0 && ! gameState.isHashBoostActive()) {
            terminalHashProcessor.processClick();
        }

		Manager.getGameManager().processPeopleClick();
		terminalHashUpdated();
		Common.sendIntent("ui_coin_animated");
	}

	private final BroadcastReceiver HASH_EVENT_BROADCAST_RECEIVER = new BroadcastReceiver () {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent != null && intent.getAction() != null) {
				String action = intent.getAction();

				switch (action) {
					case "terminal_hash_string_updated":
						terminalHashUpdated();
						break;
					case "terminal_hash_erase":
						// Erasing puts the terminal back to inactive and empties its input line.
						terminalView.setTerminalState(TerminalView.Companion.getINACTIVE());
						terminalView.clearInputText();
						break;

					case "ui_subscription_changed":
						checkSubscription();
						break;
				}
			}
		}
	};
	
	private BroadcastReceiver terminalHashFinishedBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The finished hash comes from the broadcast's TerminalHash.EXTRA_HASH extra.
			String hash = intent.getStringExtra(TerminalHash.EXTRA_HASH);
			terminalHashFinished(hash);
		}
	};

	/**
	 * Prints two lines: the finished hash split by HashStringHelper.divide, then either a bonus
	 * line or a fatal error line when the bug is active. Both lines take the same type, BOOST or
	 * ERROR. The bonus is 120 times people per second and is computed here only for the text; with
	 * 50 per second the line quotes 6000.
	 */
	private void terminalHashFinished(String hash) {

		Message message = new Message();
		Message bonusMessage = new Message();

		People bonus = gameState.getPeoplePerSecond().multiply(120);

		message.setMainMessage(HashStringHelper.divide(hash));
		
		if(!gameState.isBugActive()){
			message.setType(MessageType.BOOST);
			bonusMessage.setType(MessageType.BOOST);
			bonusMessage.setMainMessage(context.getString(R.string.terminal_bonus_from_pps) + " " + Common.coolPeopleStringWithoutFormat(bonus) + context.getString(R.string.bitcoin));
		} else{
			message.setType(MessageType.ERROR);
			bonusMessage.setType(MessageType.ERROR);
			bonusMessage.setMainMessage(context.getString(R.string.terminal_fatal_error));
		}
		
		terminalView.addMessage(message);
		terminalView.addMessage(bonusMessage);

	}

	/**
	 * Checks three boost groups in order. In each group the first active boost in listed order is
	 * added and its countdown is written, so a later active group overwrites the shown time. A
	 * group with nothing active removes its own boosts, and hides all boosts only when the other
	 * two kinds checked in its else branch are inactive too.
	 */
	private BroadcastReceiver bonusChangedBroadcastReciever = new BroadcastReceiver() {

		// These persist across broadcasts, so the shadow is set only when the chosen boost differs
		// from the one chosen last time.
		private BoostType current = null;
		private BoostType previous = null;
		long time = 0;
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// +X7 +X3 +X300
			if(gameState.isBonusX7Active()){
				current = BoostType.X7;
				time = gameState.getTimeToBonusX7Revoke();
				addToTerminal();
			} else 
			if(gameState.isBonusX3Active()){
				current = BoostType.X3;
				time = gameState.getTimeToBonusX3Revoke();
				addToTerminal();
			} else
			if(gameState.isBonusProActive()){
				current = BoostType.X300;
				time = gameState.getTimeToBonusProRevoke();
				addToTerminal();
			} else{
				terminalView.removeBoost(BoostType.X300);
				terminalView.removeBoost(BoostType.X3);
				terminalView.removeBoost(BoostType.X7);
				
				if(!gameState.isHashBoostActive() && !gameState.isRouletteBoostActive()){
					terminalView.hideBoosts();
					terminalView.setTime("");
					current = null;
				}
			}
			
			// +X2 +X4 +X8
			if(gameState.isHashBonusX2Active()){
				current = BoostType.X2;
				time = gameState.getTimeToHashBonusX2Revoke();
				addToTerminal();
			} else
			if(gameState.isHashBonusX4Active()){
				current = BoostType.X4;
				time = gameState.getTimeToHashBonusX4Revoke();
				addToTerminal();
			} else
			if(gameState.isHashBonusX8Active()){
				current = BoostType.X8;
				time = gameState.getTimeToHashBonusX8Revoke();
				addToTerminal();
			} else{
				terminalView.removeBoost(BoostType.X2);
				terminalView.removeBoost(BoostType.X4);
				terminalView.removeBoost(BoostType.X8);
				
				if(!gameState.isBaseBoostActive() && !gameState.isRouletteBoostActive()){
					terminalView.hideBoosts();
					terminalView.setTime("");
					current = null;
				}
			}
			
			// +X10 +X100
			if(gameState.isBonusX10Active() && gameState.isBonusX100Active()){
				terminalView.addBoost(BoostType.X10);
				terminalView.addBoost(BoostType.X100);
				
				// With both boosts active, the countdown shows whichever expires sooner. For
				// example, X10 has 30 s left and X100 has 10 s, so X100 and 10 s are shown; on a
				// tie X10 is shown.
				if(gameState.getTimeToBonusX10Revoke() > gameState.getTimeToBonusX100Revoke()){
					current = BoostType.X100;
					time = gameState.getTimeToBonusX100Revoke();
				} else{
					current = BoostType.X10;
					time = gameState.getTimeToBonusX10Revoke();
				}
				
				terminalView.setTime(DateUtils.getInstance().getSmallTime().format(time));
			} else if(gameState.isBonusX10Active()){
				current = BoostType.X10;
				time = gameState.getTimeToBonusX10Revoke();
				addToTerminal();
				terminalView.removeBoost(BoostType.X100);
			} else if(gameState.isBonusX100Active()){
				current = BoostType.X100;
				time = gameState.getTimeToBonusX100Revoke();
				addToTerminal();
				terminalView.removeBoost(BoostType.X10);
			} else{
				terminalView.removeBoost(BoostType.X10);
				terminalView.removeBoost(BoostType.X100);
				
				if(!gameState.isBaseBoostActive() && !gameState.isHashBoostActive()){
					terminalView.hideBoosts();
					terminalView.setTime("");
					current = null;
				}
			}
			// A null current leaves the shadow unchanged.
			if(current != null && current != previous){
				terminalView.setBoostShadow(current);
			}
			previous = current;
		}
		
		// Uses whatever current and time the caller has just set, with the time formatted by the
		// small time format.
		private void addToTerminal(){
			terminalView.addBoost(current);
			
			terminalView.setTime(DateUtils.getInstance().getSmallTime().format(time));
		}
	};

	private Message clickMessage = new Message();
	private Message fiveSecsMessage;
	private TerminalHashProcessor terminalHashProcessor;
	private Handler mHandler = new Handler();
	private Timer timer;
	/**
	 * Ten slots are filled, but the replay only shows indices 0 to 8.
	 */
	private Message[] initMessage = new Message[10];
	/**
	 * Serves both as the timer interval in seconds and as the multiplier on people per second, so
	 * the farm line reports one interval's earnings; 20 per second prints +100.
	 */
	private final int PERIOD = 5;

	private OnClickListener  mainButtonClickListener = view -> {
        clickMountain();
	};

	/**
	 * Turns off clicks here; the replay runnable turns them back on once the ninth message is
	 * shown.
	 */
	public void initialTerminalLoad(){
		terminalView.setClickable(false);
		
		//greetings
		String playerName = Manager.getGeneralState().getCurrentNick();
		// Without a saved nick, a default built from the player id is used in the greeting.
		if(playerName == null) playerName = context.getString(R.string.initial_nick, Manager.getGeneralState().getPlayerId());
		for(int i = 0; i < initMessage.length; i++){
			initMessage[i] = new Message();
			initMessage[i].setType(MessageType.INFO_LOAD);
			if(i == 2) {
				initMessage[i].setMainMessage(String.format("%s %s", context.getString(R.string.terminal_greeting_2), playerName));
			} else{
				// Every terminal_greeting_<i> from 0 to 9 except 2 must exist. getIdentifier
				// returns 0 for a missing name, and getString then throws.
				int resId = context.getResources().getIdentifier(String.format("terminal_greeting_%s", i), "string", context.getPackageName());
				initMessage[i].setMainMessage(context.getString(resId));
			}
		}
		
		//balance & pps & ppc
		initMessage[5].setSecondMessage(String.format("%s¤", Common.coolPeopleStringWithoutFormat(gameState.getPeopleTotal())));
		initMessage[6].setSecondMessage(String.format("%s¤", Common.coolPeopleStringWithoutFormat(gameState.getPeoplePerSecond())));
		initMessage[7].setSecondMessage(String.format("%s¤", Common.coolPeopleStringWithoutFormat(gameState.getPeoplePerClick())));
	}
	
	private Runnable loadingUpdaterRunnable = new Runnable() {
		private int messageIndex = 0;

		@Override
		public void run() {
			// After index 8 the runnable stops reposting itself, so clicks are enabled and the
			// timer is started once.
			if(messageIndex < 9)
			{
				terminalView.addMessage(initMessage[messageIndex]);
				messageIndex++;
								
				mHandler.postDelayed(this, 500);
			} else{
				terminalView.setClickable(true);
				startTimerPeriodPps();
			}
		}
	};
	
	/**
	 * The input line shows the formatted hash, a divider and the percent complete, only under the
	 * same condition that lets a tap advance the hash. The click line reuses one Message with a
	 * fresh random 6-character command.
	 */
	private void terminalHashUpdated(){
        if (gameState.getAvailableTerminalHashBonus().size() > 0 && ! gameState.isHashBoostActive()) {
            terminalView.setInputText(String.format("%s %s %s%%", HashStringHelper.divide(HashStringHelper.formatHash(terminalHashProcessor.getCurrentHash().getHashString())), HashStringHelper.getDivider(), terminalHashProcessor.getCurrentHash().progressPercent()));
        }

		clickMessage.setMainMessage(String.format("%s %s /", context.getString(R.string.terminal_hash_command), TerminalHashProcessor.randomString(6)));
		clickMessage.setSecondMessage(String.format("+%s¤", Common.coolPeopleStringWithoutFormat(gameState.getPeoplePerClick())));
		clickMessage.setType(MessageType.CLICK);
		terminalView.addMessage(clickMessage);
		terminalView.setTerminalState(TerminalView.Companion.getACTIVE());
	}
	
	private void startTimerPeriodPps() {
		fiveSecsMessage = new Message();
		fiveSecsMessage.setType(MessageType.TIME);
		timer = new Timer();

		timer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				// The Timer runs on its own thread, so the view update is posted to mHandler,
				// which is bound to the thread that built this view.
				mHandler.post(() -> {

					// The same fiveSecsMessage instance is filled again on every period.
					fiveSecsMessage.setMainMessage(String.format("%s %s", DateUtils.getInstance().getStandart().format(System.currentTimeMillis()), context.getString(R.string.terminal_farm_command)));
					fiveSecsMessage.setSecondMessage(String.format("+%s¤", Common.coolPeopleStringWithoutFormat(gameState.getPeoplePerSecond().multiply(PERIOD))));
					terminalView.addMessage(fiveSecsMessage);

				});
			}
		}, TimeUnit.SECONDS.toMillis(PERIOD), TimeUnit.SECONDS.toMillis(PERIOD));
	}

	private void checkSubscription() {
	    if (gameState.isActiveSubscriptionIap()) {
	        terminalView.setProVisibility(VISIBLE);
	        // The cast drops any fraction, so a multiplier of 2.5 shows as 2. The text is
	        // lower-cased with English rules.
	        int ppcBoost = (int)Manager.getGameDefaults().getPpcMultiplier();
	        terminalView.setProDescription(context.getString(R.string.subscription_bonus_tap, ppcBoost).toLowerCase(Locale.ENGLISH));
        } else {
	        // INVISIBLE hides the label but keeps its space in the layout.
	        terminalView.setProVisibility(INVISIBLE);
        }
    }

}
