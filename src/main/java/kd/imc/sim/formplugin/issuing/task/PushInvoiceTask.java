/*
 * Runs a batch push of invoice files as a realtime background job. dispatchTask serializes a list
 * of push tasks into the job parameters, and execute parses them back and runs them in list order
 * against one shared map of invoices loaded by primary key. Type "1" writes file URLs onto
 * invoices, "2" downloads files into a per-order temp directory, "3" zips, uploads and emails each
 * order's files, and "4" emails one invoice directly. Missing-URL and download failures are
 * collected in a PushProcessDTO, and any collected failure suppresses types "3" and "4". At the
 * end, changed invoices are saved, temp files are removed and a success flag with a message is
 * returned.
 */
package kd.imc.sim.formplugin.issuing.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.FileType;
import kd.imc.bdm.common.dto.InvoicePushTaskDTO;
import kd.imc.bdm.common.dto.PushProcessDTO;
import kd.imc.bdm.common.enums.PushStatusEnum;
import kd.imc.bdm.common.helper.DeviceHelper;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.service.AwsFpyService;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.SendMsgEmailService;
import kd.imc.bdm.common.util.ZipUtils;
import kd.imc.sim.formplugin.issuing.InvoiceQueryListPlugin;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Runs as the job task class; execute is the entry point, and every other private method is
 * reached through excutePushTask.
 */
public class PushInvoiceTask extends AbstractTask {

    private static Log LOGGER = LogFactory.getLog(PushInvoiceTask.class);

    //ofd模式
    private static String OFD = "ofd";

    //pdf模式
    private static String PDF = "pdf";

    /**
     * The three mode strings double as subdirectory names under each order directory and as the
     * tokens understood by getFileType and getFieldKey.
     */
    private static String XML = "xml";


    /**
     * 推送发票文件临时根目录
     */
    private static String BASE_TEMP_DIRECTORY = "imcsimpushinvoice";

    /**
     * 压缩包上传接口地址
     */
    private static String UPLOAD_ZIP_URL = "/doc/api/file/upload";

