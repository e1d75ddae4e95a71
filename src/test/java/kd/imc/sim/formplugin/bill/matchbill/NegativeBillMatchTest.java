/*
 * Drives negative-bill matching and red-flush end to end on the negative-bill example data through
 * Host in three modes: single operations ("op"), scripted form sessions ("form", with select, set,
 * click, closed and confirm events) and runs of NegativeBillMatchTask ("task"). The assertions
 * read both the returned JSON (records, view, model, customdata) and the entities saved in Store.
 * Tests that edit the data write a copy into a temporary directory, so the shared example file is
 * never changed.
 */
package kd.imc.sim.formplugin.bill.matchbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.dlock.DLock;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.sim.schedule.bill.NegativeBillMatchTask;

class NegativeBillMatchTest {
    private static final String DATA = "examples/negative-bill.json";

    @Test
    void cancelMatchFreesTheWholeGroupButNotAPushedOne() throws Exception {
        // Bills 3 and 5 are cancelled together. Bill 5 is refused because it has been pushed down,
        // while bill 3's group is freed.
        JSONObject out = Host.run("op", "sim_original_bill_negativ", "cancel_match", DATA, "3,5");

        JSONObject result = (JSONObject) JSONObject.toJSON(out.get("result"));
        assertEquals("[\"5: 单据编号NB005取消匹配失败，该单据已下推\"]", result.getJSONArray("errors").toJSONString());
        // Bill 4 was not selected, yet its confirm state returns to "0", which shows that
        // cancelling bill 3 frees its whole match group.
        assertEquals("0", BusinessDataServiceHelper.loadSingle(4, "sim_original_bill").getString("confirmstate"));
        assertEquals(-113, BusinessDataServiceHelper.loadSingle(3, "sim_original_bill")
                .getDynamicObjectCollection("sim_original_bill_item").get(0).getInt("remainvalidamount"));
        // The deleted list holds match bill 30 and its two relation rows, while match bill 50,
        // which belongs to the pushed bill 5, is still in Store.
        assertEquals("[\"sim_match_bill#30\",\"sim_matchbill_relation#301\",\"sim_matchbill_relation#302\"]",
                out.getJSONObject("records").getJSONArray("deleted").toJSONString());
        assertTrue(Store.records("sim_match_bill").stream().anyMatch(bill -> bill.getLong("id") == 50));
    }

