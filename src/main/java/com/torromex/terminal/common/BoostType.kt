/*
 * Lists the boost multipliers. Each constant carries two drawable resource ids, one for its icon
 * and one for its shadow, so callers get both from the constant alone.
 */
package com.torromex.terminal.common

import com.torromex.terminal.R

enum class BoostType(val boostIcon: Int, val backgroundShadow: Int) {
    X2(R.drawable.x2_bonus, R.drawable.shadow_x2),
    X3(R.drawable.x3_bonus, R.drawable.shadow_x3),
    X4(R.drawable.x4_bonus, R.drawable.shadow_x4),
    X7(R.drawable.x7_bonus, R.drawable.shadow_x7),
    X8(R.drawable.x8_bonus, R.drawable.shadow_x8),
    X10(R.drawable.x10_bonus, R.drawable.shadow_x10),
    X100(R.drawable.x100_bonus, R.drawable.shadow_x100),
    X300(R.drawable.x300_bonus, R.drawable.shadow_x300)
}
