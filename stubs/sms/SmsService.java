/*
 * Stand-in for the phone's SMS service (JSR-120 "sms://" connections). It is not a real
 * SMS gateway: each text message sent is recorded as one line "NUMBER: TEXT" (new lines as \n)
 * in the outbox file, sms-outbox.txt in the working folder or the file that the system
 * property sms.outbox names, and printed on standard output.
 *
 * MicroEmulator loads it with: --impl sms.SmsService
 */
package sms;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public final class SmsService extends ConnectorAdapter implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) {
        return (Connection) proxy(MessageConnection.class, (self, method, args) -> {
            switch (method.getName()) {
            // Any message type gives a text message in this stub, unlike JSR-120, where newMessage
            // returns a BinaryMessage for the binary type.
            case "newMessage":
                return proxy(TextMessage.class, new HashMap<String, String>());
            case "send":
                TextMessage message = (TextMessage) args[0];
                send(message.getAddress().replaceFirst("^sms://", ""), message.getPayloadText());
                return null;
            case "close":
                return null;
            default:
                throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    /** A text message: its address and text as set. */
    private static Object proxy(Class<?> type, Map<String, String> fields) {
        return proxy(type, (self, method, args) -> {
            String name = method.getName();
            if (name.startsWith("set")) {
                fields.put(name.substring(3), (String) args[0]);
                return null;
            }
            return fields.get(name.substring(3));
        });
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(SmsService.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    private static synchronized void send(String number, String text) throws IOException {
        String line = number + ": " + text.replace("\n", "\\n");
        try (Writer out = new FileWriter(System.getProperty("sms.outbox", "sms-outbox.txt"), true)) {
            out.write(line + System.lineSeparator());
        }
        System.out.println("SMS sent to " + line);
    }
}
