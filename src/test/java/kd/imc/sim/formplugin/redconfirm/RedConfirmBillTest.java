/*
 * Tests the red confirmation bill (sim_red_confirm_bill) end to end through Host.run in three
 * modes. "op" runs an operation on bill ids, "task" runs a scheduled task, and "form" replays UI
 * events such as param:, set:, click:, item:, select: and closed:. Most runs use
 * examples/red-confirm.json, and a few use small temp files for one case. Results are read from
 * the operation result (successPkIds, errors), from records for added or deleted rows, and from
 * view and model for forms. The platform side is checked through the taxplatform_redconfirm store
 * records, by status().
 */
package kd.imc.sim.formplugin.redconfirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.schedule.redconfirm.RedConfirmBillDownloadTask;

class RedConfirmBillTest {
    /**
     * Shared fixture; the download-permission test copies it and edits the copy rather than
     * changing it.
     */
    private static final String DATA = "examples/red-confirm.json";

    /**
     * Runs one operation on the comma-separated bill ids against DATA and converts its result to a
     * JSONObject.
     */
    private static JSONObject op(String entity, String key, String pks) throws Exception {
        return (JSONObject) JSONObject.toJSON(Host.run("op", entity, key, DATA, pks).get("result"));
    }

    @Test
    void saveChecksReasonLinesTotalsAndWhatTheBlueInvoiceHasLeft(@TempDir Path dir) throws Exception {
        // Bills 1 to 4 are saved together, and only bill 1 passes validation. Each error carries
        // its bill id, and one bill can collect several errors.
        JSONObject result = op("sim_red_confirm_bill", "save", "1,2,3,4");
        assertEquals("[1]", result.getString("successPkIds"));
        String errors = result.getString("errors");
        // Bill 2 breaks four rules. Its goods code starts with 1 or 2, which forbids the "service
        // terminated" reason, and its line amount, line quantity and tax exceed the blue invoice.
        // Bill 3 lacks the original invoice number and has no lines. Bill 4 breaks three sums:
        // line amount plus tax differs from the tax-inclusive amount, unit price times quantity is
        // off by more than 0.01, and line totals differ from the header.
        for (String error : new String[] {"2: 明细的税收分类编码以1、2开头，冲红原因不允许选择“服务终止”！",
                "2: 单据编号为:RC002的红字确认单，第1行明细的不含税金额超过原蓝票的不含税金额", "2: 单据编号为:RC002的红字确认单，第1行明细的数量超过原蓝票的数量",
                "2: 单据编号为:RC002的红字确认单，税额超过原蓝票的税额", "3: 单据编号为:RC003的红字确认单原发票号码必填！", "3: 明细不能为空",
                "4: 第1行明细金额+税额不等于含税金额", "4: 第1行明细单价乘以数量与金额的差值大于0.01", "4: 明细含税金额之和与单据头含税金额不一致"}) {
            // The expected text is also passed as the failure message, so a missing error is named
            // in the report.
            assertTrue(errors.contains(error), error);
        }

        // Bill 6 alone fails because blue invoice …102 already has -2150.00 applied, leaving
        // 1150.00 that can still be applied.
        assertEquals("[\"6: 单据编号为:RC006，原蓝票号码26312000000000000102，当前已申请红字确认总额为:-2150.00,剩余可申请红字确认单金额为:1150.00\"]",
                op("sim_red_confirm_bill", "save", "6").getString("errors"));
        // two bills of one batch on the same blue invoice are both checked against it
        assertTrue(op("sim_red_confirm_bill", "save", "2,6").getString("errors").contains("2: 单据编号为:RC002的红字确认单，税额超过原蓝票的税额"));

        // a buyer's bill is measured against the pool invoice's pre-tax amount (500), not its total (565)
        Path data = dir.resolve("rim.json");
        // Bill 20 has applicant "1" and -520 pre-tax against pool invoice 975. Its 520 exceeds the
        // invoice's 500 pre-tax amount and fails; compared with the 565 total it would pass.
        Files.writeString(data, """
                {"rim_inv_electric": [{"id": 975, "invoice_no": "26312000000000000201", "total_amount": 565, "total_tax_amount": 65, "invoice_amount": 500}],
                 "sim_red_confirm_bill": [{"id": 20, "billno": "RC020", "status": "D", "applicant": "1", "redreason": "01", "originalinvoiceno": "26312000000000000201",
                  "invoiceamount": -520, "totaltax": -52, "totalamount": -572, "items": [{"id": 201, "goodscode": "3040201000000000000", "taxrate": "0.1",
                  "num": -1, "unitprice": 520, "amount": -520, "tax": -52, "taxamount": -572}]}]}""");
        // Host.run is called directly because the op helper always uses DATA rather than this temp
        // file.
        result = (JSONObject) JSONObject.toJSON(Host.run("op", "sim_red_confirm_bill", "save", data.toString(), "20").get("result"));
        assertEquals("[\"20: 单据编号为:RC020的红字确认单，不含税金额超过原蓝票的不含税金额\"]", result.getString("errors"));
    }

