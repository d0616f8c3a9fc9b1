package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Test-only SMS gateway: MicroEmulator's Connector opens "sms://" through the class of this name.
 * Unless a test sets {@link #paid}, it refuses as if the class were absent (no gateway), so every
 * purchase answers unpaid; while paid it counts the messages sent and keeps the last one's address
 * and text, and while {@link #failing} every send fails.
 */
public class Connection implements MessageConnection, ClosedConnection {

    public static volatile boolean paid;
    public static volatile boolean failing;
    public static volatile int messages;
    public static volatile String address;
    public static volatile String text;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!paid) {
            throw new ConnectionNotFoundException("connection [sms] class not found");
        }
        return new Connection();
    }

    public Message newMessage(String type) {
        return newMessage(type, null);
    }

    public Message newMessage(String type, final String to) {
        return new TextMessage() {
            String text;
            String at = to;

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String data) {
                text = data;
            }

            public String getAddress() {
                return at;
            }

            public Date getTimestamp() {
                return null;
            }

            public void setAddress(String addr) {
                at = addr;
            }
        };
    }

    public int numberOfSegments(Message msg) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("receiving is not supported");
    }

    public void send(Message msg) throws IOException {
        if (failing) {
            throw new IOException("the gateway refused the message");
        }
        messages++;
        address = msg.getAddress();
        text = ((TextMessage) msg).getPayloadText();
    }

    public void setMessageListener(MessageListener l) {
    }

    public void close() {
    }
}
