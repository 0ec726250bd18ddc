/*
 * Runs one request on its own thread. After an initial delay it puts its Message on the shared
 * outgoing queue, waits on the incoming queue for the response array carrying its id, and passes
 * each response to Games.handleResponse. It resends every retryDelay until the timeout has passed,
 * a type-100 response arrives, or cancel is called. RequestWorker consumes the outgoing queue and
 * fills the incoming one.
 */
package com.calnomex.games.midp;

import java.io.IOException;
import java.util.Vector;

final class RequestHandler extends Thread {

    private long startTime, delay, timeout, retryDelay;
    private Message request;
    private Vector outgoing, incoming;
    private boolean done;
    private Games game;

    public RequestHandler(Games game, Message msg, long delay, long timeout, long retryDelay, Vector work, Vector response) {
        this.game = game;
        this.request = msg;
        // All three times are given in seconds and kept in milliseconds. A timeout of -1 stays -1
        // and means retrying without limit.
        this.delay = delay * 1000;
        this.timeout = timeout == -1 ? -1 : timeout * 1000;
        this.retryDelay = retryDelay * 1000;
        this.outgoing = work;
        this.incoming = response;
    }

    public final void run() {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
        }
        startTime = System.currentTimeMillis();
        do {
            Response[] resp = null;
            synchronized (outgoing) {
                outgoing.addElement(request);
                outgoing.notifyAll();
            }
            do {
                synchronized (incoming) {
                    // Only the head of the queue is examined. While the head belongs to another
                    // handler the queue is not empty, so this thread keeps re-entering the lock
                    // without waiting until that handler removes its entry.
                    while (incoming.size() == 0) {
                        try {
                            incoming.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    Response[] localResp = (Response[]) incoming.firstElement();
                    if (localResp[0].getId() == request.getId()) {
                        resp = localResp;
                        incoming.removeElement(resp);
                        // Type 100 is the connection-failure marker made by RequestWorker; it ends
                        // the loop without being handled here.
                        if (localResp[0].type == 100) {
                            done = true;
                        }
                    }
                }
            } while (resp == null);

            // If cancel ran while this thread was waiting, the response is dropped without being
            // handled.
            if (!done) {

                // The deadline is measured from the end of the initial delay. With timeout 30, a
                // response arriving 31 seconds later is still handled, but no retry follows.
                done = timeout == -1 ? false : startTime + timeout <= System.currentTimeMillis();

                try {
                    for (int i = 0; i < resp.length; i++) {
                        game.handleResponse(resp[i], this);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!done) {
                    try {
                        Thread.sleep(retryDelay);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } while (!done);
    }

    public final void cancel() {
        done = true;
    }
}
