/*
 * Resets an invoice copied from an existing one so that it can be issued as a new invoice: it gets
 * a fresh order number and an empty issue status.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import kd.imc.bdm.common.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按数量拆分发票
 */
public abstract class AbstractSplitQuantityService {

    /**
     * 由已有发票复制出的新发票取新的订单号，开票状态清空（未开票）
     */
    public static void buildMainInvoiceData(DynamicObject invoice) {
        invoice.set("orderno", UUID.next());
        invoice.set("issuestatus", null);
    }
}