    /**
     * Finds the platform record whose govRedConfirmBillUuid matches and returns its
     * redConfirmBillStatus. Optional.get() throws when no record matches, which fails the calling
     * test.
     */
    private static String status(String uuid) {
        return Store.records("taxplatform_redconfirm").stream().filter(r -> uuid.equals(r.getString("govRedConfirmBillUuid"))).findFirst().get()
                .getString("redConfirmBillStatus");
    }

    @Test
    void confirmGoesToThePlatformByEitherChannelAndReportsItsRefusal() throws Exception {
        // Bills 7 and 8 are confirmed. Bill 5 is refused because its confirmation status is
        // already 04.
        JSONObject result = op("sim_red_confirm_bill", "btn_confirm", "7,8,5");

        assertEquals("[7,8]", result.getString("successPkIds"));
        assertEquals("[\"5: 流水号RC005确认失败，红字确认单状态为04，不能确认\"]", result.getString("errors"));
        // Confirmation shows up in two places: bill 7's platform record and bill 8's own
        // confirmstatus both read 04.
        assertEquals("04", status("U007"));
        assertEquals("04", BusinessDataServiceHelper.loadSingle(8, "sim_red_confirm_bill").getString("confirmstatus"));
    }

    @Test
    void refuseByTheBuyerVoidsTheConfirmation() throws Exception {
        assertEquals("[7]", op("sim_red_confirm_bill", "btn_refuse", "7").getString("successPkIds"));
        // A buyer's refusal sets bill 7's platform status to 05.
        assertEquals("05", status("U007"));
    }

    @Test
    void revokeOfAConfirmedBillVoidsItButAnUnsentBillIsStopped() throws Exception {
        // Bill 5 is revoked and set to 09 on both the platform and the bill. Bill 1 is stopped,
        // and its single error joins three messages, each ended by a semicolon: entry status must
        // be "entered", and applicant identity and confirmation status are empty, so the bill must
        // be downloaded first.
        JSONObject result = op("sim_red_confirm_bill", "btn_revoke", "5,1");

        assertEquals("[5]", result.getString("successPkIds"));
        assertEquals("[\"1: 录入状态必须为已录入；【录入方身份】不能为空，请下载红字确认单后再重新操作；【确认状态】不能为空，请下载红字确认单后再重新操作；\"]",
                result.getString("errors"));
        assertEquals("09", status("U005"));
        assertEquals("09", BusinessDataServiceHelper.loadSingle(5, "sim_red_confirm_bill").getString("confirmstatus"));
    }

    @Test
    void submitAppliesByEitherChannelAndHandsTheBillToTheOtherSidesOrganisation() throws Exception {
        // Bills 1 and 9 are submitted. Bill 10 fails for lack of a seller tax number and is marked
        // with uploadstatus "2".
        JSONObject result = op("sim_red_confirm_bill", "btn_submit", "1,9,10");

        assertEquals("[1,9]", result.getString("successPkIds"));
        assertEquals("[\"10: 流水号RC010上传失败，销方税号不能为空\"]", result.getString("errors"));
        DynamicObject sellerApplied = BusinessDataServiceHelper.loadSingle(1, "sim_red_confirm_bill");
        // After a successful submit, bill 1 reads 02 on both the bill and the platform, while bill
        // 9 reads 03.
        assertEquals("02", sellerApplied.getString("confirmstatus"));
        assertEquals("02", status(sellerApplied.getString("govuuid")));
        assertEquals("03", BusinessDataServiceHelper.loadSingle(9, "sim_red_confirm_bill").getString("confirmstatus"));
        assertEquals("2", BusinessDataServiceHelper.loadSingle(10, "sim_red_confirm_bill").getString("uploadstatus"));
        // Exactly one bill in organisation 200 carries bill 1's govuuid, so the submit hands a
        // single bill over to the other side's organisation.
        DynamicObject[] assigned = BusinessDataServiceHelper.load("sim_red_confirm_bill", null,
                new QFilter("govuuid", "=", sellerApplied.getString("govuuid")).and("org", "=", 200).toArray());
        assertEquals(1, assigned.length);
    }

