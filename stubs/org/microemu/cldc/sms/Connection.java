/*
 * Stand-in for the SMS billing service, which cannot be had here. MicroEmulator opens every
 * "sms://" address through this class. It answers unpaid: send refuses every message with an
 * IOException. Only a test's own call to deliver lets it deliver that many messages, which it then
 * keeps in sent as "address text".
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    public static final Vector sent = new Vector();
    private static int deliverable = 0;
    private String address;

    public static synchronized void deliver(int count) {
        deliverable = count;
        sent.removeAllElements();
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        synchronized (Connection.class) {
            if (deliverable <= 0) {
                throw new IOException("unpaid: the billing service refuses the message");
            }
            deliverable--;
            sent.addElement(address + " " + ((Text) message).text);
        }
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
