/*
 * Base class for consumers of the issue queue. Each delivered message goes unchanged to a
 * subclass's issueInvoice. Subclasses can also look up, per organisation, whether issuing
 * continues after a failure and which field sets the issue order.
 */
package kd.imc.sim.mq.consumer.service;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 开票队列消费：消息为一批订单号，由子类按发票种类开具
 */
public abstract class AbstractIssueInvoiceService implements MessageConsumer {

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        // Every argument, the acker included, is passed straight through, so acknowledging the
        // message is left to issueInvoice.
        issueInvoice(message, messageId, resend, acker);
    }

    public abstract void issueInvoice(Object message, String messageId, boolean resend, MessageAcker ack);

    /**
     * 组织的批量开票设置（设置类型 SimConsumer）：左为开票失败后是否继续（errorcontinue_组织id 为 1 时继续），右为开票顺序字段（orderby_组织id，默认 billno）
     */
    protected Pair<Boolean, String> getOrderByAndErrorContinue(long orgId) {
        String orderBy = ImcConfigUtil.getValue("SimConsumer", "orderby_" + orgId);
        // Only the exact string "1" means continue, so a missing or other value gives false. For
        // example, orgId 100 with neither setting present yields (false, "billno").
        return Pair.of("1".equals(ImcConfigUtil.getValue("SimConsumer", "errorcontinue_" + orgId)), orderBy == null ? "billno" : orderBy);
    }
}