    @Test
    void rollbackDeletesUnsentBillsAndUnlinksVoidedOnesFromTheirMatchLines() throws Exception {
        // Rolling back bill 12 deletes only its match relation 701 and keeps the bill. It resets
        // the linked match line to pushstatus "-1" and clears its infocode.
        JSONObject out = Host.run("op", "sim_red_confirm_bill", "rollback", DATA, "12");
        assertEquals("[\"sim_match_inv_relation#701\"]", out.getJSONObject("records").getString("deleted"));
        JSONObject line = out.getJSONObject("records").getJSONArray("sim_match_bill").getJSONObject(0)
                .getJSONArray("sim_original_bill_item").getJSONObject(0).getJSONArray("subentryentity").getJSONObject(0);
        assertEquals("-1", line.getString("pushstatus"));
        assertEquals("", line.getString("infocode"));

        out = Host.run("op", "sim_red_confirm_bill", "rollback", DATA, "11");
        // Rolling back bill 11 deletes both the bill and its relation 601.
        assertEquals("[\"sim_red_confirm_bill#11\",\"sim_match_inv_relation#601\"]", out.getJSONObject("records").getString("deleted"));
    }

    @Test
    void rollbackLeavesTheMatchLineOfAWaitingBillOnTheSameMatchBill(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("rollback.json");
        // Both bills sit on match bill 80 with uploadstatus "1". Bill 1 (HZ1, invoice A) is in 09,
        // bill 2 (HZ2, invoice B) in 02, and each has its own sub-line and relation row.
        Files.writeString(data, """
                {"sim_red_confirm_bill": [
                  {"id": 1, "source": "10", "number": "HZ1", "originalinvoicecode": "", "originalinvoiceno": "A", "uploadstatus": "1", "confirmstatus": "09"},
                  {"id": 2, "source": "10", "number": "HZ2", "originalinvoicecode": "", "originalinvoiceno": "B", "uploadstatus": "1", "confirmstatus": "02"}],
                 "sim_match_bill": [{"id": 80, "sim_original_bill_item": [{"id": 801, "subentryentity": [
                  {"id": 8011, "oriinvoicecode": "", "oriinvoiceno": "A", "pushstatus": "1", "infocode": "HZ1"},
                  {"id": 8012, "oriinvoicecode": "", "oriinvoiceno": "B", "pushstatus": "1", "infocode": "HZ2"}]}]}],
                 "sim_match_inv_relation": [{"id": 1, "sbillid": 80, "tbillid": 1}, {"id": 2, "sbillid": 80, "tbillid": 2}]}""");
        JSONArray lines = Host.run("op", "sim_red_confirm_bill", "rollback", data.toString(), "1,2").getJSONObject("records").getJSONArray("sim_match_bill")
                .getJSONObject(0).getJSONArray("sim_original_bill_item").getJSONObject(0).getJSONArray("subentryentity");
        // Only the line of bill 1 is reset and unlinked. The line of bill 2, in status 02, keeps
        // pushstatus 1 and infocode HZ2.
        assertEquals("-1/", lines.getJSONObject(0).getString("pushstatus") + "/" + lines.getJSONObject(0).getString("infocode"));
        assertEquals("1/HZ2", lines.getJSONObject(1).getString("pushstatus") + "/" + lines.getJSONObject(1).getString("infocode"));
    }

    @Test
    void issueMakesTheRedInvoiceOfAConfirmedBillAndStopsAtAnUnconfirmedOne() throws Exception {
        // Issuing bill 5 creates a sim_vatinvoice with infocode HZ005 and copies its invoice
        // number onto the bill. The bill's issuestatus becomes "0", and the remark names the blue
        // invoice and the confirmation number.
        assertEquals("[5]", op("sim_red_confirm_bill", "issue", "5").getString("successPkIds"));
        DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle(5, "sim_red_confirm_bill");
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", null, new QFilter("infocode", "=", "HZ005").toArray());
        assertEquals(invoice.getString("invoiceno"), redConfirm.getString("invoiceno"));
        assertEquals("0", redConfirm.getString("issuestatus"));
        assertEquals("被红冲蓝字数电发票号码：26312000000000000102 红字发票信息确认单编号：HZ005", invoice.getString("remark"));
        // The platform record of bill 5 moves to status 10 after issuing.
        assertEquals("10", status("U005"));

        JSONObject out = Host.run("op", "sim_red_confirm_bill", "issue", DATA, "7");
        // The unconfirmed bill 7 gets the "not confirmed, cannot issue a red invoice" error, and
        // records stays an empty object, so nothing is written.
        assertEquals("[\"红字确认单HZ007未确认，不能开具红字发票\"]", ((JSONObject) JSONObject.toJSON(out.get("result"))).getString("errors"));
        assertEquals("{}", out.getString("records"));
    }

