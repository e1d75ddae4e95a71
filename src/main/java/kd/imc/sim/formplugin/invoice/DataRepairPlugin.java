/*
 * Runs a manual repair form for VAT invoices: clicking the confirm button reads a business type
 * and hands off to one of six repair routines, then deletes repair-log records whose order number
 * is blank. The single-invoice routines load the invoice by code and number through checkData,
 * call DataRepairHelper, write a sim_repair_invoice record through saveRepairData and report the
 * result through showStatus. The date-range routine selects invoices by issue time, type and buyer
 * type, writes repair records in bulk through saveAllInvoice and regenerates files one at a time
 * with pauses between batches. The multi-number routines split a comma-separated number field and
 * stop if any number is not found. They then either sync or push each invoice and print its file
 * or snapshot URL, or reset blue invoices' remaining red-flush amounts and queue red invoices
 * through submitInvoice2MQ.
 */
package kd.imc.sim.formplugin.invoice;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.DataRepairHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.MqPublishUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.service.ImcPushInvoiceToIsmcService;
import kd.imc.sim.common.service.InvoiceIsmcSyncToImcService;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;

/**
 * 数据修复的表单插件
 */
public class DataRepairPlugin extends AbstractFormPlugin {
    //重新生成pdf
    private static final String PDF_RECREATE = "0";
    //重新生成发票文件
    private static final String RECREATE_PAPER_INVOICE = "1";

    /**
     * Business type code for regenerating invoice files over an issue-time range, handled by
     * timePeriodCreatePdf.
     */
    private static final String TIME_PERIOD_REPAIR = "2";

    /**
     * Shared by the instance methods and the static submitInvoice2MQ.
     */
    private static final Log LOGGER = LogFactory.getLog(DataRepairPlugin.class);

    /**
     * Error code from DataRepairHelper.recreateInvoiceFile that timePeriodCreatePdf treats as "no
     * data": the invoice is dropped from the total rather than counted as a failure.
     */
    private static final String DATA_NOT_FOUNT = "3333";


    /**
     * Only btnok is registered here, so within this plugin click fires only for that button.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    /**
     * Dispatches on the businesstype form value, then always runs the blank-order-number cleanup,
     * unless an exception escapes the chosen branch.
     */
    @Override
    public void click(EventObject evt) {
        // The cast assumes the field holds a String; a blank value stops the click before any
        // repair or cleanup.
        String businessType = (String)this.getModel().getValue("businesstype");
        if (StringUtils.isBlank(businessType)) {
            throw new KDBizException(ResManager.loadKDString("请选择业务类型", "DataRepairPlugin_14", "imc-sim-formplugin"));
        }

        // Codes outside "0" to "5" match no case, so only the cleanup below runs.
        switch (businessType) {
            case PDF_RECREATE:
                createPdf();
                break;
            //重新生成发票文件
            case RECREATE_PAPER_INVOICE:
                createInvoiceFile();
                break;
            // Only InterruptedException from the throttling sleep is caught here; a KDBizException
            // from the field checks escapes, so the cleanup below is skipped.
            case TIME_PERIOD_REPAIR:
                //按时间段重新生成发票文件
                try {
                    timePeriodCreatePdf();
                } catch (InterruptedException e) {
                    this.getView().showErrorNotification(e.getMessage());
                }
                break;
            case "3":
                //批量提交待开
                batchRed();
                break;
            case "4":
                //生成版式文件
                createAndFileUrl();
                break;
            case "5":
                //生成发票快照
                createAndSnapshot();
                break;
        }
        //删除所有orderno为空的数据
        DynamicObject[] array = BusinessDataServiceHelper.load("sim_repair_invoice",
                "id,orderno",
                new QFilter("orderno", "=", " ").toArray());
        // Collects only records whose orderno is truly blank after loading, so a record that
        // matched the filter but has a non-blank orderno is kept.
        ArrayList<Object> pks = new ArrayList<>();
        for (DynamicObject object : array) {
            if (StringUtils.isBlank(object.getString("orderno"))) {
                pks.add(object.getPkValue());
            }
        }
        // Skips the delete call when nothing qualifies, so an "in" filter is never built from an
        // empty array.
        if (pks.size() > 0) {
            DeleteServiceHelper.delete("sim_repair_invoice", new QFilter("id", "in", pks.toArray(new Object[0])).toArray());
        }
    }

