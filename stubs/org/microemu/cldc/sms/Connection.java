// Billing stand-in for sending an SMS: MicroEmulator opens "sms://<number>" through this class. It takes the number
// and the text, prints them and sends nothing anywhere, so nothing is ever paid.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String number;

    public javax.microedition.io.Connection open(String name) throws IOException {
        number = name.substring(name.indexOf("://") + 3);
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            String text;

            public void setPayloadText(String data) {
                text = data;
            }

            public String toString() {
                return text;
            }
        };
    }

    public void send(Message msg) throws IOException {
        System.out.println("SMS stand-in: not sent, nothing paid: to " + number + ": " + msg);
    }

    public void close() throws IOException {
    }
}
