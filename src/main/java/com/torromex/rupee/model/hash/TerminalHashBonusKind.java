package com.torromex.rupee.model.hash;

/**
 * Lists bonus kinds with numeric ids equal to their ordinals. fromId searches by id and returns
 * the subscription kind for any id it does not find. value indexes the ordinal array directly and
 * throws ArrayIndexOutOfBoundsException outside 0 to 5.
 */
public enum TerminalHashBonusKind {
	TerminalHashBonusKindUnknown(0),
	TerminalHashBonusKindTotal(1),
	TerminalHashBonusKindPPS(2),
	TerminalHashBonusKindTeleport(3),
	TerminalHashBonusKindPPSMultiplier(4),
	TerminalHashBonusKindSusbcription(5);

	private int index;

	TerminalHashBonusKind(int index) {
		this.index = index;
	}

	public static TerminalHashBonusKind value(int index) {
		return TerminalHashBonusKind.values()[index];
	}

	public static TerminalHashBonusKind fromId(int id) {

		for (TerminalHashBonusKind kind : TerminalHashBonusKind.values())
			if (kind.index == id) {
				return kind;
			}

		return TerminalHashBonusKindSusbcription;
	}
}