    /**
     * 发票批量推送任务调度
     * 1.URL获取：查询这批发票的文件下载地址并回写到发票
     * 2.下载文件：根据下载地址，将文件写入到临时目录
     * 3.压缩文件并邮箱推送：将临时目录压缩成zip文件，上传到文件服务并调邮箱服务推送，最后删除临时目录及文件
     * 4.非批量推送：直接调邮箱服务推送
     *
     * @param queryListPlugin 发票查询列表插件
     * @param totalTask       推送任务列表
     */
    public static void dispatchTask(InvoiceQueryListPlugin queryListPlugin, List<InvoicePushTaskDTO> totalTask) {
        // Each dispatch builds a new JobInfo with a random UUID id, so repeated pushes from the
        // list become separate jobs.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(queryListPlugin.getView().getFormShowParameter().getAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("发票文件推送", "PushInvoiceTask_0", "imc-sim-formplugin"));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(PushInvoiceTask.class.getName());
        Map<String, Object> params = new HashMap<>();
        // The whole task list travels as one JSON string under the key "request"; execute reads
        // the same key and parses it back into InvoicePushTaskDTO objects, so both sides must keep
        // this key.
        params.put("request", JSONObject.toJSONString(totalTask));
        jobInfo.setParams(params);

        JobFormInfo formInfo = new JobFormInfo(jobInfo);
        // The callback id "dispatchTask" lets the list plugin recognise this job when it closes
        // and read the success/errMsg map sent by feedbackCustomdata.
        formInfo.setCloseCallBack(new CloseCallBack(queryListPlugin, "dispatchTask"));
        formInfo.setCanBackground(true);
        // The job form gives up waiting after 600 seconds.
        formInfo.setTimeout(600); // 超时时间，单位：秒
        JobForm.dispatch(formInfo, queryListPlugin.getView());
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Holds "success" and "errMsg", which are returned to the caller through
        // feedbackCustomdata at the end of execute.
        Map<String, Object> result = new HashMap<>();
        // Keyed by invoice primary key, so an invoice touched by several URL-query tasks is saved
        // once.
        Map<Object, DynamicObject> needUpdateInvoicesMap = new HashMap<>();
        Map<Object, DynamicObject> invoicePkMap = new HashMap<>();
        // Stays null if parsing fails, which is why deleteFileAndDirectory checks for null.
        List<InvoicePushTaskDTO> task = null;
        // 错误处理
        PushProcessDTO pushProcess = new PushProcessDTO();

        try {
            feedbackProgress(0, ResManager.loadKDString("开始进行发票推送", "PushInvoiceTask_1", "imc-sim-formplugin"), null);
            LOGGER.info("PushInvoiceTaskStart");
            //反序列化推送任务列表
            task = JSONObject.parseArray((String) map.get("request"), InvoicePushTaskDTO.class);
            // Progress is integer percent after each task; with 3 tasks it reports 33, 66 and 100.
            // An empty list skips the loop, so there is no division by zero.
            int totalTask = task.size();
            // Loads every referenced invoice once and marks each one failed, so only the steps
            // that succeed can move an invoice to success.
            invoicePkMap = getAllInvoices(task);
            for (int i = 0; i < task.size(); i++) {
                excutePushTask(needUpdateInvoicesMap, task.get(i), invoicePkMap, pushProcess);
                int progress = (i + 1) * 100 / totalTask;
                String desc = ResManager.loadKDString("推送中", "PushInvoiceTask_2", "imc-sim-formplugin");
                feedbackProgress(progress, desc, new HashMap<>());
            }

            //没有异常就成功
            result.put("success", Boolean.TRUE);
            result.put("errMsg", ResManager.loadKDString("推送成功", "PushInvoiceTask_3", "imc-sim-formplugin"));
        } catch (MsgException e) {
            LOGGER.error("dealPushInvoiceTask" + e.getMessage(), e);
            result.put("success", Boolean.FALSE);
            result.put("errMsg", e.getErrorMsg());
        } catch (Exception e) {
            LOGGER.error("dealPushInvoiceTask" + e.getMessage(), e);
            result.put("success", Boolean.FALSE);
            result.put("errMsg", e.getMessage());
        }

        // Collected failures override the success result even when the loop finished, because
        // types "3" and "4" were skipped silently in that case.
        if (pushProcess.getErrorCount() > 0) {
            String errorMsg = getErrorMsg(pushProcess);
            result.put("success", Boolean.FALSE);
            result.put("errMsg", errorMsg);

        }
        // Runs even after an exception, so URLs already found are still saved; these are the same
        // objects held in invoicePkMap, so later status changes made on them are saved too.
        if (needUpdateInvoicesMap.size() > 0) {
            ArrayList<DynamicObject> list = new ArrayList<>(needUpdateInvoicesMap.values());
            ImcSaveServiceHelper.update(list);
        }
        //最后清除临时目录及压缩包
        deleteFileAndDirectory(task);
        feedbackCustomdata(result);
    }