    /**
     * 生成快照
     * 按发票号码输出快照文件地址
     */

    private void createAndSnapshot() {
        // Name of the invoice property printed for each number; createAndFileUrl follows the same
        // flow with fileurl instead.
        String field = "snapshoturl";
        String invoiceCode = (String) this.getModel().getValue("invoicecode");
        String invoiceNo = (String) this.getModel().getValue("invoiceno");//多个，分隔
        // Parts are not trimmed, so "001, 002" searches for " 002" with its leading space, and
        // that number would be reported as not found.
        String[] invoiceNos = invoiceNo.split(",");
        HashSet<String> invoiceNoSet = new HashSet<>();
        // The set removes duplicates for the not-found check only; the output loop below still
        // walks the raw array, so "001,002,001" prints three lines.
        Collections.addAll(invoiceNoSet, invoiceNos);
        // Matches one invoice code against every listed number, so all numbers must share the code
        // entered on the form.
        QFilter[] filters = new QFilter("invoicecode", "=", invoiceCode).and("invoiceno", "in", invoiceNos).toArray();
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), filters);
        Set<String> dbInvoiceNoSet = Arrays.stream(invoices).map(o -> o.getString("invoiceno")).collect(Collectors.toSet());
        ArrayList<String> noQueryedList = new ArrayList<>();
        for (String s : invoiceNoSet) {
            if (!dbInvoiceNoSet.contains(s)) {
                noQueryedList.add(s);
            }
        }

        // Aborts before any sync, push or output if even one number is missing, so a partial list
        // never produces URLs.
        if (noQueryedList.size() > 0) {
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("发票号码%s没有找到发票", "DataRepairPlugin_15",
                            "imc-sim-formplugin"), JSONObject.toJSONString(noQueryedList)));
            return;
        }

        //先判断一遍是否有没有版式文件的发票
        ArrayList<Object> ofdFailList = new ArrayList<>();

        // Taken from the objects as loaded, before the sync and push calls below, so the report at
        // the end reflects the status at query time.
        for (DynamicObject invoice : invoices) {
            if (!"1".equals(invoice.getString("ofdstatus"))) {
                ofdFailList.add(invoice.getString("invoiceno"));
            }
        }
        HashMap<Object, DynamicObject> invoiceMap = new HashMap<>();

        // An invoice with a non-empty uploadismcstatus other than "0" is treated as already
        // uploaded and is synced back only when its ofdstatus is not "1". Every other invoice is
        // pushed, whatever its ofdstatus.
        for (DynamicObject invoice : invoices) {
            //已上传税控的发票
            if (!StringUtils.isEmpty(invoice.getString("uploadismcstatus")) && !"0".equals(invoice.get("uploadismcstatus"))) {

                if (!"1".equals(invoice.getString("ofdstatus"))) {
                    //版式文件未生成时，从税控同步发票数据
                    ArrayList<JSONObject> jsonObjects = new ArrayList<>();
                    // The sync call takes a list of JSON objects keyed by orderno; one
                    // single-element list is built and sent per invoice.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("orderno", invoice.getString("orderno"));
                    jsonObjects.add(jsonObject);
                    InvoiceIsmcSyncToImcService.executeSyncIsmcInvoice(jsonObjects, null);
                }

            } else {
                //未上传税控的发票，推送到税控
                ImcPushInvoiceToIsmcService.componentInvoicePushToISMCRequest(invoice, true);
            }

            // Keyed by invoice number so the output loop can print in the order the user typed the
            // numbers.
            invoiceMap.put(invoice.getString("invoiceno"), invoice);

        }

        StringBuilder textBuilder = new StringBuilder();
        // Every lookup finds an invoice, because a missing number made the method return earlier.
        // The value is read from the objects loaded at the start; nothing is reloaded after the
        // sync or push calls.
        for (int i = 0; i < invoiceNos.length; i++) {
            DynamicObject invoice = invoiceMap.get(invoiceNos[i]);
            textBuilder.append(invoice.getString(field)).append(System.lineSeparator());

        }
        // One URL per line in the big text field. The notification that follows is shown even when
        // the list of invoices without a layout file is empty, in which case it prints "[]".
        this.getModel().setValue("bigtext", textBuilder.toString());
        this.getView().showErrorNotification(String.format(ResManager.loadKDString("版式文件没有生成的：%1$s", "DataRepairPlugin_18", "imc-sim-formplugin"), JSONObject.toJSONString(ofdFailList)));
    }

    /**
     * 生成版式文件
     * 按发票号码输出版式文件地址
     */
    private void createAndFileUrl() {
        // Same steps as createAndSnapshot, but prints the fileurl property of each invoice.
        String field = "fileurl";
        String invoiceCode = (String) this.getModel().getValue("invoicecode");
        String invoiceNo = (String) this.getModel().getValue("invoiceno");//多个
        String[] invoiceNos = invoiceNo.split(",");
        HashSet<String> invoiceNoSet = new HashSet<>();
        Collections.addAll(invoiceNoSet, invoiceNos);
        // All numbers must share the single invoice code entered on the form.
        QFilter[] filters = new QFilter("invoicecode", "=", invoiceCode).and("invoiceno", "in", invoiceNos).toArray();
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), filters);
        Set<String> dbInvoiceNoSet = Arrays.stream(invoices).map(o -> o.getString("invoiceno")).collect(Collectors.toSet());
        ArrayList<String> noQueryedList = new ArrayList<>();
        for (String s : invoiceNoSet) {
            if (!dbInvoiceNoSet.contains(s)) {
                noQueryedList.add(s);
            }
        }

        // Stops before any side effect if any listed number was not found.
        if (noQueryedList.size() > 0) {
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("发票号码%s没有找到发票", "DataRepairPlugin_15",
                            "imc-sim-formplugin"), JSONObject.toJSONString(noQueryedList)));
            return;
        }
        //先判断一遍是否有没有版式文件的发票

        ArrayList<Object> ofdFailList = new ArrayList<>();

        for (DynamicObject invoice : invoices) {
            if (!"1".equals(invoice.getString("ofdstatus"))) {
                ofdFailList.add(invoice.getString("invoiceno"));
            }
        }
        HashMap<Object, DynamicObject> invoiceMap = new HashMap<>();


        // Already-uploaded invoices without a layout file are synced back by order number;
        // invoices not yet uploaded are pushed in full.
        for (DynamicObject invoice : invoices) {
            //已上传税控的发票
            if (!StringUtils.isEmpty(invoice.getString("uploadismcstatus")) && !"0".equals(invoice.get("uploadismcstatus"))) {

                if (!"1".equals(invoice.getString("ofdstatus"))) {
                    //版式文件未生成时，从税控同步发票数据
                    ArrayList<JSONObject> jsonObjects = new ArrayList<>();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("orderno", invoice.getString("orderno"));
                    jsonObjects.add(jsonObject);
                    InvoiceIsmcSyncToImcService.executeSyncIsmcInvoice(jsonObjects, null);
                }

            } else {
                //未上传税控的发票，推送到税控
                ImcPushInvoiceToIsmcService.componentInvoicePushToISMCRequest(invoice, true);
            }

            invoiceMap.put(invoice.getString("invoiceno"), invoice);

        }

            StringBuilder textBuilder = new StringBuilder();
            // Walks the raw split array, so duplicate numbers produce duplicate lines, in input
            // order.
            for (int i = 0; i < invoiceNos.length; i++) {
                DynamicObject invoice = invoiceMap.get(invoiceNos[i]);
                textBuilder.append(invoice.getString(field)).append(System.lineSeparator());

        }
        this.getModel().setValue("bigtext", textBuilder.toString());
        this.getView().showErrorNotification(String.format(ResManager.loadKDString("版式文件没有生成的：%1$s", "DataRepairPlugin_18", "imc-sim-formplugin"), JSONObject.toJSONString(ofdFailList)));

    }

    /**
     * 批量提交待开
     */
    private void batchRed() {
        // Works on blue invoices: it makes their full amounts red-flushable again, then queues a
        // red invoice for each one for issuing.
        String invoiceCode = (String) this.getModel().getValue("invoicecode");
        String invoiceNo = (String) this.getModel().getValue("invoiceno");//多个，分隔
        String[] invoiceNos = invoiceNo.split(",");
        HashSet<String> invoiceNoSet = new HashSet<>();
        Collections.addAll(invoiceNoSet, invoiceNos);

        //查询蓝票
        QFilter[] filters = new QFilter("invoicecode", "=", invoiceCode).and("invoiceno", "in", invoiceNos).toArray();
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), filters);
        Set<String> dbInvoiceNoSet = Arrays.stream(invoices).map(o -> o.getString("invoiceno")).collect(Collectors.toSet());
        ArrayList<String> noQueryedList = new ArrayList<>();
        for (String s : invoiceNoSet) {
            if (!dbInvoiceNoSet.contains(s)) {
                noQueryedList.add(s);
            }
        }
        // Nothing is reset or queued unless every listed number was found.
        if (noQueryedList.size() > 0) {
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("发票号码%s没有找到发票", "DataRepairPlugin_15",
                            "imc-sim-formplugin"), JSONObject.toJSONString(noQueryedList)));
            return;
        }
        //恢复蓝票为红冲前
        for (DynamicObject invoice : invoices) {
            // Sets each blue invoice's remaining red-flushable amount and tax back to its full
            // totals, and does the same for each item line. The change is persisted before the red
            // invoices are built.
            invoice.set("remainredamount", invoice.get("invoiceamount"));
            invoice.set("canredtaxamount",invoice.get("totaltax"));
            DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
            for (DynamicObject item : items) {
                item.set("itemremainredtax",item.get("tax"));
                item.set("itemremainredamount",item.get("amount"));
            }
        }
        SaveServiceHelper.update(invoices);

        //新增红票待开，然后提交
        ArrayList<DynamicObject> newRedInvoiceList = new ArrayList<>();
        ArrayList<DynamicObject> redInvoiceList = new ArrayList<>();
        // Stays null, so every newly built red invoice gets a null redreason.
        String redReason =null;
        // Reuses the red invoices that already point at the blue one when any exist. Otherwise it
        // converts the blue invoice into a new red one, so the same blue invoice does not get a
        // second red invoice from here.
        for (DynamicObject blueDynamicObject : invoices) {
            DynamicObject[] redInvoiceListByBlueDO = getRedInvoiceListByBlueDO(blueDynamicObject);
            if (redInvoiceListByBlueDO.length == 0) {
                newRedInvoiceList.add(saveWaitRed(redReason, blueDynamicObject));
            }else {
                redInvoiceList.addAll(Arrays.asList(redInvoiceListByBlueDO));
            }
        }
        // New red invoices are saved in one batch before submission, so they exist when their
        // order numbers are published.
        if (!newRedInvoiceList.isEmpty()) {
            Object[] save = ImcSaveServiceHelper.save(newRedInvoiceList);
            LOGGER.info(String.format("批量红冲保存红票成功：%s",save.length));
            redInvoiceList.addAll(newRedInvoiceList);
        }

        // Both reused and new red invoices are submitted together; with no invoices, only the
        // success notification has an effect.
        submitInvoice2MQ(redInvoiceList.toArray(new DynamicObject[0]));
        this.getView().showSuccessNotification(ResManager.loadKDString("批量提交待开成功", "DataRepairPlugin_17", "imc-sim-formplugin"));

    }

    /**
     * Marks each invoice as submitted with an empty result, persists them, then publishes their
     * order numbers to the imc.sim.sim_queue topic of the imc app, one message per
     * seller-tax-number and machine-number pair.
     */
    public static void submitInvoice2MQ(DynamicObject[] vatInvoiceList) {
        // 按锁定标识（销方税号_机器编号）分组
        Map<String, List<DynamicObject>> batchDynamicObjectMap = new HashMap<String, List<DynamicObject>>(16);

        // 置为已提交，并按分组发送到开票消息队列
        for (DynamicObject invoice : vatInvoiceList) {
            invoice.set("issuestatus", IssueStatusEnum.submit.getCode());
            invoice.set("result", "");
            // Invoices that share a seller tax number and machine number land in the same list and
            // therefore the same message.
            String lockKey = getIssueInvoiceLockKey(invoice.getString("salertaxno"), invoice.getString("jqbh"));
            List<DynamicObject> list = batchDynamicObjectMap.computeIfAbsent(lockKey, k -> new ArrayList<>());

            list.add(invoice);
        }

        // Status is saved before any message is published, so the records are already in submitted
        // state when the messages go out.
        ImcSaveServiceHelper.update(vatInvoiceList);

        LOGGER.info("submitInvoice2MQ_length"+vatInvoiceList.length);
        // Each message body is the list of order numbers in its group, so callers must pass
        // invoices that have orderno, salertaxno and jqbh loaded.
        batchDynamicObjectMap.forEach((lockKey, list) -> MqPublishUtils.publish(
                "imc",
                "imc.sim.sim_queue", list.stream().map(obj -> obj.getString("orderno")).collect(Collectors.toList())
        ));
    }

    /**
     * Joins the two values with an underscore, e.g. "A1" and "B2" give "A1_B2"; Java string
     * concatenation turns a null argument into the text "null".
     */
    public static String getIssueInvoiceLockKey(String saleTaxNo, String devno) {
        return saleTaxNo + "_" + devno;
    }
    /**
     * Builds an unsaved red invoice from the blue one; the caller saves it in batch. buyertype is
     * always set to "0".
     */
    private DynamicObject saveWaitRed(String redReason, DynamicObject blueDynamicObject) {
        DynamicObject redDynamicObject = RedInvoiceUtil.blueInvoiceConvertToRed(blueDynamicObject, true);
        redDynamicObject.set("redreason", redReason);
        redDynamicObject.set("buyertype", "0");
        return redDynamicObject;
    }

    /**
     * 根据蓝票信息获取红票信息
     *
     * @param blueInvoiceDO 蓝票信息
     * @return 红票信息
     */
    private DynamicObject[] getRedInvoiceListByBlueDO(DynamicObject blueInvoiceDO) {
        // 红字发票表查询条件：组织、原发票代码、原发票号码、状态不等于0、6
        QFilter qFilter = new QFilter("orgid", "=", DynamicObjectUtil.getDynamicObjectLongValue(blueInvoiceDO.get("orgid")))
                .and("originalinvoicecode", "=", blueInvoiceDO.getString("invoicecode"))
                .and("originalinvoiceno", "=", blueInvoiceDO.getString("invoiceno"))
                .and("invoicestatus", "not in", new String[]{"0", "6"});
        // Loads only the fields submitInvoice2MQ reads or sets, plus id and invoiceamount, which
        // is enough for these red invoices to be updated and published.
        return BusinessDataServiceHelper.load("sim_vatinvoice",
                String.join(",", "issuestatus", "result", "id", "invoiceamount","salertaxno", "jqbh", "orderno"),
                qFilter.toArray());
    }

    /**
     * 按时间段重新生成pdf
     */
    private void timePeriodCreatePdf() throws InterruptedException {
        // All four form values are required; the time bounds form a half-open range, starting time
        // included and ending time excluded.
        Object startTime = this.getModel().getValue("starttime");
        Object endTime = this.getModel().getValue("endtime");
        Object invoiceType = this.getModel().getValue("invoicetype");
        Object buyerType = this.getModel().getValue("buyertype");
        if (null == startTime) {
            throw new KDBizException(
                    ResManager.loadKDString("开始时间必填", "DataRepairPlugin_0", "imc-sim-formplugin"));

        }

        if (null == endTime) {
            throw new KDBizException(
                    ResManager.loadKDString("结束时间必填", "DataRepairPlugin_1", "imc-sim-formplugin"));

        }

        if (StringUtils.isBlank(invoiceType)) {
            throw new KDBizException(
                    ResManager.loadKDString("发票类型必填", "DataRepairPlugin_2", "imc-sim-formplugin"));

        }
        if (StringUtils.isBlank(buyerType)) {
            throw new KDBizException(
                    ResManager.loadKDString("数据来源必填", "DataRepairPlugin_3", "imc-sim-formplugin"));

        }

        QFilter filter = new QFilter("issuetime", ">=", startTime)
                .and("issuetime", "<", endTime)
                .and("invoicetype", "=", invoiceType)
                .and("buyertype", "=", buyerType);

        // Only the fields that the repair record and the file regeneration need are loaded.
        DynamicObject[] invoiceArray = BusinessDataServiceHelper
                .load("sim_vatinvoice", "invoicecode,invoiceno,skm,checkcode,orderno,orgid,issuesource", filter.toArray());
        // The returned list holds only invoices with a non-blank orderno for which a repair record
        // was just created.
        List<DynamicObject> needRepairInvoices = saveAllInvoice(invoiceArray, RECREATE_PAPER_INVOICE);
        int allSize = needRepairInvoices.size();
        int successSize = 0;
        ArrayList<String> invoiceNos = new ArrayList<>();
        int count = 0;
        for (DynamicObject invoice : needRepairInvoices) {

            // The counter is incremented before the check, so the half-second pause comes just
            // before the 50th, 100th and every later 50th regeneration.
            count++;
            if (count == 50) {
                Thread.sleep(500);
                count = 0;
            }
            MsgResponse response = DataRepairHelper.recreateInvoiceFile(invoice);
            String errorCode = response.getErrorCode();
            // For example, with 120 invoices, 5 "no data" responses and 100 successes, the total
            // is 115, successes 100 and failures 15.
            if (DATA_NOT_FOUNT.equals(errorCode)) {
                // 无数据
                allSize--;
                continue;
            }
            // Successes are logged as code and number joined with no separator.
            if (ErrorType.SUCCESS.getCode().equals(errorCode)) {
                String invoiceInfo = invoice.getString("invoicecode") + invoice.getString("invoiceno");
                invoiceNos.add(invoiceInfo);
                successSize++;
            }

        }
        LOGGER.info(String.format("发票信息：%s,完成发票云数据修复和税控系统云数据修复，并发送税控系统云重新生成发票文件的消息", JSONObject.toJSONString(invoiceNos)));

        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("数据修复总数：%1$s,成功：%2$s,失败：%3$s", "DataRepairPlugin_12", "imc-sim-formplugin"), allSize, successSize, allSize - successSize));
    }

    /**
     * Creates a sim_repair_invoice record, tagged with the given business type, for each selected
     * invoice that has a non-blank orderno. All records are saved in one call, and the matching
     * invoices are returned.
     */
    private List<DynamicObject> saveAllInvoice(DynamicObject[] invoiceArray, String businesssType) {
        ArrayList<Object> repairPks = new ArrayList<>();
        // Keyed by invoice primary key. Because it is a HashMap, the records and the returned list
        // follow hash order, not query order.
        HashMap<Object, DynamicObject> invoiceMap = new HashMap<>();

        for (DynamicObject invoice : invoiceArray) {
            repairPks.add(invoice.getPkValue());
            invoiceMap.put(invoice.getPkValue(), invoice);
        }

        // Loads existing repair records whose invoicepk is any of the selected invoices' keys.
        DynamicObject[] repairArray = BusinessDataServiceHelper.load("sim_repair_invoice", PropertieUtil.getAllPropertiesSplitByComma("sim_repair_invoice"), new QFilter("invoicepk", "in", repairPks.toArray()).toArray());

        for (DynamicObject object : repairArray) {
            invoiceMap.remove(object.getLong("invoicepk"));
        }
        ArrayList<DynamicObject> repairInvoices = new ArrayList<>();
        ArrayList<DynamicObject> needRepairInvoices = new ArrayList<>();
        for (Map.Entry<Object, DynamicObject> entry : invoiceMap.entrySet()) {
            DynamicObject invoice = entry.getValue();
            String orderNo = invoice.getString("orderno");
            // Invoices without an order number are logged and get neither a repair record nor
            // regeneration.
            if (StringUtils.isBlank(orderNo)) {
                LOGGER.info(String.format("invoiceOrderNoIsEmpty,invoiceCode:%s,invoiceNo:%s", invoice.getString("invoicecode"), invoice.getString("invoiceno")));
                continue;
            }
            DynamicObject repair = BusinessDataServiceHelper.newDynamicObject("sim_repair_invoice");
            repair.set("invoicecode", invoice.get("invoicecode"));
            repair.set("invoiceno", invoice.get("invoiceno"));
            repair.set("invoicepk", invoice.getPkValue());
            repair.set("orderno", orderNo);
            repair.set("businesstype", businesssType);
            repairInvoices.add(repair);
            needRepairInvoices.add(invoice);
        }
        // The save is skipped when no records were built.
        if (repairInvoices.size() > 0) {
            SaveServiceHelper.save(repairInvoices.toArray(new DynamicObject[0]));
        }
        return needRepairInvoices;
    }

    /**
     * 重新生成发票文件
     */
    private void createInvoiceFile() {

        // Every exception, including the KDBizException from checkData, is caught and shown as a
        // failure notification, so click's cleanup still runs.
        try {
            LOGGER.info("DataRepairPlugincreatePaperInvoice_start");
            CacheHelper.put("sim_repair_invoice", "sim_repair_invoice");
            // Only the first invoice that matches the code and number is used.
            DynamicObject[] array = checkData();
            // The repair record is written before the regeneration call, so it exists even if that
            // call fails.
            saveRepairData(array[0], RECREATE_PAPER_INVOICE);
            MsgResponse response = DataRepairHelper.recreateInvoiceFile(array[0]);
            showStatus(response);
        } catch (Exception e) {
            LOGGER.error("createPdfError:" + e.getMessage(), e);
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("数据修复失败：%s", "DataRepairPlugin_13",
                            "imc-sim-formplugin"), e.getMessage()));
        }
    }

    /**
     * 生成pdf
     */

    private void createPdf() {
        // Same error handling as createInvoiceFile; business-rule failures become error
        // notifications.
        try {
            LOGGER.info("DataRepairPlugincreatePdf_start");
            CacheHelper.put("sim_repair_invoice", "sim_repair_invoice");
            DynamicObject[] array = checkData();
            //只有税控盘或金税盘开具的发票才能重新生成
            String issueSource = array[0].getString("issuesource");
            // Invoices whose issuesource is neither "1" nor "2" are rejected before any repair
            // call or repair record.
            if (!"1".equals(issueSource) && !"2".equals(issueSource)) {
                throw new KDBizException(
                        ResManager.loadKDString("税控盘或则金税盘开具的发票才可以进行此类型的修复", "DataRepairPlugin_7", "imc-sim-formplugin"));
            }

            // Here the repair call runs before the repair record is saved, so a throwing call
            // leaves no record.
            MsgResponse response = DataRepairHelper.repairImcAndIsmcData(array[0]);

            saveRepairData(array[0], PDF_RECREATE);
            showStatus(response);
        } catch (Exception e) {
            LOGGER.error("createPdfError:" + e.getMessage(), e);
            this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("数据修复失败：%s", "DataRepairPlugin_13",
                                    "imc-sim-formplugin"),
                    e.getMessage()));
        }
    }

    /**
     * Success is judged only by the error code; any other code shows the response's error message.
     */
    private void showStatus(MsgResponse response) {
        if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            CacheHelper.put("sim_repair_invoice", "sim_repair_invoice");
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("数据修复成功，请稍后查看发票文件的生成情况", "DataRepairPlugin_8", "imc-sim-formplugin"));
        } else {
            this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("数据修复失败：%s", "DataRepairPlugin_13",
                                    "imc-sim-formplugin"),
                    response.getErrorMsg()));
        }
    }

    /**
     * Does nothing if a repair record already exists for the invoice's key, so repeated repairs of
     * one invoice keep the first record and its business type. Returns false only when a new
     * record was needed but orderno is blank.
     */
    private boolean saveRepairData(DynamicObject object, String businesssType) {
        DynamicObject[] repairtArray = BusinessDataServiceHelper.load("sim_repair_invoice", PropertieUtil.getAllPropertiesSplitByComma("sim_repair_invoice"), new QFilter("invoicepk", "=", object.getPkValue()).toArray());
        if (repairtArray.length == 0) {
            String orderNo = object.getString("orderno");
            if (StringUtils.isBlank(orderNo)) {
                LOGGER.info(String.format("invoiceOrderNoIsEmpty,invoiceCode:%s,invoiceNo:%s", object.getString("invoicecode"), object.getString("invoiceno")));
                return false;
            }
            DynamicObject repair = BusinessDataServiceHelper.newDynamicObject("sim_repair_invoice");
            repair.set("invoicecode", object.get("invoicecode"));
            repair.set("invoiceno", object.get("invoiceno"));
            repair.set("invoicepk", object.getPkValue());
            repair.set("orderno", orderNo);
            repair.set("businesstype", businesssType);
            SaveServiceHelper.save(new DynamicObject[]{repair});
        }
        return true;
    }


    /**
     * Requires both code and number, and throws if no invoice matches, so callers can index
     * element 0 safely. The matched invoices are loaded with all sim_vatinvoice properties.
     */
    private DynamicObject[] checkData() {
        Object invoiceCode = this.getModel().getValue("invoicecode");
        Object invoiceNo = this.getModel().getValue("invoiceno");
        Object businessType = this.getModel().getValue("businesstype");

        if (StringUtils.isBlank(invoiceCode) || StringUtils.isBlank(invoiceNo)) {
            throw new KDBizException(
                    ResManager.loadKDString("发票代码、发票号码必填", "DataRepairPlugin_9", "imc-sim-formplugin"));

        }
        DynamicObject[] array = BusinessDataServiceHelper
                .load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                        new QFilter("invoicecode", "=", invoiceCode).and(new QFilter("invoiceno", "=", invoiceNo)).toArray());
        if (array.length == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("系统里没有找到对应的发票", "DataRepairPlugin_10", "imc-sim-formplugin"));
        }

        if (StringUtils.isBlank(businessType)) {
            throw new KDBizException(
                    ResManager.loadKDString("业务类型必选", "DataRepairPlugin_11", "imc-sim-formplugin"));
        }
        return array;
    }

}
