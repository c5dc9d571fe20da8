// Stand-in for the callback type of the maker's Sqba SDK (com.torromex.sqba), which can't be had:
// one value handed to the caller (a log line, a result, an ErrorCode).
package com.torromex.sqba.common;

public interface SqbaCallback<T> {
    void call(T value);
}
