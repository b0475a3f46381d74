/*
 * The kinds of stored request. JsonModel.forType reads stored ordinals by their position here, so
 * reordering or inserting constants changes how existing stored requests are read.
 */
package com.obretor.push.model;

public enum RequestType {
    AddAppRequest,
    DeleteAppRequest,
    AddTagRequest,
    DeleteTagRequest,
    BindAliasRequest,
    UnbindAliasRequest,
    ClickMessageRequest,
    LogStatisticsRequest,
    EventStateRequest;

    public static RequestType fromOrdinal(int ordinal) {
        // values() returns a fresh array on each call, and an out-of-range ordinal throws
        // ArrayIndexOutOfBoundsException.
        return values()[ordinal];
    }
}