    /**
     * Builds one line for each non-empty failure list, in a fixed order: missing ofd, pdf and xml
     * addresses, then ofd, pdf and xml download failures. The last call passes false, so the
     * message carries no trailing line separator when the xml-download list is the final entry.
     */
    private String getErrorMsg(PushProcessDTO pushProcess) {
        StringBuilder tipBuilder = new StringBuilder();
        appendErrorDescription(tipBuilder, pushProcess.getNoOfdPathPks(), FileType.OFD.getFileExtension(),
                ResManager.loadKDString("未查询到", "PushInvoiceTask_4", "imc-sim-formplugin"), "1", true);
        appendErrorDescription(tipBuilder, pushProcess.getNoPdfPathPks(), FileType.PDF.getFileExtension(),
                ResManager.loadKDString("未查询到", "PushInvoiceTask_4", "imc-sim-formplugin"), "1", true);
        appendErrorDescription(tipBuilder, pushProcess.getNoXmlPathPks(), FileType.XML.getFileExtension(),
                ResManager.loadKDString("未查询到", "PushInvoiceTask_4", "imc-sim-formplugin"), "1", true);
        appendErrorDescription(tipBuilder, pushProcess.getOfdDownloadErrorPks(), FileType.OFD.getFileExtension(),
                ResManager.loadKDString("下载", "PushInvoiceTask_5", "imc-sim-formplugin"), "2", true);
        appendErrorDescription(tipBuilder, pushProcess.getPdfDownloadErrorPks(), FileType.PDF.getFileExtension(),
                ResManager.loadKDString("下载", "PushInvoiceTask_5", "imc-sim-formplugin"), "2", true);
        appendErrorDescription(tipBuilder, pushProcess.getXmlDownloadErrorPks(), FileType.XML.getFileExtension(),
                ResManager.loadKDString("下载", "PushInvoiceTask_5", "imc-sim-formplugin"), "2", false);
        return tipBuilder.toString();
    }

    /**
     * Type "1" uses the "address not found" wording and any other type uses the "file failed"
     * wording. An empty list adds nothing, which also keeps getInvoiceNos from seeing an empty
     * list.
     */
    private void appendErrorDescription(StringBuilder tipBuilder, List<Object> invoiceNos, String fileType,
                                        String baseDescription, String type, boolean appendLineSeparator) {
        if (invoiceNos.size() > 0) {
            if ("1".equalsIgnoreCase(type)) {
                tipBuilder.append(baseDescription).append(fileType).append(ResManager.loadKDString("地址的发票号码：", "PushInvoiceTask_6", "imc-sim-formplugin"))
                        .append(getInvoiceNos(invoiceNos));
            } else {
                tipBuilder.append(baseDescription).append(fileType).append(ResManager.loadKDString("文件失败的发票号码：", "PushInvoiceTask_7", "imc-sim-formplugin"))
                        .append(getInvoiceNos(invoiceNos));
            }
            if (appendLineSeparator) {
                tipBuilder.append(System.lineSeparator());
            }
        }
    }

    /**
     * Joins the numbers with "、" and cuts the last character; for [A, B] this gives "A、B". An
     * empty list would make substring fail, so callers pass only non-empty lists.
     */
    private String getInvoiceNos(List<Object> invoiceNos) {
        StringBuilder invoiceNoBuilder = new StringBuilder();
        for (Object invoiceNo : invoiceNos) {
            invoiceNoBuilder.append(invoiceNo).append("、");
        }
        String str = invoiceNoBuilder.toString();
        return str.substring(0, str.length() - 1);
    }

    /**
     * Only the last task is examined, so cleanup happens only when the list ends with a type "3"
     * task. Its order numbers are comma-separated, and each one is handled in its own try so one
     * failed deletion does not stop the rest.
     */
    private void deleteFileAndDirectory(List<InvoicePushTaskDTO> task) {
        if (null != task) {
            InvoicePushTaskDTO lastTask = task.get(task.size() - 1);
            if (lastTask.getTaskType().equals("3")) {
                String orderNos = lastTask.getOrderNo();
                String[] orderNoArray = orderNos.split(",");
                for (String orderNo : orderNoArray) {
                    try {
                        File file = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo);
                        if (file.exists() && file.isDirectory()) {
                            // The directory is emptied first because File.delete removes only
                            // empty directories.
                            FileUtils.cleanDirectory(file);
                            if (file.exists()) {
                                file.delete();
                            }
                            LOGGER.info(String.format("目录:%s删除成功", orderNo));
                        }

                        // The zip sits beside the order directory, matching the path
                        // zipFileAndSend writes to.
                        File zipFile = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo + ".zip");
                        if (zipFile.exists()) {
                            boolean delete = zipFile.delete();
                            LOGGER.info(String.format("压缩包:%s删除成功,%s", orderNo, delete));
                        }
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
            }
        }


    }

