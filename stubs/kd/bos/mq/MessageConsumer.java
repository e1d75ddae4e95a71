/* Stand-in for the host platform (kd.bos.*): a consumer of a message queue. */
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