    @Test
    void downloadAddsTheOrganisationsMissingRedConfirmationsByEitherChannel() throws Exception {
        // For organisation 200 the task reports "download succeeded, 3 succeeded", yet only two
        // new bills appear in records.
        JSONObject out = Host.run("task", RedConfirmBillDownloadTask.class.getName(), DATA, "request={\"orgId\":200}");
        assertEquals("下载成功，成功3条", out.getJSONObject("customdata").getString("errMsg"));
        assertEquals(2, out.getJSONObject("records").getJSONArray("sim_red_confirm_bill").size());

        // For organisation 100 the first added bill is U008, with confirmstatus 03 and applicant
        // "1".
        out = Host.run("task", RedConfirmBillDownloadTask.class.getName(), DATA, "request={\"orgId\":100}");
        JSONObject added = out.getJSONObject("records").getJSONArray("sim_red_confirm_bill").getJSONObject(0);
        assertEquals("U008", added.getString("govuuid"));
        assertEquals("03", added.getString("confirmstatus"));
        assertEquals("1", added.getString("applicant"));
    }

    @Test
    void downloadDialogReturnsTheQueryAfterPermissionAndSignIn(@TempDir Path dir) throws Exception {
        // For organisation 100 with applicantfw set to 0, the dialog returns the query with orgId
        // 100 and identity "0".
        JSONObject view = Host.run("form", "sim_red_confirm_bill_down", DATA, "param:org=100", "set:applicantfw=0", "click:btnok").getJSONObject("view");
        assertEquals(100, view.getJSONObject("returnedData").getIntValue("orgId"));
        assertEquals("0", view.getJSONObject("returnedData").getString("identity"));

        // For organisation 200 the dialog first opens bdm_tax_login and returns nothing. A later
        // closed event for that login form lets the click go on to return orgId 200.
        view = Host.run("form", "sim_red_confirm_bill_down", DATA, "param:org=200", "click:btnok").getJSONObject("view");
        assertEquals("bdm_tax_login", view.getJSONArray("shownForms").getJSONObject(0).getString("formId"));
        assertEquals(null, view.get("returnedData"));
        view = Host.run("form", "sim_red_confirm_bill_down", DATA, "param:org=200", "click:btnok", "closed:bdm_tax_login={}").getJSONObject("view");
        assertEquals(200, view.getJSONObject("returnedData").getIntValue("orgId"));

        Path denied = dir.resolve("denied.json");
        // A deny entry for sim_red_confirm_bill.ITEM_DOWNLOAD is inserted as the first bdm_config
        // row of a copy of the fixture.
        Files.writeString(denied, Files.readString(Path.of(DATA)).replace("\"bdm_config\": [",
                "\"bdm_config\": [{\"type\": \"permission\", \"key\": \"sim_red_confirm_bill.ITEM_DOWNLOAD\", \"value\": \"deny\"},"));
        view = Host.run("form", "sim_red_confirm_bill_down", denied.toString(), "param:org=100", "click:btnok").getJSONObject("view");
        // With the permission denied, the dialog shows "no download permission" and stays open.
        assertEquals("[error: 没有下载权限]", view.getString("notifications"));
        assertEquals(null, view.get("closed"));
    }

    @Test
    void issuePageAsksWhenTheIssueIsSubmittedButNotFinished(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("device.json");
        // Bill 38 is confirmed (04) with issuestatus "2". Opening the invoice then raises a
        // confirmation with callBackId "lqpt" instead of a notification.
        Files.writeString(data, """
                {"sim_red_confirm_bill": [{"id": 38, "status": "C", "org": 100, "createorg": 100, "number": "HZ38", "orderno": "OR38", "salertaxno": "91310000MA1K000001",
                  "invoicetype": "026", "jqbh": "499000000038", "originalinvoiceno": "73000003", "uploadstatus": "1", "confirmstatus": "04", "issuestatus": "2",
                  "invoiceamount": -200, "totaltax": -26, "totalamount": -226}]}""");
        JSONObject view = Host.run("form", "sim_red_confirmbill_issue", data.toString(), "param:id=38", "param:sellerOrgPk=100", "item:btn_openinvoice")
                .getJSONObject("view");
        assertEquals("lqpt", view.getJSONArray("confirms").getJSONObject(0).getString("callBackId"));
        assertEquals(null, view.get("notifications"));
    }

