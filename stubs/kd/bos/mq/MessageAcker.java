/* Stand-in for the host platform (kd.bos.*): how a consumer settles a message: done (ack), dropped (discard) or back to the queue (deny). */
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);

    void discard(String messageId);

    void deny(String messageId);
}
