/*
 * Stand-in for the Ease enum of the com.daasuu:EasingInterpolator library (not served by the
 * Maven registry). Only the curves the game uses; EasingProvider computes them.
 */
package com.daasuu.ei;

public enum Ease {
    BOUNCE_OUT,
    ELASTIC_OUT
}
