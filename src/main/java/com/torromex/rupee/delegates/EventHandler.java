/*
 * Event listener that receives the sending object together with a payload bounded by EventArgs.
 */
package com.torromex.rupee.delegates;

public interface EventHandler<TEventArgs extends EventArgs> {
    void invoke(Object sender, TEventArgs data);
}
