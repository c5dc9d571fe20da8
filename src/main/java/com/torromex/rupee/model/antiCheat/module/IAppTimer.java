/*
 * Read-only view of the server-anchored clock held by the module.
 */
package com.torromex.rupee.model.antiCheat.module;

public interface IAppTimer {
    long getActualTime();

}
