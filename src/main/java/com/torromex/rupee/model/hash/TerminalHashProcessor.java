/*
 * Runs the tap puzzle. restart draws a TerminalHash by weighted random choice among those whose
 * bonus kind is available, and builds a shuffled schedule of taps at which symbols are revealed.
 * Each processClick counts a tap and appends a symbol at a schedule point. It then either finishes
 * the hash, broadcasting it and applying its bonus, or arms a timer that erases progress after two
 * idle seconds. restart, processClick and the timer task all lock the processor, so they never
 * interleave on currentHash and currentSymbolsMap. Terminal-bonus artifact broadcasts also trigger
 * restart.
 */
package com.torromex.rupee.model.hash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.collection.SparseArrayCompat;

import com.torromex.rupee.Common;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.entities.artifacts.Artifact;
import com.torromex.rupee.model.game.entities.artifacts.Artifacts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class TerminalHashProcessor {
	/**
	 * Idle time in seconds before partial progress is erased.
	 */
	private final int kEraseHashDelay = 2;

	/**
	 * Keys are cumulative tap counts; each value is the single character revealed when the tap
	 * count reaches that key.
	 */
	private SparseArrayCompat<String> currentSymbolsMap = new SparseArrayCompat<>();

	/**
	 * Sixteen weights summing to 100, one per hash symbol; with a multiplier of 1.0 a hash needs
	 * exactly 100 taps.
	 */
	private int[] TEMPLATE_100 = {
			2,5,6,6,6,10,12,7,8,5,5,7,5,6,5,5
	};

	/**
	 * Holds needed count 0 until a restart succeeds; a restart that returns early keeps the
	 * previous hash.
	 */
	private TerminalHash currentHash = new TerminalHash();

	private TerminalHashBonus actualHashBonus;

	/**
	 * Holds kind ordinals matched against each bonus kind; updating it does not restart the
	 * current hash.
	 */
	private List<Integer> availableBonuses;

	private Timer mTimer;

	public TerminalHashProcessor(List<Integer> availableBonuses) {
		// Subscribes before the first restart, so artifact purchases are seen from construction
		// on.
		Common.subscribeToIntent("ui_available_artifacts_terminal_changed", onArtifactBougth());
		this.availableBonuses = availableBonuses;
		restart();
	}

	public void updateAvailableBonuses(List<Integer> availableBonuses) {
		this.availableBonuses = availableBonuses;
	}

	private synchronized void restart() {
		final List<TerminalHash> terminalHashes = Manager.getEntityManager().allTerminalHashes();
		if (terminalHashes == null) return;
		// Keys are indexes into terminalHashes, so the drawn key selects the list entry directly.
		final Map<Integer, Double> probabilities = new HashMap<>(terminalHashes.size());

		for (int i = 0; i < terminalHashes.size(); ++i) {
			TerminalHash hash = terminalHashes.get(i);
			TerminalHashBonus bonus = Manager.getEntityManager().terminalHashBonusWithId(hash.getBonusId());
			// A zero probability keeps the hash out of the draw.
			double probability = availableBonuses.contains(bonus.getKind().ordinal()) ? hash.getProbability() : 0;
			// Subscription bonuses can only drop while the subscription is active
			if (bonus.getKind() == TerminalHashBonusKind.TerminalHashBonusKindSusbcription) {
				probability = Manager.getGameState().isActiveSubscriptionIap() ? probability : 0;
			}
			if (probability > 0) {
				probabilities.put(i, probability);
			}
		}

		// With nothing eligible the current hash and its schedule stay as they are.
		if (probabilities.size() == 0 || availableBonuses.size() == 0) return;

		currentHash = terminalHashes.get(randomKeyFromProbabilitiesDic(probabilities)).copy();
		// Clones so the shuffle does not reorder the shared template.
		int[] template = TEMPLATE_100.clone();
		shuffle(template);

		String hashString = randomString(template.length);
		SparseArrayCompat<String> symbolsMap = new SparseArrayCompat<>(template.length);

		int summ = 0;
		for (int i = 0; i < template.length; ++i) {
			// Example: weight 5 at multiplier 1.5 gives 7.5, which Math.round makes 8. A step that
			// rounds to 0 leaves the running total unchanged, so its symbol overwrites the
			// previous key's symbol.
			double v = (double) template[i] * currentHash.difficultyMultiplier();
			summ += Math.round(v);
			symbolsMap.put(summ, String.valueOf(hashString.charAt(i)));
		}

		// The total equals the last key, so the final symbol arrives on the finishing tap.
		currentHash.setNeededTapsCount(summ);

		this.currentSymbolsMap = symbolsMap.clone();
		eraseHash();
	}

	public synchronized void processClick() {
		// No taps count while the terminal multiplier bonus is active.
		if (Manager.getGameState().isBonusTerminalMultiplierActive()) {
			return;
		}
		if (currentHash == null) {
			return;
		}

		currentHash.setTapsProcessed(currentHash.getTapsProcessed() + 1);

		// get returns null for counts between schedule points, so most taps add nothing.
		String symbol = currentSymbolsMap.get(currentHash.getTapsProcessed());
		if (symbol != null) {
			currentHash.appendHashSymbol(symbol);
		}

		if (currentHash.getTapsProcessed() >= currentHash.getNeededTapsCount()) {
			Bundle bundle = new Bundle();
			bundle.putString(TerminalHash.EXTRA_HASH, currentHash.getHashString());
			Common.sendIntent("terminal_hash_finished", bundle);
			// Applied before restart, which replaces currentHash and its bonus.
			applyBonus(currentHash.getBonus());

			restart();
		} else {
			// Each non-final tap reschedules the erase, so only two idle seconds clear progress.
			performEraseHash();
		}
	}

	private void performEraseHash() {
		// Cancels the pending erase so the latest tap starts a fresh delay.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
		final Timer timer = new Timer();
		mTimer = timer;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (TerminalHashProcessor.this) {
					// A task from a replaced timer that already started sees a different mTimer
					// and does nothing.
					if (mTimer != timer) return;
					eraseHash();
					Common.sendIntent("terminal_hash_erase");
				}
			}
		}, TimeUnit.SECONDS.toMillis(kEraseHashDelay));
	}

	private void eraseHash() {
		currentHash.eraseHash();
	}

	private void applyBonus(TerminalHashBonus bonus) {
		// No bonus is applied while the bug processor is active, or when the copy's bonus lookup
		// returned null.
		if (Manager.getGameState().getBugProcessor().isActive()) return;

		if (bonus == null) return;

		actualHashBonus = bonus;
		TerminalHashBonusKind k = bonus.getKind();
		double power = bonus.getPower();

		switch (k) {
			case TerminalHashBonusKindTotal:
				Bundle bundle = new Bundle();
				// Power is a fraction of the current total: a total of 1000 with power 0.1 adds
				// 100.
				bundle.putDouble("totalBonus", Manager.getGameState().getPeopleTotal().multiply(power).getValue());

				Manager.getGameState().addTotalPeople(Manager.getGameState().getPeopleTotal().multiply(power));
				Common.sendIntent("ui_terminal_bonus_alert", bundle);

				break;
			case TerminalHashBonusKindPPS:
				Common.sendIntent("ui_terminal_bonus_alert");

				// Example: 50 per second, power 60 and boost multiplier 2 give 1500, doubled to
				// 3000 when the x2 bonus is active.
				Manager.getGameState().addTotalPeople(
					Manager.getGameState().getPeoplePerSecond().multiply(bonus.getPower()/ Manager.getGameState().currentPpsBoostMultiplier())
							.multiply(Manager.getGameState().isBonusX2Active() ? 2 : 1));

				break;

			case TerminalHashBonusKindTeleport:
				bundle = new Bundle();

				// Power doubles as the duration here, truncated to a whole number.
				bundle.putLong("duration", (long) power);

				Common.sendIntent("ui_terminal_teleport_bonus", bundle);

				break;
			case TerminalHashBonusKindPPSMultiplier:
				long duration = TimeUnit.SECONDS.toMillis(bonus.getDuration());
				// Identifiers 4, 5 and 6 pick the multiplier; any other identifier grants nothing.
				switch (bonus.getIdentifier()) {
					case 4:
						Manager.getGameManager().takeHashBonusX2(duration, power);
						break;
					case 5:
						Manager.getGameManager().takeHashBonusX4(duration, power);
						break;
					case 6:
						Manager.getGameManager().takeHashBonusX8(duration, power);
						break;
				}
				break;
			case TerminalHashBonusKindSusbcription:
				// Power is truncated to a whole star count.
				Manager.getGameState().addStars((int) power);
				Common.sendIntent("ui_stars_updated");
				Common.sendIntent("ui_terminal_bonus_alert");
				break;
			default:
				Log.d("bonus", "Something went wrong with bonus kind");
		}

		restart();
	}

	public TerminalHash getCurrentHash() {
		return currentHash;
	}

	private BroadcastReceiver onArtifactBougth() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String name = intent.getStringExtra(Artifact.INTENT_KEY);
				// Only terminal-bonus artifacts restart, which redraws the hash under the
				// processor's lock.
				Artifact artifact = Artifact.getByCaptionInternal(name);

				if (artifact != null) {
					if (artifact instanceof Artifacts.ArtifactTerminalBonus) {
						restart();
					}
				}
			}
		};
	}

	/**
	 * Swaps each position with a random one anywhere in the array, shuffling in place; the weights
	 * themselves never change.
	 */
	private int[] shuffle(int[] o) {
		Random rgen = new Random();

		for (int i = 0; i < o.length; i++) {
			int randomPosition = rgen.nextInt(o.length);
			int temp = o[i];
			o[i] = o[randomPosition];
			o[randomPosition] = temp;
		}

		return o;

	}

	/**
	 * Draws each symbol independently from 36 characters, so repeats are possible.
	 */
	public static String randomString(int len) {
		final String AB = "abcdefghijklmnopqrstuvwxyz1234567890";
		Random rnd = new Random();

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(AB.charAt(rnd.nextInt(AB.length())));
		}
		return sb.toString();
	}

	/**
	 * Example: weights 0.2 and 0.6 sum to 0.8. A probe of 0.5 minus 0.2 leaves 0.3, then minus 0.6
	 * goes negative, so the second key wins. Order follows HashMap iteration.
	 */
	private int randomKeyFromProbabilitiesDic(Map<Integer, Double> dic) {
		float sum = 0;
		for (Map.Entry<Integer, Double> d : dic.entrySet()) {
			sum += d.getValue();
		}

		float probe = (float) (Math.random()) * sum;
		for (Map.Entry<Integer, Double> d : dic.entrySet()) {
			if ((probe -= d.getValue()) < 0) {
				return d.getKey();
			}
		}

		// Fallback when float rounding leaves the probe non-negative
		return dic.entrySet().iterator().next().getKey();
	}

	public TerminalHashBonus getActualHashBonus() {
		return actualHashBonus;
	}
}
