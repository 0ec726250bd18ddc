/*
 * A single network thread that serves the shared outgoing queue. It waits until RequestHandlers
 * add Messages, sends each one by HTTP POST, and posts the decoded Response array to the results
 * queue, waking the waiting handlers. A request that keeps failing is retried every 5 seconds
 * until 35 seconds have passed, then answered with an empty type-100 response. The whole batch is
 * served while holding the queue lock, so handlers adding requests block until the queue empties.
 * A connection failure is reported once per batch after the lock is released.
 */
package com.calnomex.games.midp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class RequestWorker extends Thread {

    private Vector queue, results;
    private Games game;
    private boolean connectionFailed = false;

    public RequestWorker(Games game, Vector work, Vector response) {
        this.game = game;
        this.queue = work;
        this.results = response;
    }

    public final void run() {
        while (true) {
            synchronized (queue) {
                while (queue.size() == 0) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
                while (queue.size() > 0) {
                    final Message request = (Message) queue.firstElement();
                    Response[] _resp = null;
                    long start = System.currentTimeMillis();
                    // With instant failures, attempts fall near 0, 5, 10 and so on until one fails
                    // after the 35-second mark. Each attempt's own network time adds to this
                    // spacing.
                    while (_resp == null) {
                        if ((_resp = sendRequest(request)) == null) {
                            if (start + 35000L < System.currentTimeMillis()) {
                                // type 100 marks a failed connection for the request's handler
                                _resp = new Response[1];
                                _resp[0] = Response.create(request.getId(), new byte[0], (byte) 100);
                                connectionFailed = true;
                            } else {
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    }
                    // The request is removed only once a response exists, so it stays at the head
                    // of the queue while it is being retried.
                    queue.removeElement(request);
                    synchronized (results) {
                        results.addElement(_resp);
                        results.notifyAll();
                    }
                }
            }
            // Reported outside the queue lock, once per batch even if several requests failed.
            if (connectionFailed) {
                connectionFailed = false;
                game.showError("Internet connection failure.");
            }
        }
    }

    private Response[] sendRequest(Message out) {
        HttpConnection con = null;
        DataInputStream in = null;
        DataOutputStream stream = null;
        Response[] resp = null;
        int resp_count;
        try {
            // A message with no address goes to the default service URL.
            String url = out.getAddress() == null ? "http://core.games.example/MobileService/play.game" : out.getAddress();
            con = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
            con.setRequestMethod(HttpConnection.POST);
            con.setRequestProperty("Connection", "close");
            con.setRequestProperty("Content-Type", "application/octet-stream");
            stream = con.openDataOutputStream();
            // Request header: the user name via writeUTF, the client type byte, then the fixed
            // values 5 and 1, followed by the message frame from Message.writeTo.
            ScreenController.getInstance();
            stream.writeUTF(ScreenController.games.userName);
            stream.writeByte(game.clientType);
            stream.writeInt(5);
            stream.writeByte(1);
            out.writeTo(stream);
            stream.flush();
            stream.close();
            // Clearing the reference keeps the finally block from closing the stream a second
            // time.
            stream = null;
            in = con.openDataInputStream();
            // The response holds a count, then for each response a long id, a type byte, an int
            // size and that many payload bytes. A negative count or any read error makes the whole
            // call return null, which run treats as a failed attempt.
            resp_count = in.readInt();
            if (resp_count < 0) {
                throw new IOException();
            }
            Vector received = new Vector();
            for (int i = 0, size = 0; i < resp_count; i++) {
                long respid = in.readLong();
                byte resptype = in.readByte();
                size = in.readInt();
                byte[] resppayload = readPayload(in, size);
                received.addElement(Response.create(respid, resppayload, resptype));
            }
            resp = new Response[received.size()];
            received.copyInto(resp);
            in.close();
            in = null;
            con.close();
            con = null;
        } catch (Exception e) {
            resp = null;
        } finally {
            // Closes whatever a failure left open; errors while closing are ignored.
            try {
                if (stream != null) {
                    stream.close();
                }
                if (in != null) {
                    in.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
            }
            System.gc();
        }
        return resp;
    }

    /**
     * Reads exactly size bytes in chunks of at most 4096, so a large declared size does not
     * allocate its whole buffer up front. For example, 10000 bytes can arrive as 4096, 4096 and
     * 1808. A negative size or an early end of stream throws, and a size of 0 returns an empty
     * array.
     */
    private static byte[] readPayload(DataInputStream in, int size) throws IOException {
        if (size < 0) {
            throw new IOException();
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(size, 4096));
        byte[] chunk = new byte[Math.min(size, 4096)];
        int remaining = size;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }
}
