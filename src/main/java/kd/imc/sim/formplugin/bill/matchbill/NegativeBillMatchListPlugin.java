/*
 * Drives the list of negative original bills that still need a blue invoice match. setFilter
 * limits the rows to negative bills in matchable confirm and match states. beforeDoOperation
 * checks the selection before "match", and for "red" it may show a confirm dialog instead;
 * confirmCallBack turns the user's answer into a direct "red" operation. After a successful
 * "match", a process dialog opens, and closedCallBack hands its returned data to
 * NegativeBillMatchTask. Clicking a bill number opens the match bill linked to that row, when one
 * exists.
 */
package kd.imc.sim.formplugin.bill.matchbill;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.schedule.AbstractJobTask;
import kd.imc.sim.schedule.bill.NegativeBillMatchTask;

/**
 * 负数蓝票匹配列表插件
 */
public class NegativeBillMatchListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // Keeps only bills whose billproperties is "-1" and whose invoice type is outside the set
        // returned by InvoiceUtils.getSpecialInvoiceType.
        QFilter qFilter = new QFilter("billproperties", "=", "-1")
                .and("invoicetype", "not in", InvoiceUtils.getSpecialInvoiceType());

        // A row passes if confirmstate is "0", or if confirmstate is "2" and matchstatus is "-1"
        // or "1". The and binds inside the or, so the matchstatus test applies only to state "2".
        QFilter confirmFilter = new QFilter("confirmstate", "=", "0")
                .or(new QFilter("confirmstate", "=", "2").and("matchstatus", "in", new String[]{"-1", "1"}));

        // Rows whose systemsource is one of these three values are left out of the list.
        QFilter notArBill = new QFilter("systemsource", "not in", new String[]{"KINGDEE_FI", "AR_FINARBILL", "AR_BUSBILL"});

        // The three filters are added as separate entries, so a row must satisfy all of them.
        e.getCustomQFilters().add(qFilter);
        e.getCustomQFilters().add(confirmFilter);
        e.getCustomQFilters().add(notArBill);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Cancel ends here. For "red", Yes and No both run the operation and differ only in
        // autoIssue.
        if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        if ("red".equals(messageBoxClosedEvent.getCallBackId())) {
            OperateOption operateOption = OperateOption.create();
            // Yes (the "提交开票" button) gives autoIssue "1", and No (the "提交" button) gives "0".
            operateOption.setVariableValue("autoIssue", messageBoxClosedEvent.getResult() == MessageBoxResult.Yes ? "1" : "0");
            // Runs "red" directly on the selected primary keys against sim_original_bill_negativ.
            // This is needed because beforeDoOperation cancelled the list's own "red" when it
            // showed the dialog.
            OperationResult operationResult = OperationServiceHelper.executeOperate("red", "sim_original_bill_negativ",
                    ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues(), operateOption);
            if (operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("提交红冲成功。", "NegativeBillMatchListPlugin_1", "imc-sim-formplugin"));
            } else {
                this.getView().showErrorNotification(OperationConstant.getErrorMsg(operationResult));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate oprate = (FormOperate) args.getSource();
        String operateKey = oprate.getOperateKey();
        if ("match".equals(operateKey)) {
            DynamicObject[] bills = getSelectBill();

            // Counts the distinct orgid values among the selected bills. For example, orgs 100,
            // 100, 200 give 2, and an empty selection gives 0; both cancel the match. Only a count
            // of exactly 1 lets it run.
            long count = Arrays.stream(bills).map(bill -> DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"))).distinct().count();
            if (count != 1L) {
                this.getView().showTipNotification(ResManager.loadKDString("当前操作数据来源于多个不同核算组织，请选择同一核算组织的数据操作", "NegativeBillMatchListPlugin_2", "imc-sim-formplugin"));
                args.setCancel(true);
            }
        } else if ("red".equals(operateKey)) {

            DynamicObject[] bills = getSelectBill();
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("red", this);

            // If no selected bill is a normal invoice per InvoiceUtils.isNormalInvoice, nothing
            // happens here and "red" proceeds without a prompt.
            if (Arrays.stream(bills).anyMatch(bill -> InvoiceUtils.isNormalInvoice(bill.getString("invoicetype")))) {

                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("提交开票", "NegativeBillMatchListPlugin_3", "imc-sim-formplugin"));
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("提交", "NegativeBillMatchListPlugin_4", "imc-sim-formplugin"));
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "NegativeBillMatchListPlugin_5", "imc-sim-formplugin"));

                this.getView().showConfirm(ResManager.loadKDString("当前所选单据包含税控普票，是否提交？", "NegativeBillMatchListPlugin_6", "imc-sim-formplugin"),
                        "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);

                // Cancels this run. The operation is issued again from confirmCallBack under
                // callback id "red" once the user picks Yes or No.
                args.setCancel(true);
            }
        }
    }

    /**
     * 获取已勾选的列表记录
     * @return 选中的列表记录
     */
    private DynamicObject[] getSelectBill() {
        // Reloads the selected rows by primary key with only orgid and invoicetype, the two fields
        // that beforeDoOperation reads.
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        return BusinessDataServiceHelper.load(
                "sim_original_bill",
                String.join(",", "orgid", "invoicetype"),
                OrgHelper.getIdFilter(Arrays.stream(rows.getPrimaryKeyValues()).collect(Collectors.toSet())).toArray());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "match":
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();

                    HashMap<String, Object> params = Maps.newHashMap();

                    params.put("pks", rows.getPrimaryKeyValues());

                    // Passes the selected primary keys to the process dialog. Its id is the same
                    // key that closedCallBack switches on in its "sim_match_bill_process" case.
                    ViewUtil.openDialog(this, params, "sim_match_bill_process", "sim_match_bill_process");
                }
                break;
            case "cancel_match":
                // Refreshes the list so the rows are shown again against the setFilter conditions
                // after the cancel.
                this.getView().invokeOperation("refresh");
                break;
            case "trackdown":
                BillHelper.nextQuery(this, this.getSelectedRows().getPrimaryKeyValues());
                break;
            default:
                break;

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Closing a dialog without return data does nothing, for either action.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }

        switch (closedCallBackEvent.getActionId()) {

            case "sim_match_bill_process":
                // Starts the blue invoice matching task on the data the process dialog returned,
                // titled "匹配蓝票".
                NegativeBillMatchTask negativeBillMatchTask = new NegativeBillMatchTask();
                negativeBillMatchTask.dispatchTask(this, closedCallBackEvent.getReturnData(),
                        ResManager.loadKDString("匹配蓝票", "NegativeBillMatchListPlugin_0", "imc-sim-formplugin"));
                break;

            case "dispatchTask":
                // The "dispatchTask" action is handled by
                // AbstractJobTask.dispatchTaskCloseCallback with the returned data.
                AbstractJobTask.dispatchTaskCloseCallback(this, closedCallBackEvent.getReturnData());
                break;

            default:
                break;
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRow row =  billList.getCurrentSelectedRowInfo();

        if ("billno".equals(args.getFieldName())) {
            // Looks up the relation row whose sbillid is this list row's key and reads its
            // tbillid, the id of the linked match bill.
            DynamicObject targetBill = BusinessDataServiceHelper.loadSingle(
                    "sim_matchbill_relation",
                    "tbillid",
                    new QFilter("sbillid", "=", row.getPrimaryKeyValue()).toArray());

            // Without a relation row the click is not cancelled, so the default handling of the
            // billno link goes on.
            if (targetBill != null) {
                // Cancels the default link action, then opens sim_match_bill for that id in edit
                // mode on a new main tab.
                args.setCancel(true);
                BillShowParameter parameter = new BillShowParameter();
                parameter.setStatus(OperationStatus.EDIT);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setFormId("sim_match_bill");
                parameter.setPkId(targetBill.get("tbillid"));
                this.getView().showForm(parameter);
            }
        }
    }

}
