/*
 * Sends the current text of a TextBox as an SMS to the given number, through a Wireless Messaging
 * API connection, when run is called. Any failure is ignored, so the caller learns nothing of the
 * outcome.
 */
package com.calnomex.games.midp;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.TextBox;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender implements Runnable {

    private final String address;
    private final TextBox box;

    SmsSender(final String address, final TextBox cb) {
        this.address = address;
        box = cb;
    }

    public final void run() {
        final String url = "sms://" + address;
        TextMessage msg = null;
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(url);
            msg = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setAddress(url);
            // The text is read when run executes, so edits made before then are included.
            msg.setPayloadText(box.getString());
            connection.send(msg);
            connection.close();
        } catch (final Throwable ignore) {
        }
    }
}
