/*
 * For each order, loads the sim_vatinvoice with that orderno and fetches its OFD from the tax
 * control cloud through DownLoadCenterHelper. The file is uploaded under the simeinv directory as
 * invoiceno.ofd, and fileurl with ofdstatus 1 is saved. Orders with no invoice are skipped. A
 * KDBizException leaves that invoice unchanged so a later sync can try again.
 */
package kd.imc.sim.common.service;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.FileUploadUtils;

/**
 * 税控云发票同步：按订单号取税控云的版式文件，存到文件服务器并回写发票文件地址
 */
public class InvoiceIsmcSyncToImcService {

    private InvoiceIsmcSyncToImcService() {
    }

    /**
     * @param orders   订单（orderno）
     * @param callback 同步完成后的回调地址，可为空
     */
    public static void executeSyncIsmcInvoice(List<JSONObject> orders, String callback) {
        for (JSONObject order : orders) {
            String orderNo = order.getString("orderno");
            // Only the fields read or written below are loaded.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "invoiceno,fileurl,ofdstatus",
                    new QFilter("orderno", "=", orderNo).toArray());
            if (invoice == null) {
                continue;
            }
            // The download call receives the order number both on its own and as a one-element
            // array.
            JSONArray orderNos = new JSONArray();
            orderNos.add(orderNo);
            try {
                String fileName = invoice.getString("invoiceno") + ".ofd";
                invoice.set("fileurl", FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("simeinv") + fileName, fileName,
                        DownLoadCenterHelper.getFileFromIsmc(orderNo, orderNos)));
                invoice.set("ofdstatus", "1");
                ImcSaveServiceHelper.update(invoice);
            } catch (KDBizException e) {
                // 税控云尚未生成文件，下次同步
            }
        }
    }
}