    @Test
    void issuePageShowsTheBillIssuesItAndReportsARefusal() throws Exception {
        // The closed event stands for the invoice dialog being closed after the bill is issued
        // from the page.
        JSONObject out = Host.run("form", "sim_red_confirmbill_issue", DATA, "param:id=5", "param:sellerOrgPk=100", "item:btn_openinvoice",
                "closed:sim_show_invoice_dialog={}");
        JSONObject model = out.getJSONObject("model");
        // The total is shown in capital Chinese numerals followed by the figure -1073.50.
        assertEquals("（大写） 负壹仟零柒拾叁元伍角 （小写） -1073.50", model.getString("text_total_amount"));
        assertEquals("被红冲蓝字数电发票号码：26312000000000000102 红字发票信息确认单编号：HZ005", model.getString("remark"));
        JSONObject view = out.getJSONObject("view");
        assertEquals("电子发票（普通发票）", view.getString("label label_head"));
        // The invoice form opened from the page gets the invoice number that bill 5 carries after
        // issuing, and the page then closes itself.
        assertEquals(BusinessDataServiceHelper.loadSingle(5, "sim_red_confirm_bill").getString("invoiceno"),
                view.getJSONArray("shownForms").getJSONObject(0).getJSONObject("customParams").getString("invoiceno"));
        assertEquals(true, view.getBoolean("closed"));

        // For the unconfirmed bill 7, the page reports the same "not confirmed" error as the issue
        // operation.
        view = Host.run("form", "sim_red_confirmbill_issue", DATA, "param:id=7", "param:sellerOrgPk=100", "item:btn_openinvoice").getJSONObject("view");
        assertEquals("[error: 红字确认单HZ007未确认，不能开具红字发票]", view.getString("notifications"));
    }

    @Test
    void addDialogPicksAndChecksTheBlueInvoiceOfEitherSide() throws Exception {
        // With applicant "2" and invoice type 082, clicking originalinvoiceno opens a picker.
        // Picking 950 and confirming returns the invoice id, billKey sim_vatinvoice, org,
        // applicant and reason.
        JSONObject view = Host.run("form", "sim_red_confirm_bill_add", DATA, "param:org=100", "set:applicant=2", "set:originalinvoicetype=082",
                "click:originalinvoiceno", "closed:originalinvoiceno=[950]", "set:redreason=01", "click:btnok").getJSONObject("view");
        // The picker is limited to the chosen type, invoice status 0, the dialog's organisation
        // and invoices with remaining red amount above zero.
        assertEquals("invoicetype = 082 and (invoicestatus = 0) and (orgid = 100) and (remainredamount > 0)",
                view.getJSONArray("shownForms").getJSONObject(0).getJSONObject("customParams").getString("filter"));
        assertEquals("{redreason=01, id=950, billKey=sim_vatinvoice, org=100, applicant=2}", view.getString("returnedData"));

        // With applicant "1" the choice comes from rim_inv_electric, and the picked row 975 is
        // returned as it is.
        view = Host.run("form", "sim_red_confirm_bill_add", DATA, "param:org=100", "set:applicant=1", "closed:rim_inv_electric=[975]",
                "set:redreason=01", "click:btnok").getJSONObject("view");
        // pool row 974 has the same number for another buyer
        assertEquals("975/rim_inv_electric", view.getJSONObject("returnedData").getString("id") + "/" + view.getJSONObject("returnedData").getString("billKey"));

        // Passing the blue invoice as the data parameter skips the picker, and its id comes back
        // with billKey sim_vatinvoice.
        view = Host.run("form", "sim_red_confirm_bill_add", DATA, "param:data={\"id\":\"950\",\"invoiceno\":\"26312000000000000101\",\"invoicetype\":\"082\",\"orgid\":{\"id\":100}}",
                "set:redreason=01", "click:btnok").getJSONObject("view");
        assertEquals("950/sim_vatinvoice", view.getJSONObject("returnedData").getString("id") + "/" + view.getJSONObject("returnedData").getString("billKey"));

        // Invoice 970 is rejected as issued more than a year ago, which bars a digital red flush,
        // and the dialog returns nothing.
        view = Host.run("form", "sim_red_confirm_bill_add", DATA, "param:org=100", "set:applicant=2", "closed:originalinvoiceno=[970]",
                "set:redreason=01", "click:btnok").getJSONObject("view");
        assertEquals("[当前所选发票距开票时间已超过一年，不允许使用数电票红冲！]", view.getString("exceptions"));
        assertEquals(null, view.get("returnedData"));
    }

