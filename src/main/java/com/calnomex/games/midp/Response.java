/*
 * One server answer: its type, the payload that handleResponse parses, and the id of the Message
 * it answers, which a RequestHandler compares with its own.
 */
package com.calnomex.games.midp;

final class Response {

    byte type;
    byte[] payload;
    private long id;

    private Response(final long id, final byte[] payload, final byte type) {
        this.id = id;
        this.payload = payload;
        this.type = type;
    }

    public static Response create(final long id, final byte[] payload, final byte type) {
        return new Response(id, payload, type);
    }

    public final long getId() {
        return id;
    }
}
