/*
 * Null-tolerant invokers for the delegate interfaces: each static method calls the given delegate
 * only when it is non-null, so an absent listener is skipped without error.
 */
package com.torromex.rupee.delegates;

public final class DelegateHelper {

    /**
     * Throwing here stops the class from being instantiated, even through reflection.
     */
    private DelegateHelper() {
        throw new RuntimeException();
    }

    public static <T> void invoke(Action<T> action, T data) {
        if (action != null) {
            action.invoke(data);
        }
    }

    public static <T extends EventArgs> void invoke(EventHandler<T> handler, Object sender, T data) {
        if (handler != null) {
            handler.invoke(sender, data);
        }
    }

    public static <T> void onFail(Callback callback, String error) {
        if (callback != null) {
            callback.onFail(error);
        }
    }

}