    @Test
    void billFormTakesTheBlueLinesRecalculatesAnEditAndSavesThenSubmits() throws Exception {
        // Opens a new bill from blue invoice 950. It selects the first line, sets its quantity to
        // -2, and submits.
        JSONObject out = Host.run("form", "sim_red_confirm_bill", DATA, "param:id=950", "param:org=100", "param:applicant=2", "param:redreason=02",
                "select:items=0", "set:num#0=-2", "item:btn_submit");

        JSONObject model = out.getJSONObject("model");
        JSONObject line = model.getJSONArray("items").getJSONObject(0);
        // Two units give an amount of -200.00, tax of -26.00 (13 % of the amount) and -226.00 in
        // all, and the header total is the same figure.
        assertEquals("-200.00/-26.00/-226.00", line.getString("amount") + "/" + line.getString("tax") + "/" + line.getString("taxamount"));
        assertEquals("-226.00", model.getString("totalamount"));
        // The line's tax-inclusive cell is disabled, and submit runs save then refresh. The bill
        // and its platform record both read 02.
        assertEquals(false, out.getJSONObject("view").getBoolean("enable taxamount#0"));
        assertEquals("[save, refresh]", out.getJSONObject("view").getString("invokedOperations"));
        assertEquals("02", model.getString("confirmstatus"));
        assertEquals("02", status(model.getString("govuuid")));
    }

    @Test
    void billFormOpensOnAStoreWithoutBillsAndDeletingALineRecountsTheTotals(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("invoice.json");
        // Invoice 7150 has two lines: 5 chairs at 300 (1500 plus 195 tax) and 2 desks at 500 (1000
        // plus 130 tax).
        Files.writeString(data, """
                {"sim_vatinvoice": [{"id": 7150, "invoicecode": "", "invoiceno": "24442000000071500001", "invoicetype": "082", "invoicestatus": "0", "issuetype": "0",
                  "issuetime": "2026-12-01", "salertaxno": "91310000MA1K000001", "orgid": 100, "invoiceamount": 2500, "totaltax": 325, "totalamount": 2825,
                  "remainredamount": 2500, "items": [
                  {"id": 7151, "seq": 1, "goodsname": "办公椅", "taxrate": "0.13", "num": 5, "unitprice": 300, "amount": 1500, "tax": 195, "rowtype": "2",
                   "itemremainredamount": 1500, "itemremainredtax": 195, "itemremainrednum": 5},
                  {"id": 7152, "seq": 2, "goodsname": "办公桌", "taxrate": "0.13", "num": 2, "unitprice": 500, "amount": 1000, "tax": 130, "rowtype": "2",
                   "itemremainredamount": 1000, "itemremainredtax": 130, "itemremainrednum": 2}]}]}""");
        // Deleting the selected desk line leaves only the chairs. The header becomes their negated
        // sums: -1500, -195 and -1695 (1500 + 195).
        JSONObject model = Host.run("form", "sim_red_confirm_bill", data.toString(), "param:id=7150", "param:org=100", "param:applicant=2",
                "param:redreason=03", "select:items=1", "op:deleteentry").getJSONObject("model");
        assertEquals(1, model.getJSONArray("items").size());
        assertEquals("-1500/-195/-1695", model.getIntValue("invoiceamount") + "/" + model.getIntValue("totaltax") + "/" + model.getIntValue("totalamount"));

        // an edit of a row that is not selected recalculates that row
        model = Host.run("form", "sim_red_confirm_bill", data.toString(), "param:id=7150", "param:org=100", "param:applicant=2",
                "param:redreason=03", "set:num#1=-1").getJSONObject("model");
        // Setting row 1's quantity to -1 gives -1 × 500 = -500, and -565 with 65 tax, while row 0
        // stays at its full -1500.
        assertEquals("-1500/-500/-565", model.getJSONArray("items").getJSONObject(0).getIntValue("amount") + "/"
                + model.getJSONArray("items").getJSONObject(1).getIntValue("amount") + "/" + model.getJSONArray("items").getJSONObject(1).getIntValue("taxamount"));
    }

