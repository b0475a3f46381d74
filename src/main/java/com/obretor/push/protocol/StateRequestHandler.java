/*
 * Interface with no methods. StateQueue implements it, and the tests pass a StateQueue to
 * AppeaseState.sendStateDataToServer.
 */
package com.obretor.push.protocol;

public interface StateRequestHandler {
}
