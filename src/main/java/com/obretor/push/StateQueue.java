/*
 * Stores each state string in UpdateManager's preferences under the event key built from its id;
 * the tests show such keys begin with "event_". It returns whatever putPref returns.
 */
package com.obretor.push;

import com.obretor.push.protocol.StateRequestHandler;
import com.obretor.update.UpdateManager;

public final class StateQueue implements StateRequestHandler {
    public boolean addState(long id, String state) {
        return UpdateManager.putPref(UpdateManager.eventKey(String.valueOf(id)), state);
    }
}
