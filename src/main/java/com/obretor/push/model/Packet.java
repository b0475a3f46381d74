/*
 * Immutable pair of a request type and its body, built only through create. Neither value is
 * checked for null.
 */
package com.obretor.push.model;

public final class Packet {
    private final RequestType type;
    private final JsonModel   body;

    private Packet(RequestType type, JsonModel body) {
        this.type = type;
        this.body = body;
    }

    public static Packet create(RequestType type, JsonModel body) {
        return new Packet(type, body);
    }

    public RequestType getType() {
        return type;
    }

    public JsonModel getBody() {
        return body;
    }
}
