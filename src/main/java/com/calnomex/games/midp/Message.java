/*
 * An outgoing request whose body is written with DataOutputStream methods into an in-memory
 * buffer. writeTo then frames it on another stream as the id, type, body length and body bytes.
 */
package com.calnomex.games.midp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class Message extends DataOutputStream {

    private ByteArrayOutputStream body;
    private String address;
    private byte type;
    private long id;
    private static long nextId;

    private Message(final ByteArrayOutputStream out, final byte type) {
        super(out);
        body = out;
        this.type = type;
        // Ids come from one static counter shared by all messages, starting at 0. RequestHandler
        // matches responses to its request by this id.
        id = nextId++;
    }

    public static Message create(final byte type) {
        return new Message(new ByteArrayOutputStream(), type);
    }

    public final void writeTo(final DataOutputStream out) throws IOException {
        out.writeLong(id);
        out.writeByte(type);
        final byte[] body = this.body.toByteArray();
        out.writeInt(body.length);
        out.write(body);
        this.body.close();
    }

    public final long getId() {
        return id;
    }

    public final String getAddress() {
        return address;
    }

    public final void setAddress(String _address) {
        address = _address;
    }

    public final String toString() {
        return super.toString();
    }

}