    /**
     * Null primary keys are dropped and duplicates merged by the Set, then all invoices are
     * fetched in one query with every property of sim_vatinvoice. Later lookups use
     * task.getInvoicePk against getPkValue, so both must be equal objects for the lookup to find
     * the invoice.
     */
    private Map<Object, DynamicObject> getAllInvoices(List<InvoicePushTaskDTO> task) {
        Set<Object> invoicePkSet = task.stream().map(invoiceTask -> invoiceTask.getInvoicePk()).filter(invoicePk -> null != invoicePk).collect(Collectors.toSet());
        String fields = PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice");
        DynamicObject[] allInvoices = BusinessDataServiceHelper.load("sim_vatinvoice", fields, new QFilter("id", "in", invoicePkSet.toArray(new Object[0])).toArray());
        HashMap<Object, DynamicObject> invoicePkMap = new HashMap<>();
        for (DynamicObject invoice : allInvoices) {
            // Every loaded invoice starts as failed; the final save in execute persists this for
            // invoices that never reach a success step.
            invoice.set("pushstatus", PushStatusEnum.failed.getCode());
            invoicePkMap.put(invoice.getPkValue(), invoice);
        }
        return invoicePkMap;
    }

    private void excutePushTask(Map<Object, DynamicObject> needUpdateInvoicesMap, InvoicePushTaskDTO task,
                                Map<Object, DynamicObject> invoicePkMap, PushProcessDTO pushProcess) {
        String taskType = task.getTaskType();
        // Task types other than "1" to "4" match no case and are ignored.
        switch (taskType) {
            case "1":
                //查询url
                queryUrl(needUpdateInvoicesMap, task, invoicePkMap, pushProcess);
                break;
            case "2":
                //下载文件到本地
                downloadFile(task, invoicePkMap, pushProcess);
                break;
            case "3":
                //压缩，上传，发邮件
                if (pushProcess.getErrorCount() == 0) {
                    zipFileAndSend(task, needUpdateInvoicesMap, invoicePkMap);
                }
                break;
            case "4":
                // A direct send is also skipped after any recorded failure, and the pending URL
                // updates are saved before the email goes out.
                if (pushProcess.getErrorCount() > 0) {
                    return;
                }
                if (needUpdateInvoicesMap.size() > 0) {
                    ArrayList<DynamicObject> list = new ArrayList<>(needUpdateInvoicesMap.values());
                    ImcSaveServiceHelper.update(list);
                }

                //非批量发邮件原逻辑
                oriSendEmail(task, invoicePkMap);
                break;
        }
    }

