/*
 * This base class serves original-bill Excel imports. It completes an imported row map from a
 * goods record and checks whether goods data is complete. It also reads a per-org switch that
 * turns goods matching on for this import. It can serve a blank template whose title cells are
 * renamed from a JSON field description. The template is written to a temporary file, placed in
 * the temp-file cache, and opened as a URL in the current view.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.InvItemSettingConstant;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.InvItemConfigHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.plugin.AbstractImportPlugin;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 原始单据导入基类插件
 */
public abstract class AbstractOriginalBillImportPlugin extends AbstractImportPlugin {

	private static final Log LOGGER = LogFactory.getLog(AbstractOriginalBillImportPlugin.class);

    /**
     *填充货物信息
     * @param map excel数据
     * @param goodsNameMap 商品及服务名称钩稽用名称
     * @param goodsCodeMap 商品及服务名称钩稽用编码
     * @param completion 是否为补录
     */
    protected void fillInGoodsInfo(Map<String, Object> map, Map<String, DynamicObject> goodsNameMap, Map<String, DynamicObject> goodsCodeMap, boolean completion) {
        // The goods record is looked up by the spbm code first; the goodsname lookup is only a
        // fallback when no code match exists.
        String goodsCode = (String) map.get("spbm");  //excel录入的编码
        DynamicObject goods = goodsCodeMap.get(goodsCode);  //商品及服务名称
        String goodsName = (String) map.get("goodsname");  //excel录入的名称
        if (goods == null) {
            goods = goodsNameMap.get(goodsName);
        }

        if (goods != null) {
            String rowType =  (String) map.get("rowtype");   //明细行类型
            // Specification, unit and policy fields are filled only for row types "2" and "3";
            // other row types get just the base goods fields.
            boolean isNormal= "2".equals(rowType) || "3".equals(rowType);
            // In completion mode, values are filled only when the Excel code equals the record's
            // number. A record found only by name therefore changes nothing, and name, code and
            // tax rate are never filled on this path.
            if (completion) {  //1. 补录
                String code =goods.getString("number");  //商品及服务名称的编码
                if (isNormal && goodsCode != null && goodsCode.equals(code) )  {
                    // Blank specification or unit values are skipped here, unlike the
                    // non-completion path, which passes them on unconditionally.
                    if (StringUtils.isNotBlank(goods.getString("specifications"))){
                        fillInMapValue(map, "specification", goods.getString("specifications"));
                    }
                    if (StringUtils.isNotBlank(goods.getString("unit"))){
                        fillInMapValue(map, "unit", goods.getString("unit"));
                    }
                    fillInMapValue(map, "goodscode", goods.getString("taxcode.mergecode"));
                    fillInMapValue(map, "goodsid", goods.get("id"));
                }
            }else {  //2.非补录
                // Outside completion mode, the Excel name and code are also replaced by the
                // record's own name and number.
                fillInMapValue(map, "goodsname", goods.getString("name"));
                fillInMapValue(map, "spbm", goods.getString("number"));
                fillInMapValue(map, "goodscode", goods.getString("taxcode.mergecode"));
                fillInMapValue(map, "taxrate", goods.getString("taxrate"));
                fillInMapValue(map, "goodsid", goods.get("id"));
                if (isNormal){
                    fillInMapValue(map, "specification", goods.getString("specifications"));
                    fillInMapValue(map, "unit", goods.getString("unit"));
                    fillInMapValue(map, "policylogo", goods.getString("privilegeflag"));
                    fillInMapValue(map, "policycontants", goods.getString("privilegetype"));
                }
            }

        }
    }
    /**
     * True only when checkMapValueNull reports false for all four keys: number, name, taxcode and
     * taxrate.
     */
    protected boolean checkGoodsInfo(Map<String,Object> detail) {
        return !checkMapValueNull(detail, "number")
                && !checkMapValueNull(detail, "name")
                && !checkMapValueNull(detail, "taxcode")
                && !checkMapValueNull(detail, "taxrate");
    }

    /**
     * A missing config or a missing entry gives false: String.valueOf(null) is "null", which
     * Boolean.parseBoolean reads as false. Only a value whose text is "true", in any case, turns
     * the switch on.
     */
    protected boolean getGoodsInfoSwitch(long orgId) {
        Map<String, Object> invItemConfig = InvItemConfigHelper.getInvItemConfig(orgId);
        return null != invItemConfig && Boolean.parseBoolean(String.valueOf(invItemConfig.get(InvItemSettingConstant.BusTypeEnum.ORIGINAL_BILL_IMPORT.getValue())));
    }

    /** 下载模板 */
    protected void downloadTemplate(String templateDir, String templateName,String templateJsonName) {
		// The stream is declared outside the try so the outer finally can close it on every exit
		// path.
		InputStream inStream = null;
        try {
            inStream = this.getClass().getClassLoader().getResourceAsStream(templateDir + '/' + templateName);
            // A template missing from the classpath makes the method return without any message or
            // download.
            if (inStream != null) {
                Workbook workbook = WorkbookFactory.create(inStream);
                Sheet sheet = workbook.getSheetAt(0);
                // Titles are read from the second row (index 1) of the first sheet.
                Row titleRow = sheet.getRow(1);

                List<FileField> fileFieldList = ExcelHelper.readTemplate(templateDir, templateJsonName);
                ExcelHelper.replaceFieldName(fileFieldList, "sim_original_bill");
                // Collectors.toMap throws on duplicate field orders; that error is caught below
                // and shown as a download failure.
                Map<String, FileField> fieldMap = fileFieldList.stream().collect(Collectors.toMap(FileField::getFieldOrder, v -> v));

                for (int i = 0; i <= titleRow.getLastCellNum(); i++ ) {
                    // The one-based column number i+1 is converted to the same key form that
                    // FileField uses for its field order.
                    String colIndex = ExcelHelper.excelColIndexToStr(i+1);
                    FileField fileField =  fieldMap.get(colIndex);
                    if (fileField != null && fileField.getNeedReplaceName()) {
                        Cell cell = titleRow.getCell(i);
                        cell.setCellValue(fileField.getFieldName());
                    }
                }

                // The workbook is written to a temp file of its own and read back so the cache
                // receives a finished file stream.
                File file = File.createTempFile("temp", ".xlsx");
                try (FileOutputStream outputStream = new FileOutputStream(file)){
                    workbook.write(outputStream);
                }finally {
                    try {
                        // The workbook is closed even when writing fails, and a close error is
                        // only logged so it cannot hide the write outcome.
                        workbook.close();
                    } catch (IOException ioe) {
                        LOGGER.error("导出失败");
                    }
                }
                try (InputStream in = new FileInputStream(file)){
                    String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(templateName, in, 5000);
                    this.getView().openUrl(urls);
                } finally {
                    // The temp file is removed whether or not caching succeeded; if deletion
                    // fails, it is only logged.
                    boolean deleted = file.delete();
                    if (!deleted) {
                        LOGGER.error("删除文件失败");
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing title row or cell, is logged with its stack trace
            // and rethrown as a KDBizException carrying the original message.
            LOGGER.error("downloadTemplateFail:" + e.getMessage(), e);
            throw new KDBizException(String.format(ResManager.loadKDString("下载失败：%s", "AbstractOriginalBillImportPlugin_4",
                    "imc-sim-formplugin"), e.getMessage()));
        } finally {
            safeClose(inStream);
        }
    }

    /**
     * Close errors are logged and swallowed so they cannot replace an exception already thrown
     * from the try block.
     */
    private void safeClose(InputStream inStream) {
        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException e) {
                LOGGER.error("关闭文件流失败");
            }
        }
    }
}
