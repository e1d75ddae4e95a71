/*
 * Scheduled job that finishes invoice files not yet synced, holding a distributed lock named after
 * the class so that only one run works at a time. It loads a limited batch of file records issued
 * in the last thirty days whose status for their callback type is not "1", then loads their
 * invoices. RPA-channel records go through rpaFileDownload, which asks the all-electronic service
 * by order number for file links, marks the remote status and, for local callbacks, downloads the
 * file, unwraps a zipped XML, uploads it and writes the stored URL onto the record and the
 * invoice. Records from other channels go to the file helper by file type. All invoices and
 * records are saved together after the loop.
 */
package kd.imc.sim.schedule.vatinvoicefile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.FileType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.EncrypteUtil;
import kd.imc.bdm.common.util.FileUploadUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.lqpt.service.schedule.DownLoadXmlScheduleService;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceRequestDTO;
import kd.imc.sim.common.dto.allele.AllEleUpdateInvoiceStatusRequestDTO;
import kd.imc.sim.common.helper.allele.AllEleInvoiceFileHelper;
import kd.imc.sim.formplugin.issuing.task.SyncTGInvoiceTask;

/**
 * @description: 发票文件同步定时任务
 */
public class SimVatInvoiceFileTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(SimVatInvoiceFileTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // The lock is released when the try-with-resources block closes, whether the run returns
        // early, finishes or fails.
        try (DLock lock = DLock.create(SimVatInvoiceFileTask.class.getName())) {
            // Waits at most one second, in milliseconds; if another run holds the lock, this run
            // does nothing rather than queue behind it.
            if (!lock.tryLock(1_000L)) {
                return;
            }
            // 查询开票时间在近30天且文件未同步成功的发票文件记录
            QFilter dateFilter = new QFilter("issuetime", ">=",
                    DateUtils.addDay(DateUtils.trunc(new Date()), -30));

            // A local-callback record is pending while its local status is not "1", and a
            // remote-callback record while its remote status is not "1"; these two branches are
            // OR-ed and then AND-ed with the thirty-day window.
            QFilter localFileFilter = new QFilter("localfilestatus", "!=", "1")
                    .and("callbacktype", "=", "local");

            QFilter remoteFilter = new QFilter("remotefilestatus", "!=", "1")
                    .and("callbacktype", "=", "remote");
            localFileFilter.or(remoteFilter);
            // Oldest issue time first, capped by the shared query count, so a backlog larger than
            // the cap is worked through over later runs.
            DynamicObject[] invoiceFileArr = BusinessDataServiceHelper.load("sim_vatinvoice_file",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_file"),
                    dateFilter.and(localFileFilter).toArray(),
                    String.format("%s asc", "issuetime"), SyncTGInvoiceTask.getQueryCount());
            // Nothing pending means neither a second query nor a save.
            if (invoiceFileArr.length == 0) {
                return;
            }
            try {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("SimVatInvoiceFileTask size: %d", invoiceFileArr.length));
                }
                // 查询出发票
                DynamicObject[] vatInvoiceArr = BusinessDataServiceHelper.load("sim_vatinvoice",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                        new QFilter("id", "in",
                                Stream.of(invoiceFileArr).map(
                                        invoiceFile -> invoiceFile.getLong("invoiceid")).toArray())
                                .toArray());
                // 找到invoiceid对应的发票
                Map<Object, DynamicObject> vatInvoiceMap = Stream.of(vatInvoiceArr)
                        .collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v, (v1, v2) -> v1));
                // 查询下载地址
                AllEleQueryInvoiceRequestDTO allEleQueryInvoiceRequestDTO = new AllEleQueryInvoiceRequestDTO();
                // One shared request DTO is reused for every record; rpaFileDownload overwrites
                // its serial number and request path on each call.
                for (DynamicObject invoiceFile : invoiceFileArr) {
                    try {
                        // A record whose invoice was not found is only logged and skipped, so its
                        // status stays pending and it is retried on later runs within the window.
                        DynamicObject vatInvoice = vatInvoiceMap.get(invoiceFile.get("invoiceid"));
                        if (vatInvoice == null) {
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info(String.format("发票号码:[%s]查询出发票为空",
                                        invoiceFile.getString("invoiceno")));
                            }
                            continue;
                        }
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info(String.format("发票号码[%s]开始判断文件是否生成",
                                    invoiceFile.getString("invoiceno")));
                        }
                        // RPA开票从订单查最新的链接，然后更新发票文件表即可
                        if ("rpa".equals(
                                invoiceFile.getString("issuechannel"))) {
                            // Only the RPA channel is resolved by querying links; other channels
                            // build the file themselves.
                            rpaFileDownload(allEleQueryInvoiceRequestDTO, vatInvoice, invoiceFile);
                        } else {
                            // 按文件类型生成发票文件
                            switch (invoiceFile.getString("filetype")) {
                                case "ofd":
                                    // Only ofd, pdf and xml are generated here; any other type,
                                    // such as jpg, is left untouched on non-RPA records.
                                    AllEleInvoiceFileHelper.createOfd(vatInvoice, invoiceFile);
                                    break;
                                case "pdf":
                                    AllEleInvoiceFileHelper.createPdf(vatInvoice, invoiceFile);
                                    break;
                                case "xml":
                                    AllEleInvoiceFileHelper.createXml(vatInvoice, invoiceFile);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        // Errors are caught per record, so one failing file does not stop the
                        // rest, and changes made before the failure are still saved below.
                        LOGGER.error(String.format("文件记录定时同步失败,文件为:[%s]", SerializationUtils.toJsonString(invoiceFile)), e);
                    }
                }
                // 保存发票及发票文件记录
                ImcSaveServiceHelper.update(vatInvoiceArr);
                // Invoices are saved before file records, and both saves run even if every record
                // failed inside the loop.
                ImcSaveServiceHelper.update(invoiceFileArr);
            } catch (Exception e) {
                // Load or save failures are logged and not rethrown, so the scheduler sees the run
                // as finished.
                LOGGER.error("SimVatInvoiceFileTask error ", e);
            }

        }
    }

    /**
     * Works only by mutating vatInvoice and invoiceFile; the caller persists them.
     */
    private void rpaFileDownload(AllEleQueryInvoiceRequestDTO allEleQueryInvoiceRequestDTO, DynamicObject vatInvoice,
                                 DynamicObject invoiceFile) {
        allEleQueryInvoiceRequestDTO.setSerialNo(invoiceFile.getString("orderno"));
        allEleQueryInvoiceRequestDTO.setRequest_path(
                AllEleInterfaceTypeEnum.QUERY_INVOICE_BY_ORDERNO.getRequestPath());
        AllEleResponseDTO<AllEleUpdateInvoiceStatusRequestDTO> responseDto;
        // Invoice numbers with this fixed prefix get a built-in successful response whose three
        // links are non-blank placeholders, so they always count as created and no request is
        // sent.
        if (invoiceFile.getString("invoiceno").startsWith("666666")) {
            // rpa 模拟数据
            responseDto = new AllEleResponseDTO<>(ErrorType.SUCCESS.getCode(), ErrorType.SUCCESS.getName());
            AllEleUpdateInvoiceStatusRequestDTO allEleUpdateInvoiceRequestDTO = new AllEleUpdateInvoiceStatusRequestDTO();
            allEleUpdateInvoiceRequestDTO.setOfdUrl("rpa mock");
            allEleUpdateInvoiceRequestDTO.setPdfUrl("rpa mock");
            allEleUpdateInvoiceRequestDTO.setXmlUrl("rpa mock");
            responseDto.setData(allEleUpdateInvoiceRequestDTO);
        } else {
            responseDto = AllEleServiceHelper.doPost(invoiceFile.getString("salertaxno"),
                    allEleQueryInvoiceRequestDTO, AllEleUpdateInvoiceStatusRequestDTO.class);
        }
        // On a failed response the record is left as it is and is tried again on a later run.
        if (!responseDto.getSuccess()) {
            return;
        }
        AllEleUpdateInvoiceStatusRequestDTO alleleInvoiceStatus =
                responseDto.getData();
        String fileType = invoiceFile.getString("filetype");
        boolean isCreate = false;
        // jpg is judged by the PDF link; any other type leaves isCreate false, so the record is
        // not touched.
        switch (fileType) {
            case "ofd":
                isCreate = StringUtils.isNotBlank(alleleInvoiceStatus.getOfdUrl());
                break;
            case "pdf":
                isCreate = StringUtils.isNotBlank(alleleInvoiceStatus.getPdfUrl());
                break;
            case "xml":
                isCreate = StringUtils.isNotBlank(alleleInvoiceStatus.getXmlUrl());
                break;
            case "jpg":
                isCreate = StringUtils.isNotBlank(alleleInvoiceStatus.getPdfUrl());
                break;
            default:
                break;
        }
        if (isCreate) {
            // The remote status is set before the callback check, so remote-callback records are
            // marked done without any download.
            invoiceFile.set("remotefilestatus", "1");
            if ("remote".equals(invoiceFile.getString(
                    "callbacktype"))) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("发票号码[%s]rpa开票，配置为回调远程地址，不下载文件到文件服务器",
                            invoiceFile.getString("invoiceno")));
                }
                return;
            }
            // 拿出远程地址下载文件保存到文件服务器
            String url;
            if (invoiceFile.getString("invoiceno").startsWith("666666")) {
                // Mock records reuse their stored remote URL as the local URL and skip download
                // and upload.
                url = invoiceFile.getString("remotefileurl");
            } else {
                InputStream inputStream = DownLoadCenterHelper.getInputStream(
                        invoiceFile.getString("remotefileurl"));
                // The header check consumes bytes from this stream, so both XML branches close it
                // and open a fresh stream from the same URL instead of reusing it.
                if (FileType.XML.getFileExtension().equals(fileType)) {
                    try (InputStream headStream = inputStream) {
                        if (isZipFile(headStream)) {
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info(String.format("发票号码[%s]xml文件里面是zip啊",
                                        invoiceFile.getString("invoiceno")));
                            }
                            inputStream = getXmlInputStream(invoiceFile);
                        } else {
                            inputStream = DownLoadCenterHelper.getInputStream(
                                    invoiceFile.getString("remotefileurl"));
                        }
                    } catch (IOException e) {
                        // 关流失败不影响
                    }
                }
                // For example, invoice number 12345678 with type pdf is uploaded as 12345678.pdf
                // under the simeinv invoice directory.
                String fileName = invoiceFile.getString("invoiceno") + "." + fileType;
                try {
                    url = FileUploadUtils.upload(
                            FileUploadUtils.getInvoiceDir("simeinv") + fileName,
                            fileName,
                            inputStream);
                } finally {
                    // Closing happens after the upload has used the stream, also when it fails, and
                    // a close failure is ignored so the URL is still recorded.
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (Exception e) {
                        // 关流失败不影响
                    }
                }
            }

            invoiceFile.set("localfileurl", url);
            // The local status is set here for both callback types; only local callbacks also copy
            // the URL onto the invoice.
            invoiceFile.set("localfilestatus", "1");
            // 只有回调方式是local,才更新发票
            if ("local".equals(
                    invoiceFile.getString("callbacktype"))) {
                switch (fileType) {
                    case "ofd":
                        vatInvoice.set("fileurl", url);
                        // OFD is the only type that also sets a status flag on the invoice.
                        vatInvoice.set("ofdstatus", "1");
                        break;
                    case "pdf":
                        vatInvoice.set("pdffileurl", url);
                        break;
                    case "xml":
                        vatInvoice.set("xmlfileurl", url);
                        break;
                    case "jpg":
                        // A jpg file's URL goes into the snapshot field.
                        vatInvoice.set("snapshoturl", url);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Used when the XML link serves a zip archive: it downloads the archive again, decompresses it
     * and returns the bytes of the first entry in the key order of the decompressed map.
     */
    private InputStream getXmlInputStream(DynamicObject invoiceFile) {
        try (InputStream inputStream = DownLoadCenterHelper.getInputStream(invoiceFile.getString("remotefileurl"))) {
            // 从输入流中读取字节数组
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Reads the whole body into memory in chunks of 1024 bytes, because decompress takes a
            // byte array.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            byte[] bytes = os.toByteArray();
            DownLoadXmlScheduleService downLoadXmlScheduleService = new DownLoadXmlScheduleService();
            Map<String, byte[]> decompress = downLoadXmlScheduleService.decompress(bytes);
            // An empty decompression result falls through to the exception below, just as a read
            // or decompress failure does.
            if (!CollectionUtils.isEmpty(decompress)) {
                List<String> keyList = new ArrayList<>(decompress.keySet());
                return new ByteArrayInputStream(decompress.get(keyList.get(0)));
            }
        } catch (Exception e) {
            LOGGER.error("解压缩文件失败" + e.getMessage(), e);
        }
        // Thrown for any failure to produce an entry; execute catches it per record, so the record
        // stays pending.
        throw new KDBizException(ResManager.loadKDString("未获取到发票文件，请稍后再试！", "SimVatInvoiceFileTask_4",
                "imc-sim-formplugin"));
    }

    /**
     * Reads up to the first 28 bytes and checks whether their hex form starts with a fixed
     * four-byte prefix; only those first eight hex characters decide the result.
     */
    private boolean isZipFile(InputStream inputStream) {
        try {
            byte[] fileHeadByte = new byte[28];
            int read = inputStream.read(fileHeadByte, 0, 28);
            // An empty stream is treated as zip, which sends it to decompression, where it then
            // fails with the business exception.
            if (read == -1) {
                return true;
            }
            String fileHead = EncrypteUtil.byte2hex(fileHeadByte);
            if (StringUtils.isBlank(fileHead)) {
                return true;
            }
            return fileHead.toUpperCase(Locale.ENGLISH).startsWith("504B0304");
        } catch (Exception e) {
            LOGGER.error("解压缩文件失败" + e.getMessage(), e);
        }
        // Read errors also count as zip, so unreadable XML ends up in the decompression path
        // rather than being uploaded as it is.
        return true;
    }
}