    /**
     * 非批量原逻辑发邮件
     *
     * @param task
     * @param invoicePkMap
     */
    private void oriSendEmail(InvoicePushTaskDTO task, Map<Object, DynamicObject> invoicePkMap) {
        // Sends one invoice through the email service and sets it to success only when the
        // response code is SUCCESS. Any other outcome becomes a KDBizException that carries the
        // invoice number and ends the batch in execute.
        String email = task.getEmail();
        Object invoicePk = task.getInvoicePk();
        DynamicObject invoice = invoicePkMap.get(invoicePk);
        MsgResponse response;
        try {
            response = SendMsgEmailService.emailMultiDefaultOrBySelf(invoice, email);
            if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
                invoice.set("pushstatus", PushStatusEnum.success.getCode());
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("发票号码：%s推送失败", "PushInvoiceTask_10", "imc-sim-formplugin"), invoice.getString("invoiceno")));
            }
        } catch (MsgException e) {
            LOGGER.error(e.getErrorMsg(), e);
            throw new KDBizException(String.format(ResManager.loadKDString("发票号码：%1$s,失败原因：%2$s", "PushInvoiceTask_19", "imc-sim-formplugin"),
                    invoice.getString("invoiceno"), e.getErrorMsg()));
        } catch (KDBizException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new KDBizException(String.format(ResManager.loadKDString("发票号码：%1$s推送失败,失败原因：%2$s", "PushInvoiceTask_20", "imc-sim-formplugin"),
                    invoice.getString("invoiceno"), e.getMessage()));
        }
    }

    /**
     * 压缩，上传，发邮件
     *
     * @param task
     * @param needUpdateInvoicesMap
     * @param invoicePkMap
     */
    private void zipFileAndSend(InvoicePushTaskDTO task, Map<Object, DynamicObject> needUpdateInvoicesMap, Map<Object, DynamicObject> invoicePkMap) {
        // The order numbers are comma-separated. For each order, its directory is zipped next to
        // itself, uploaded, and the link is emailed. The order's invoices are then saved as
        // success before the next order starts, so a failure later on leaves earlier orders marked
        // successful.
        String orderNosStr = task.getOrderNo();
        String[] orderNos = orderNosStr.split(",");
        for (String orderNo : orderNos) {
            try {
                ZipUtils.fileToZip(new File(BASE_TEMP_DIRECTORY + File.separator + orderNo), BASE_TEMP_DIRECTORY + File.separator + orderNo + ".zip");
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                throw new KDBizException(ResManager.loadKDString("压缩发票文件失败", "PushInvoiceTask_13", "imc-sim-formplugin"));
            }

            // The zip utility's result is checked on disk, because a missing zip would otherwise
            // reach uploadFile as an unreadable file.
            File zipFile = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo + ".zip");
            if (!zipFile.exists()) {
                throw new KDBizException(ResManager.loadKDString("未找到下载的zip文件", "PushInvoiceTask_14", "imc-sim-formplugin"));
            }

            String uploadZipFileUrl = uploadFile(zipFile);
            String emails = task.getEmail();
            LOGGER.info("email:" + emails);

            // The per-order primary-key lists come from the task itself; each key is resolved
            // against the invoices loaded at the start.
            Map<String, List<Object>> orderMap = task.getOrderNoInovicePkListMap();
            List<Object> invoicePks = orderMap.get(orderNo);
            ArrayList<DynamicObject> invoiceList = new ArrayList<>();
            for (Object invoicePk : invoicePks) {
                DynamicObject invoice = invoicePkMap.get(invoicePk);
                invoiceList.add(invoice);
            }
            sendEmail(uploadZipFileUrl, emails, invoiceList);
            //只有成功了才会改变状态，失败都会回退到失败状态
            markInvoicesSendSuccess(invoiceList);
        }
    }

    /**
     * 发票推送成功，修改文件推送状态
     *
     * @param invoiceList
     */
    private void markInvoicesSendSuccess(ArrayList<DynamicObject> invoiceList) {
        // Saves straight away instead of waiting for execute's final save, so this order's success
        // survives an exception in a later order.
        for (DynamicObject invoice : invoiceList) {
            invoice.set("pushstatus", PushStatusEnum.success.getCode());
        }
        ImcSaveServiceHelper.update(invoiceList);
    }

    /**
     * 邮箱推送发票压缩包
     *
     * @param uploadZipFileUrl   压缩包地址
     * @param emails             邮箱地址
     * @param dynamicObjects 发票列表
     */
    private void sendEmail(String uploadZipFileUrl, String emails, ArrayList<DynamicObject> dynamicObjects) {
        // Addresses are split on ";" and all receive the same upload link; the first failing
        // address stops the remaining ones.
        String[] emailArray = emails.split(";");
        for (String address : emailArray) {
            try {
                SendMsgEmailService.sendEmailZip(address, uploadZipFileUrl, dynamicObjects);
            } catch (KDBizException e) {
                // 已经包装好的异常直接抛出
                throw e;
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Reads the client id and secret from the dim_imc_config_fpy configuration, trying two key
     * names for each. It then gets an access token, uploads the zip stream, and returns
     * data.originalUrl from the response. Any failure, including a response without "data", is
     * rethrown as a KDBizException with the cause message, and the stream is closed in finally.
     */
    private String uploadFile(File zipFile) {
        // 获取字典中的 AWS CLIENT_ID 及 KEY
        Map<String, String> awsConfigMap = ImcConfigUtil.getValue("dim_imc_config_fpy");
        // Only the configuration keys are logged, not their values.
        LOGGER.info("获取aws配置信息" + (null == awsConfigMap ? null : SerializationUtils.toJsonString(awsConfigMap.keySet())));
        String clientId = ImcConfigUtil.getValue(awsConfigMap, new String[]{"clientid", "dim_imc_config_fpy_clientid"});
        String clientSecret = ImcConfigUtil.getValue(awsConfigMap, new String[]{"clientsecret", "dim_imc_config_fpy_clientsecret"});

        BufferedInputStream is = null;

        try {
            AwsFpyService awsFpyService = AwsFpyService.newInstance();
            // 获取accessToken
            String accessToken = awsFpyService.getAccessToken(clientId, clientSecret);
            // The token is sent as a query parameter together with encry_type=GCM on the fixed
            // upload path.
            String url = awsFpyService.getBaseUrl() + UPLOAD_ZIP_URL + "?access_token=" + accessToken + "&encry_type=GCM";
            String proxy = awsFpyService.getProxy();
            is = new BufferedInputStream(new FileInputStream(zipFile));

            // 上传文件，获取文件上传结果
            String dateStr = DateUtils.format(new Date(), "yyyyMMddHHmmss");
            HashMap<String, String> headers = new HashMap<>();
            headers.put("client-platform", "common");
            JSONObject uploadResult = HttpUtil.uploadZipFile(url, proxy, is, "invoice_" + dateStr + ".zip", headers, clientId);
            JSONObject json = uploadResult.getJSONObject("data");
            return json.getString("originalUrl");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new KDBizException(String.format(ResManager.loadKDString("上传发票文件压缩包失败:%s", "PushInvoiceTask_16", "imc-sim-formplugin"), e.getMessage()));
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * 根据下载地址下载文件到本地
     *
     * @param task
     * @param invoicePkMap
     * @param pushProcess
     */
    private void downloadFile(InvoicePushTaskDTO task, Map<Object, DynamicObject> invoicePkMap, PushProcessDTO pushProcess) {
        // Makes sure the order directory exists before any subdirectory is created. Fully
        // electronic invoices get up to three files from the URLs stored by type "1". Other
        // invoices get one file from the download centre by their order number, as ofd or pdf
        // depending on the issuing device.
        String taskOrderNo = task.getOrderNo();
        Object invoicePk = task.getInvoicePk();

        File file = new File(BASE_TEMP_DIRECTORY + File.separator + taskOrderNo);
        if (!file.exists()) {
            file.mkdirs();
        }

        DynamicObject invoice = invoicePkMap.get(invoicePk);

        String invoiceOrderNo = invoice.getString("orderno");
        String invoiceType = invoice.getString("invoicetype");

        //全电发票下载ofd、pdf、xml文件
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            createDirectory(taskOrderNo, OFD, PDF, XML);
            downloadFile(invoice, invoice.getString("fileurl"), FileType.OFD.getFileExtension(), taskOrderNo, pushProcess);
            downloadFile(invoice, invoice.getString("pdffileurl"), FileType.PDF.getFileExtension(), taskOrderNo, pushProcess);
            downloadFile(invoice, invoice.getString("xmlfileurl"), FileType.XML.getFileExtension(), taskOrderNo, pushProcess);
            return;
        }


        String issueSource = invoice.getString("issuesource");
        String uuid = UUID.randomUUID().toString();
        JSONArray orderNoJson = DownLoadCenterHelper.getOrderNoJson(invoiceOrderNo);

        // Used only to label a download failure with the format that was expected.
        String ismcFileType = DeviceHelper.isOfdDevice(issueSource) ? OFD : PDF;

        InputStream is = null;
        try {
            is = DownLoadCenterHelper.getFileFromIsmc(uuid, orderNoJson);
            // A stream reporting fewer than 1000 available bytes is treated as a bad download; the
            // exception thrown here is caught just below, so it is recorded, not propagated.
            int available = is.available();
            if (available < 1000) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票：%s下载的文件大小异常", "PushInvoiceTask_17", "imc-sim-formplugin"), invoice.getString("invoiceno")));
            }

        } catch (Exception e) {
            pushProcess.addDownloadErrorInvoiceNo(ismcFileType, invoice.getString("invoiceno"));
            LOGGER.error(e.getMessage(), e);
            IOUtils.closeQuietly(is);
            return;
        }

        String fileFullName;
        // The same device test as above picks the subdirectory and extension, so the file lands in
        // the folder matching the recorded format.
        if (DeviceHelper.isOfdDevice(issueSource)) {
            createDirectory(taskOrderNo, OFD);
            fileFullName = getFileFullName(invoice, taskOrderNo, FileType.OFD.getFileExtension());
        } else {
            createDirectory(taskOrderNo, PDF);
            fileFullName = getFileFullName(invoice, taskOrderNo, FileType.PDF.getFileExtension());
        }

        // write2File closes the stream; a write failure is thrown and ends the whole batch in
        // execute.
        write2File(is, fileFullName);
    }

    /**
     * 根据下载地址下载文件，写入到指定位置
     */
    private void downloadFile(DynamicObject invoice, String fileUrl, String fileType, String fileOrderNo, PushProcessDTO pushProcess) {

        // A blank URL is skipped without recording anything; missing URLs have already been
        // reported by queryUrl.
        if (StringUtils.isBlank(fileUrl)) {
            return;
        }

        InputStream is = DownLoadCenterHelper.getInputStream(fileUrl);
        int isLength = 0;
        try {
            // If available() throws, the length stays 0, so the size check below treats the file
            // as failed.
            isLength = is.available();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
        // The size check is active only while the downloadSizeCheck setting is blank; any
        // non-blank value turns it off. When it is active, a length under 800 bytes is recorded as
        // a failure and nothing is written.
        if (StringUtils.isBlank(ImcConfigUtil.getValue("downloadSizeCheck", "downloadSizeCheck"))) {
            LOGGER.info(String.format("%s的文件大小：%s", fileType, isLength));
            if (isLength < 800) {
                pushProcess.addDownloadErrorInvoiceNo(fileType, invoice.getString("invoiceno"));
                IOUtils.closeQuietly(is);
                return;
            }
        }
        String fullName = getFileFullName(invoice, fileOrderNo, fileType);

        // XML content is saved under a .zip name by replacing the last three characters; for
        // example ".../xml/123.xml" becomes ".../xml/123.zip".
        if (XML.equals(fileType)) {
            fullName = fullName.substring(0, fullName.length() - 3) + "zip";
        }
        write2File(is, fullName);
    }

    /**
     * Returns BASE/orderNo/type/invoiceNo.type and creates the type directory if needed. The path
     * is relative, so it resolves against the process working directory. Two invoices with the
     * same number in one order would share one file.
     */
    private String getFileFullName(DynamicObject invoice, String fileOrderNo, String fileType) {
        String baseDirectory = BASE_TEMP_DIRECTORY + File.separator + fileOrderNo + File.separator + fileType;
        File file = new File(baseDirectory);
        if (!file.exists()) {
            file.mkdirs();
        }
        String invoiceNo = invoice.getString("invoiceno");
        String invoiceFileName = invoiceNo + "." + fileType;

        return baseDirectory + File.separator + invoiceFileName;
    }

    /**
     * 写入文件
     *
     * @param input            文件输入流
     * @param fileFullName 临时文件路径
     */
    public void write2File(InputStream input, String fileFullName) {
        // Copies the stream in 1024-byte chunks into the file, replacing any earlier content. The
        // caller's stream is closed in finally as well, so it cannot be reused afterwards.
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try {
            File file = new File(fileFullName);
            if (!file.exists()) {
                file.createNewFile();
            }
            in = new BufferedInputStream(input);
            out = new BufferedOutputStream(new FileOutputStream(fileFullName));

            int len = -1;
            byte[] b = new byte[1024];
            while ((len = in.read(b)) != -1) {
                out.write(b, 0, len);
            }

            in.close();
            out.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // Any I/O failure becomes a KDBizException carrying the original message.
            throw new KDBizException(e.getMessage());
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }
    }


    /**
     * Uses mkdir, which creates only the last level, so the order directory must already exist;
     * downloadFile creates it before calling this.
     */
    private void createDirectory(String orderNo, String... types) {
        for (String type : types) {
            File typeDirectory = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo + File.separator + type);
            if (!typeDirectory.exists()) {
                typeDirectory.mkdir();
            }
        }
    }

    /**
     * The task parameter is a comma-separated list of file types, with "file" meaning ofd and
     * unknown tokens skipped. A "not found" error is recorded and clears that URL field, while any
     * other KDBizException is rethrown and ends the batch. The invoice is then flagged and queued
     * for saving, even if some URLs were missing.
     */
    private void queryUrl(Map<Object, DynamicObject> needUpdateInvoicesMap, InvoicePushTaskDTO task,
                          Map<Object, DynamicObject> invoicePkMap, PushProcessDTO pushProcess) {
        Object invoicePk = task.getInvoicePk();
        DynamicObject invoice = invoicePkMap.get(invoicePk);
        String fileTypeStr = task.getTaskParam();
        String[] array = fileTypeStr.split(",");

        for (String s : array) {
            if ("file".equals(s)) {
                s = OFD;
            }
            int fileType = getFileType(s);
            if (0 != fileType) {
                String fieldKey = getFieldKey(s);
                String url = null;
                try {
                    url = InvoiceQueryControl.queryUrl(invoice, fileType);
                } catch (KDBizException e) {
                    // String.valueOf keeps a null exception message from throwing here.
                    if (String.valueOf(e.getMessage()).contains("未查询到")) {
                        pushProcess.addNoUrlInvoiceNo(s, invoice.getString("invoiceno"));
                    } else {
                        throw e;
                    }
                }
                // After a recorded miss, url is still null, so the stored URL field is cleared.
                invoice.set(fieldKey, url);
            }
        }

        // 推送标识需要修改
        invoice.set("ofdstatus", "1");
        needUpdateInvoicesMap.put(invoice.getPkValue(), invoice);
    }

    /**
     * Maps a token to the code passed to InvoiceQueryControl.queryUrl: 3 for xml, 2 for pdf, 1 for
     * ofd. Matching ignores case, and 0 marks an unrecognised token that queryUrl skips.
     */
    private int getFileType(String s) {
        if (XML.equalsIgnoreCase(s)) {
            return 3;
        } else if (PDF.equalsIgnoreCase(s)) {
            return 2;
        } else if (OFD.equalsIgnoreCase(s)) {
            return 1;
        }
        return 0;
    }

    /**
     * Anything other than xml or pdf maps to fileurl; since queryUrl calls this only for
     * recognised tokens, that case is ofd.
     */
    private String getFieldKey(String s) {
        if (XML.equalsIgnoreCase(s)) {
            return "xmlfileurl";
        } else if (PDF.equalsIgnoreCase(s)) {
            return "pdffileurl";
        }
        return "fileurl";
    }

}
