/*
 * Stand-in for the sibling base module (kd.imc.bdm.*): one step of an invoice push: taskType 1
 * finds the file links (taskParam: the file types), 2 downloads the invoice's files under its order,
 * 3 zips and mails each order's files (orderNo: the orders, orderNoInovicePkListMap their invoices),
 * 4 mails one invoice.
 */
package kd.imc.bdm.common.dto;

import java.util.List;
import java.util.Map;

public class InvoicePushTaskDTO {
    private String taskType;
    private Object invoicePk;
    private String orderNo;
    private String email;
    private String taskParam;
    private Map<String, List<Object>> orderNoInovicePkListMap;

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public Object getInvoicePk() {
        return invoicePk;
    }

    public void setInvoicePk(Object invoicePk) {
        this.invoicePk = invoicePk;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTaskParam() {
        return taskParam;
    }

    public void setTaskParam(String taskParam) {
        this.taskParam = taskParam;
    }

    public Map<String, List<Object>> getOrderNoInovicePkListMap() {
        return orderNoInovicePkListMap;
    }

    public void setOrderNoInovicePkListMap(Map<String, List<Object>> orderNoInovicePkListMap) {
        this.orderNoInovicePkListMap = orderNoInovicePkListMap;
    }
}
