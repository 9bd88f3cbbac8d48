// Stand-in for the JSR-120 (Wireless Messaging API) type javax.wireless.messaging.TextMessage,
// which no package registry serves: only what NetworkThread calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
