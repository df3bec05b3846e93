/*
 * STAND-IN for the SMS network, not part of the program. MicroEmulator's own sms:// connection
 * (microemu-jsr-120) hands out no message, so this class takes its place on the class path: it
 * takes each text message the program sends and records its address and text on standard output
 * and at the end of the file named by the system property "sms.outbox" (default
 * sms-outbox.txt in the working folder), one line per message: address, a tab, the text (with
 * backslash, line feed and carriage return written as \\, \n and \r).
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name.startsWith("sms://") ? name.substring(6) : name;
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        return new Text(to);
    }

    public void send(Message message) throws IOException {
        String text = ((TextMessage) message).getPayloadText();
        String line = message.getAddress() + "\t" + text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
        System.out.println("SMS to " + line);
        Writer out = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true), "UTF-8");
        try {
            out.write(line + "\n");
        } finally {
            out.close();
        }
    }

    public int numberOfSegments(Message message) {
        String text = ((TextMessage) message).getPayloadText();
        return text == null ? 1 : Math.max(1, (text.length() + 159) / 160);
    }

    /**
     * This always throws, while JSR 120's receive blocks until a message arrives.
     */
    public Message receive() throws IOException {
        throw new IOException("this stand-in receives no messages");
    }

    /**
     * The listener is dropped and never called, while JSR 120 calls it on each incoming message.
     */
    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String to;
        private String text;

        Text(String to) {
            this.to = to;
        }

        public String getAddress() {
            return to;
        }

        public void setAddress(String to) {
            this.to = to;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
