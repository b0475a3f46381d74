/*
 * The caller implements this with one method per kind of stored request. App ids are passed as an
 * int for app calls and as a string for tag and alias calls, and tags are passed as sets of
 * shorts.
 */
package com.obretor.push;

import com.obretor.push.model.AppEntry;
import com.obretor.push.model.ClickMessage;
import com.obretor.push.model.Packet;
import com.obretor.push.model.StatLog;

import java.util.Set;

/**
 * The caller's network layer: replayRequests hands it each stored request.
 */
public interface RequestSender {
    void addApp(AppEntry app);

    void deleteApp(int appId);

    void addTags(String appId, Set<Short> tags);

    void deleteTags(String appId, Set<Short> tags);

    void sendClick(ClickMessage click);

    void sendStat(StatLog stat);

    void bindAlias(String appId, String alias);

    void unbindAlias(String appId, String alias);

    void sendPacket(Packet packet);

    /**
     * Events pass only their key and state string, with no JsonModel body.
     */
    void sendEvent(String key, String state);
}