    @Test
    void savingAMatchBillCopiesItsStatusToEveryBillItCameFrom() throws Exception {
        // Saving match bill 30 copies its status onto each source bill. Bills 3 and 4 both end
        // with "-1", while bill 5, which belongs to another match bill, keeps "1".
        Host.run("op", "sim_match_bill", "save", DATA, "30");

        assertEquals("-1", BusinessDataServiceHelper.loadSingle(3, "sim_original_bill").getString("matchstatus"));
        assertEquals("-1", BusinessDataServiceHelper.loadSingle(4, "sim_original_bill").getString("matchstatus"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(5, "sim_original_bill").getString("matchstatus"));
        // a new match bill has no source bills to update
        assertTrue(Host.run("form", "sim_match_bill", DATA, "op:save").getJSONObject("operations")
                .getJSONObject("save").getBooleanValue("success"));
    }

    @Test
    void redMakesARedInvoiceForTaxControlAndARedConfirmBillForFullyElectronicBills() throws Exception {
        // Bills 6 and 7 are red-flushed together. The records show one red invoice and one red
        // confirm bill, one for each kind of bill, plus two match-invoice relations.
        JSONObject out = Host.run("op", "sim_original_bill_negativ", "red", DATA, "6,7");

        JSONObject records = out.getJSONObject("records");
        JSONObject redInvoice = records.getJSONArray("sim_vatinvoice").getJSONObject(0);
        assertEquals("1", redInvoice.getString("issuetype"));
        assertEquals(-339, redInvoice.getIntValue("totalamount"));
        JSONObject redConfirm = records.getJSONArray("sim_red_confirm_bill").getJSONObject(0);
        assertEquals("02", redConfirm.getString("redreason"));
        assertEquals(700, redConfirm.getJSONArray("items").getJSONObject(0).getIntValue("taxratecodeid"));
        assertEquals(2, records.getJSONArray("sim_match_inv_relation").size());
        // The subentry line of match bill 70 is marked pushed ("1") once its red document exists.
        assertEquals("1", BusinessDataServiceHelper.loadSingle(70, "sim_match_bill").getDynamicObjectCollection("sim_original_bill_item")
                .get(0).getDynamicObjectCollection("subentryentity").get(0).getString("pushstatus"));
    }

    @Test
    void autoIssueSubmitsTheRedInvoiceAndASecondRedFindsNothingLeft() throws Exception {
        // Store is cleared and reloaded so that this test, which calls the service helpers
        // directly rather than through Host, starts from the example data alone.
        Store.clear();
        Store.load(Files.readString(Path.of(DATA)));
        OperateOption option = OperateOption.create();
        // With the autoIssue option set to "1", the red operation also submits the new invoice to
        // the issue queue.
        option.setVariableValue("autoIssue", "1");
        DynamicObject[] bill = {BusinessDataServiceHelper.loadSingle(6, "sim_original_bill")};

        assertTrue(OperationServiceHelper.executeOperate("red", "sim_original_bill_negativ", bill, option).isSuccess());
        DynamicObject message = Store.records("mq_message").get(0);
        // Index 2 is the newly created red invoice. The queued message body is a one-element list
        // holding that invoice's order number, and its issue status is "4".
        DynamicObject redInvoice = Store.records("sim_vatinvoice").get(2);
        assertEquals("imc.sim.sim_queue", message.getString("queue"));
        assertEquals("[" + redInvoice.getString("orderno") + "]", message.getString("message"));
        assertEquals("4", redInvoice.getString("issuestatus"));

        // A second red flush on the same bill, without autoIssue, reports that nothing is left.
        // The invoice count stays at 3, which shows that no further invoice was made.
        OperationResult again = OperationServiceHelper.executeOperate("red", "sim_original_bill_negativ", bill, OperateOption.create());
        assertEquals("[没有可红冲的数据。]", again.getErrors().toString());
        assertEquals(3, Store.records("sim_vatinvoice").size());
    }

    @Test
    void matchDialogSumsTheBillsAndReturnsItsChoicesButNotWithoutARule() throws Exception {
        // The dialog is opened for bills 1 and 2, and the red reason is set before OK is clicked.
        JSONObject view = Host.run("form", "sim_match_bill_process", DATA, "param:pks=[1,2]", "set:redreason=2", "click:btnok")
                .getJSONObject("view");

        // The tip label sums both bills, giving a total of -1100.00 and a tax of -143.00. The
        // returned data repeats the pks, the default rule 500 and the chosen reason.
        assertEquals("本次待处理单据2条，价税合计-1100.00元，税额-143.00元。是否继续匹配？", view.getString("label tiplabel"));
        JSONObject returned = view.getJSONObject("returnedData");
        assertEquals("[1,2]", returned.getString("pks"));
        assertEquals(500, returned.getIntValue("matchrule"));
        assertEquals("2", returned.getString("redreason"));

        // With the match rule cleared, OK shows an error and the dialog stays open, so closed is
        // absent.
        view = Host.run("form", "sim_match_bill_process", DATA, "param:pks=[1]", "set:matchrule=null", "click:btnok").getJSONObject("view");
        assertEquals("[error: 匹配配置不能为空]", view.getString("notifications"));
        assertEquals(null, view.get("closed"));
    }

    @Test
    void blueItemDialogListsOnlyRedeemableLinesOfTheRateAndReturnsThePick() throws Exception {
        // The dialog for blue invoice 900 at tax rate 0.13 lists a single line. OK returns that
        // line's ids and its remaining redeemable amount of 1000.
        JSONObject out = Host.run("form", "sim_choose_invoice_item", DATA, "param:blueInvoiceFid=900", "param:taxRate=0.13", "click:btnok");

        assertEquals(1, out.getJSONObject("model").getJSONArray("entryentity").size());
        JSONObject picked = out.getJSONObject("view").getJSONObject("returnedData");
        assertEquals(901, picked.getIntValue("oriitemid"));
        assertEquals(900, picked.getIntValue("oriinvoiceid"));
        assertEquals(1000, picked.getIntValue("itemremainredamount"));
    }

    @Test
    void listShowsMatchableBillsAndMatchGoesThroughTheDialogIntoTheTask() throws Exception {
        // Selecting bills 1 and 8 stops with a tip because they belong to different accounting
        // organisations. The rows list shows which bills the list displays and in what order.
        JSONObject out = Host.run("form", "sim_original_bill_negativ", DATA, "select:1,8", "op:match");
        assertEquals("[1, 2, 6, 7, 8, 3, 4, 5]", out.getString("rows"));
        assertEquals("[tip: 当前操作数据来源于多个不同核算组织，请选择同一核算组织的数据操作]", out.getJSONObject("view").getString("notifications"));

        // The closed event supplies what the dialog would return. The shown dialog received pks
        // [1,2], and the task's summary comes back as a success notification followed by a list
        // refresh.
        out = Host.run("form", "sim_original_bill_negativ", DATA, "select:1,2", "op:match",
                "closed:sim_match_bill_process={\"pks\":[1,2],\"redreason\":\"2\",\"matchrule\":500,\"orgid\":100}");
        JSONObject view = out.getJSONObject("view");
        assertEquals("[1,2]", view.getJSONArray("shownForms").getJSONObject(0).getJSONObject("customParams").getString("pks"));
        assertEquals("[success: 共匹配2条，匹配成功1条，匹配失败1条]", view.getString("notifications"));
        assertEquals("[refresh]", view.getString("invokedOperations"));
        assertEquals(2, out.getJSONObject("records").getJSONArray("sim_match_bill").size());
    }

    @Test
    void listRedAsksFirstForNormalInvoicesThenSubmitsAndIssuesOrReportsTheFailure() throws Exception {
        // Bill 6 is red-flushed twice, answering Yes to the first confirm and No to the second.
        // There are two confirms in all: the first run succeeds and queues a message, and the
        // second finds nothing left.
        JSONObject out = Host.run("form", "sim_original_bill_negativ", DATA, "select:6", "op:red", "confirm:red=Yes", "op:red", "confirm:red=No");

        JSONObject view = out.getJSONObject("view");
        assertEquals(2, view.getJSONArray("confirms").size());
        assertEquals("[success: 提交红冲成功。, error: 没有可红冲的数据。]", view.getString("notifications"));
        assertEquals("imc.sim.sim_queue", out.getJSONObject("records").getJSONArray("mq_message").getJSONObject(0).getString("queue"));
    }

    @Test
    void trackdownAndTheBillNoLinkOpenTheMatchBill() throws Exception {
        // For bill 3, trackdown shows the match-bill list filtered to id 30, and the bill number
        // link opens match bill 30 itself.
        JSONObject view = Host.run("form", "sim_original_bill_negativ", DATA, "select:3", "op:trackdown", "hyperlink:billno").getJSONObject("view");
        assertEquals("id in [30]", view.getJSONArray("shownForms").getJSONObject(0).getJSONObject("customParams").getString("filter"));
        assertEquals(30, view.getJSONArray("shownForms").getJSONObject(1).getIntValue("pkId"));

        // Bill 1 has no match bill, so both actions give only a tip and open no form.
        view = Host.run("form", "sim_original_bill_negativ", DATA, "select:1", "op:trackdown", "hyperlink:billno").getJSONObject("view");
        assertEquals("[tip: 所选单据没有下游单据。]", view.getString("notifications"));
        assertEquals(null, view.get("shownForms"));
    }

    /**
     * A prefix of a closed event for the blue-line dialog that stops right after
     * itemremainredamount. Each caller appends the remaining amount and the closing brace, for
     * example PICK + "1000}".
     */
    private static final String PICK = "closed:sim_choose_invoice_item={\"oriitemid\":901,\"oriinvoiceid\":900,\"oriitemseq\":1,"
            + "\"invoicecode\":\"031001900111\",\"invoiceno\":\"10000001\",\"amount\":1000,\"tax\":130,\"taxrate\":\"0.13\","
            + "\"unitprice\":100,\"num\":10,\"itemremainredamount\":";

    @Test
    void detailFormRepicksABlueLineForADeletedLineAndSavesTheStatus() throws Exception {
        // Deletes the first subentry line of match bill 60, adds a new one and re-picks blue
        // invoice 900's line for it, then saves.
        JSONObject out = Host.run("form", "sim_match_bill", DATA, "pk=60", "select:subentryentity=0", "op:deletesubentry", "op:newsubentry",
                "select:subentryentity=1", "click:oriinvoiceno", "closed:oriinvoiceno=[900]", PICK + "1000}", "op:save");

        JSONArray shown = out.getJSONObject("view").getJSONArray("shownForms");
        // The invoice picker is filtered to the line's tax rate of 0.13, and the same rate is
        // passed on to the line dialog.
        assertTrue(shown.getJSONObject(0).getJSONObject("customParams").getString("filter").contains("items.taxrate = 0.13"));
        assertEquals("0.13", shown.getJSONObject(1).getJSONObject("customParams").get("taxRate"));
        JSONObject item = out.getJSONObject("model").getJSONArray("sim_original_bill_item").getJSONObject(0);
        JSONObject line = item.getJSONArray("subentryentity").getJSONObject(1);
        // The filled-in line is consistent with 3 units at unit price 100 and rate 0.13: 3 × 100 =
        // 300, and 300 × 0.13 = 39.00.
        assertEquals(300, line.getIntValue("oriitemamount"));
        assertEquals("39.00", line.getString("oriitemtax"));
        assertEquals(3, line.getIntValue("oriitemnum"));
        assertEquals("1", item.getString("itemmatchstatus"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(60, "sim_match_bill").getString("matchstatus"));

        // The same pick with only 50 left to redeem leaves both the item and the bill at "-1",
        // compared with "1" when 1000 remained.
        JSONObject model = Host.run("form", "sim_match_bill", DATA, "pk=60", "select:subentryentity=0", "click:oriinvoiceno", "closed:oriinvoiceno=[900]",
                PICK + "50}", "op:save").getJSONObject("model");
        assertEquals("-1/-1", model.getJSONArray("sim_original_bill_item").getJSONObject(0).getString("itemmatchstatus") + "/" + model.getString("matchstatus"));
    }

    @Test
    void detailFormGuardsMatchedPushedAndInvalidLines() throws Exception {
        // Match bill 60's item is already matched, so adding a line is refused.
        assertEquals("[tip: 匹配成功的明细不能增行。]", Host.run("form", "sim_match_bill", DATA, "pk=60", "op:newsubentry")
                .getJSONObject("view").getString("notifications"));
        assertEquals("[tip: 已下推的不允许编辑 。, tip: 已下推的不允许删行 。]", Host.run("form", "sim_match_bill", DATA, "pk=60",
                "select:subentryentity=1", "click:oriinvoiceno", "op:deletesubentry").getJSONObject("view").getString("notifications"));
        // Setting a positive header amount makes the first item's amount positive, so opening the
        // picker is refused, with the message naming row 1.
        assertEquals("[tip: 第1行负数单据明细金额不能大于0]", Host.run("form", "sim_match_bill", DATA, "pk=60", "set:amount=100",
                "select:subentryentity=0", "click:oriinvoiceno").getJSONObject("view").getString("notifications"));

        // A pick whose remaining amount is 0 is rejected, and the line keeps its earlier invoice
        // number, 10000001.
        JSONObject out = Host.run("form", "sim_match_bill", DATA, "pk=60", "select:subentryentity=0", "set:oriinvoiceno=", PICK + "0}");
        assertEquals("[error: 当前发票已全部匹配完，无法选择]", out.getJSONObject("view").getString("notifications"));
        assertEquals("10000001", out.getJSONObject("model").getJSONArray("sim_original_bill_item").getJSONObject(0)
                .getJSONArray("subentryentity").getJSONObject(0).getString("oriinvoiceno"));
    }

    @Test
    void detailFormFillsSellerAndBuyerAddressesFromTheirLookups() throws Exception {
        // The seller lookup returns record 800. The buyer lookup is opened after the buyer phone
        // is set, and it returns an address and an email.
        JSONObject out = Host.run("form", "sim_match_bill", DATA, "pk=60", "click:saleraddr", "closed:close_call_back_seller_bank_addr=[800]",
                "click:buyeraddr", "set:buyerphone=139", "closed:close_call_back_buyer_bank_addr={\"buyeraddr\":\"北京\",\"buyeremail\":\"a@b.c\"}");

        JSONArray shown = out.getJSONObject("view").getJSONArray("shownForms");
        // The seller lookup is filtered by the seller's tax number, and the buyer lookup receives
        // the buyer's name.
        assertEquals("taxno = 91310000MA1K000001", shown.getJSONObject(0).getJSONObject("customParams").getString("filter"));
        assertEquals("甲公司", shown.getJSONObject(1).getJSONObject("customParams").getString("name"));
        JSONObject model = out.getJSONObject("model");
        assertEquals("工商银行上海分行 1001", model.getString("salerbank"));
        assertEquals("北京", model.getString("buyeraddr"));
        // Only the buyer address is taken from the callback, so buyeremail stays null even though
        // the callback carries one.
        assertEquals(null, model.get("buyeremail"));
    }

    @Test
    void matchingNeedsTheUnitPriceWithinTheRulesDeviationUnlessPricesAreIgnored(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("price.json");
        // Raising the unit price of the line with quantity -2 from 100 to 120 makes the rule
        // reject bill 1.
        Files.writeString(data, Files.readString(Path.of(DATA)).replace("\"num\": -2, \"unitprice\": 100", "\"num\": -2, \"unitprice\": 120"));
        assertEquals("共匹配1条，匹配成功0条，匹配失败1条", Host.run("task", NegativeBillMatchTask.class.getName(), data.toString(), request("1", false))
                .getJSONObject("customdata").getString("errMsg"));

        // This reads the already edited copy, so the raised price stays in place and only
        // ignoreprice changes. The same bill then matches.
        Files.writeString(data, Files.readString(data).replace("\"ignoreprice\": false", "\"ignoreprice\": true"));
        assertEquals("共匹配1条，匹配成功1条，匹配失败0条", Host.run("task", NegativeBillMatchTask.class.getName(), data.toString(), request("1", false))
                .getJSONObject("customdata").getString("errMsg"));
    }

    private static String request(String pks, boolean merge) {
        // Builds the task's request argument. Both merge flags follow merge, while the reason "1",
        // rule 500 and organisation 100 are fixed. For example, request("1", false) gives pks [1]
        // with both flags false.
        return "request={\"pks\":[" + pks + "],\"ismergebill\":" + merge + ",\"ismergebilldetail\":" + merge
                + ",\"redreason\":\"1\",\"matchrule\":500,\"orgid\":100}";
    }

    @Test
    void matchTaskSplitsTheBlueInvoiceOverBillsInTurn() throws Exception {
        // Without merging, bills 1 and 2 are matched one after the other. Bill 1 succeeds and bill
        // 2 fails, yet its match bill still records a match amount of -800.
        JSONObject out = Host.run("task", NegativeBillMatchTask.class.getName(), DATA, request("1,2", false));

        assertEquals("共匹配2条，匹配成功1条，匹配失败1条", out.getJSONObject("customdata").getString("errMsg"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(1, "sim_original_bill").getString("matchstatus"));
        assertEquals("-1", BusinessDataServiceHelper.loadSingle(2, "sim_original_bill").getString("matchstatus"));
        DynamicObject second = Store.records("sim_match_bill").stream().filter(bill -> "NB002".equals(bill.getString("billno"))).findFirst().get();
        assertEquals(-800, second.getInt("matchamount"));
    }

    @Test
    void aBillWhoseMatchingFailsStaysOpenWhileTheOtherIsMatched(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("negative-bill.json");
        // Removes the taxrate key from the line with id 21 and leaves the rest of that line as it
        // was.
        Files.writeString(data, Files.readString(Path.of(DATA)).replace("\"id\": 21, \"goodsname\": \"笔记本\", \"spbm\": \"1090511030000000000\", \"taxrate\": 0.13,",
                "\"id\": 21, \"goodsname\": \"笔记本\", \"spbm\": \"1090511030000000000\","));
        Host.run("task", NegativeBillMatchTask.class.getName(), data.toString(), request("1,2", false));

        // Bill 1 still reaches confirm state "2", while bill 2 stays at "0" with a remaining
        // amount of -900, so one bill's failure does not undo the other's match.
        assertEquals("2", BusinessDataServiceHelper.loadSingle(1, "sim_original_bill").getString("confirmstate"));
        DynamicObject failed = BusinessDataServiceHelper.loadSingle(2, "sim_original_bill");
        assertEquals("0/-900", failed.getString("confirmstate") + "/" + failed.getDynamicObjectCollection("sim_original_bill_item").get(0).getInt("remainvalidamount"));
    }

    @Test
    void mergedBillsShareOneMatchBillAndABusyOrganisationIsRefused() throws Exception {
        // With merging on, the task reports a single match that fails. Both relations of NB001
        // point to the same match bill, which holds one item.
        JSONObject out = Host.run("task", NegativeBillMatchTask.class.getName(), DATA, request("1,2", true));

        assertEquals("共匹配1条，匹配成功0条，匹配失败1条", out.getJSONObject("customdata").getString("errMsg"));
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_matchbill_relation", null, new QFilter("tbillno", "=", "NB001").toArray());
        assertEquals(2, relations.length);
        assertEquals(relations[0].getLong("tbillid"), relations[1].getLong("tbillid"));
        assertEquals(1, BusinessDataServiceHelper.loadSingle(relations[0].get("tbillid"), "sim_match_bill")
                .getDynamicObjectCollection("sim_original_bill_item").size());

        Thread holder = new Thread(() -> {
            // The lock key is the organisation id followed by the task class name, which for
            // organisation 100 is the key the next task run uses.
            try (DLock lock = DLock.create("100" + NegativeBillMatchTask.class.getName())) {
                lock.tryLock(0);
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        holder.start();
        // The 200 ms pause lets the holder take the lock before the task starts. The task is
        // refused while the lock is held, and the interrupt then ends the holder's 3000 ms sleep
        // early.
        Thread.sleep(200);
        JSONObject busy = Host.run("task", NegativeBillMatchTask.class.getName(), DATA, request("1", false));
        holder.interrupt();
        assertEquals("组织100正在匹配蓝票，请匹配完成后再进行操作", busy.getJSONObject("customdata").getString("errMsg"));
    }
}