    @Test
    void billFormGuardsTaxAndLookupsAndNeedsAnOrganisationWithAnEnterprise() throws Exception {
        // A positive tax of 5 is refused with the tip "line tax cannot be greater than 0", and the
        // line keeps -130. The goods lookup 960 fills name, specification and goods code.
        JSONObject out = Host.run("form", "sim_red_confirm_bill", DATA, "param:id=950", "param:org=100", "param:applicant=2", "param:redreason=01",
                "select:items=0", "set:tax#0=5", "f7:goodsid#0=960", "f7:taxratecodeid#0=965");
        assertEquals("[tip: 明细税额不能大于0]", out.getJSONObject("view").getString("notifications"));
        JSONObject line = out.getJSONObject("model").getJSONArray("items").getJSONObject(0);
        assertEquals(-130, line.getIntValue("tax"));
        assertEquals("显示器/27寸/1090511040000000000", line.getString("goodsname") + "/" + line.getString("specification") + "/" + line.getString("goodscode"));

        // On an empty new bill (id 0), a goods lookup first asks for the tax-inclusive flag to be
        // set.
        out = Host.run("form", "sim_red_confirm_bill", DATA, "param:id=0", "param:org=100", "f7:goodsid=960");
        assertEquals("[tip: 请先设置含税标志]", out.getJSONObject("view").getString("notifications"));

        line = Host.run("form", "sim_red_confirm_bill", DATA, "param:id=950", "param:org=100", "param:applicant=2", "param:redreason=03",
                "select:items=0", "set:taxamount#0=-339").getJSONObject("model").getJSONArray("items").getJSONObject(0);
        // A tax-inclusive amount of -339 is split back at 13 %: 339 / 1.13 gives 300 pre-tax, and
        // 39 tax. The unit price becomes 30.
        assertEquals("-300.00/-39.00/30", line.getString("amount") + "/" + line.getString("tax") + "/" + line.getString("unitprice"));
        // The buyer tax number is read from the id 0 run above, which fills it in for organisation
        // 100.
        assertEquals("91310000MA1K000001", out.getJSONObject("model").getString("buyertaxno"));
        // Organisation 200 opens with the error that the chosen organisation has not joined the
        // invoice cloud.
        assertEquals("[error: 所选组织未引入发票云!]", Host.run("form", "sim_red_confirm_bill", DATA, "param:id=0", "param:org=200")
                .getJSONObject("view").getString("notifications"));
    }

    /**
     * Builds the varargs for a run of the list form on DATA, with the given events appended in
     * order.
     */
    private static JSONObject list(String... events) throws Exception {
        String[] args = new String[events.length + 3];
        args[0] = "form";
        args[1] = "sim_red_confirm_bill_list";
        args[2] = DATA;
        System.arraycopy(events, 0, args, 3, events.length);
        return Host.run(args);
    }

    @Test
    void listOpensTheNewBillAndDownloadDialogsAndCarriesOnWithWhatTheyReturn() throws Exception {
        // Adds a bill by closing the add dialog with its data, then downloads by closing the
        // download dialog. The "@type" key lets fastjson read the returned value as
        // AllEleRedConfirmDownLoadRequestDTO.
        JSONObject view = list("select:1", "item:btn_add", "closed:sim_red_confirm_bill_add={\"id\":\"950\",\"org\":\"100\",\"applicant\":\"2\"}",
                "item:btn_download", "closed:sim_red_confirm_bill_down={\"@type\":\"" + AllEleRedConfirmDownLoadRequestDTO.class.getName() + "\",\"orgId\":200}")
                .getJSONObject("view");
        JSONArray shown = view.getJSONArray("shownForms");
        assertEquals("sim_red_confirm_bill_add", shown.getJSONObject(0).getString("formId"));
        assertEquals(100, shown.getJSONObject(0).getJSONObject("customParams").getIntValue("org"));
        // The add dialog's result opens the bill form in ADDNEW status with invoice 950. The
        // download result runs the task and shows its success message.
        assertEquals("ADDNEW", shown.getJSONObject(1).getString("status"));
        assertEquals("950", shown.getJSONObject(1).getJSONObject("customParams").getString("id"));
        assertEquals("[success: 下载成功，成功3条]", view.getString("notifications"));
    }

