/*
 * Stand-in for the sibling base module (kd.imc.bdm.*): publishes to the host's message queue. The
 * message is kept in the store as an mq_message record (region, queue, message) for the host to hand on.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class MqPublishUtils {
    public static void publish(String region, String queue, Object message) {
        DynamicObject record = new DynamicObject("mq_message");
        record.set("region", region);
        record.set("queue", queue);
        record.set("message", message);
        Store.save(record);
    }
}