    @Test
    void listConfirmAndRevokeAreForTheSideTheOrganisationIsOn() throws Exception {
        // The list's confirm on bill 13 succeeds. Its operation result is read from operations by
        // the item key.
        assertEquals("[13]", ((JSONObject) JSONObject.toJSON(list("select:13", "op:btn_confirm").getJSONObject("operations").get("btn_confirm")))
                .getString("successPkIds"));
        // Bill 7 cannot be confirmed because the organisation's tax number differs from the bill's
        // buyer. Bill 5 cannot be revoked because both sides confirmed it and this enterprise is
        // the seller.
        assertEquals("[组织关联税号与红字确认单的购方信息不一致，不能进行【确认】操作]", list("select:7", "op:btn_confirm").getJSONObject("view").getString("exceptions"));
        assertEquals("[红字确认单【HZ005】状态为【购销双方已确认】,本企业为【销方】,不可【撤销】]", list("select:5", "op:btn_revoke").getJSONObject("view").getString("exceptions"));
    }

    @Test
    void listSubmitWantsOneTaxNumberAndTheSignInGoesOnWithTheItemThatAskedForIt() throws Exception {
        // Bills 1 and 10 have different tax numbers, so the list only shows a tip and nothing is
        // written.
        JSONObject out = list("select:1,10", "item:btn_submit");
        assertEquals("[tip: 请选择同一税号进行操作]", out.getJSONObject("view").getString("notifications"));
        assertEquals("{}", out.getString("records"));

        // After the sign-in dialog closes, the list carries on with the item that opened it:
        // btn_confirm runs, then refresh, and bill 13 reaches 04.
        out = list("select:13", "item:btn_confirm", "closed:bdm_tax_login={}");
        assertEquals("[btn_confirm, refresh]", out.getJSONObject("view").getString("invokedOperations"));
        assertEquals("04", BusinessDataServiceHelper.loadSingle(13, "sim_red_confirm_bill").getString("confirmstatus"));
    }

    @Test
    void listRedChecksTheBillsThenOpensTheIssuePageForOneAndIssuesSeveral() throws Exception {
        // Bill 8 is stopped because a red flush needs either "no confirmation needed" or
        // "confirmed by both sides".
        assertEquals("[只有无需确认或购销双方已确认才能进行红冲]", list("select:8", "op:btn_red").getJSONObject("view").getString("exceptions"));
        // With one bill selected, the red flush opens the issue page with the seller organisation
        // 100.
        JSONObject shown = list("select:5", "op:btn_red").getJSONObject("view").getJSONArray("shownForms").getJSONObject(0);
        assertEquals("sim_red_confirmbill_issue", shown.getString("formId"));
        assertEquals(100, shown.getJSONObject("customParams").getIntValue("sellerOrgPk"));

        // Several bills are issued after the cancelOrRedArInvoice question is answered Yes. The
        // hyperlink on invoiceno then opens the invoice form.
        JSONObject out = list("select:5,14", "op:btn_red", "confirm:cancelOrRedArInvoice=Yes", "hyperlink:invoiceno");
        JSONObject view = out.getJSONObject("view");
        assertEquals("cancelOrRedArInvoice", view.getJSONArray("confirms").getJSONObject(0).getString("callBackId"));
        assertEquals("[success: 提交开票成功]", view.getString("notifications"));
        assertEquals("sim_vatinvoice", view.getJSONArray("shownForms").getJSONObject(0).getString("formId"));
        // The write-off request queued in outbox_ar_writeoff names bill 14, and that bill's
        // issuestatus becomes "0".
        assertTrue(out.getJSONObject("records").getJSONArray("outbox_ar_writeoff").getJSONObject(0).getString("request").contains("[14]"));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(14, "sim_red_confirm_bill").getString("issuestatus"));
    }

    @Test
    void listTrackupOpensTheMatchBillsTheRedConfirmationCameFrom() throws Exception {
        // Trace-up from bill 11 opens the match bill list filtered to id 60. Bill 1 has no
        // upstream bill and only gets a tip.
        assertEquals("id in [60]", list("select:11", "op:trackup").getJSONObject("view").getJSONArray("shownForms").getJSONObject(0)
                .getJSONObject("customParams").getString("filter"));
        assertEquals("[tip: 所选单据没有上游单据。]", list("select:1", "op:trackup").getJSONObject("view").getString("notifications"));
    }
}
