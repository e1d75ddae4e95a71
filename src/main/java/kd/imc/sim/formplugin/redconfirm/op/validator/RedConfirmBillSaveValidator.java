/*
 * Validates red confirmation bills on save, submit and other operations before they are stored.
 * Each bill in scope is first checked on its own: the red reason against its goods codes, that an
 * original invoice number is present, and its item arithmetic and header totals. Query filters for
 * the original blue invoices are built across all bills, so each invoice source is loaded in one
 * batch afterwards. Bills with applicant "2" match against sim_vatinvoice; all others match
 * against rim_inv_electric. The loaded invoices are tied back to their bills through maps keyed by
 * original invoice code and number (number alone for rim_inv_electric) and the bill's place in the
 * batch, so every bill on one blue invoice is checked against it.
 */
package kd.imc.sim.formplugin.redconfirm.op.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 保存校验
 */
public class RedConfirmBillSaveValidator extends AbstractValidator {

	/**
	 * Runs in two phases. The loop checks each bill and gathers OR-combined filters and lookup
	 * maps. The loaded invoices are then passed to checkOriAmount, which relies on the maps filled
	 * in the loop.
	 */
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.dataEntities;
		// 增值税发票查询条件
		QFilter vatInvoiceFilter = null;
		// 电子发票查询条件
		QFilter rimEleFilter = null;
		// 蓝票发票号码
		HashMap<String, DynamicObject> blueInvoiceNoMap = new HashMap<>();
		// 原蓝票号码对应的实体
		HashMap<String, ExtendedDataEntity> redConfirmEntityNoMap = new HashMap<>();

		// Red items keyed by their bill's key and original invoice item id, shared across all bills,
		// so checkOriAmount can pair them with blue invoice items.
		Map<String, DynamicObject> redItemMap = new HashMap<>();
		// One-based row number of each red item under the same key, used only in error messages.
		Map<String, Integer> redItemIndexMap = new HashMap<>();

		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject redConfirm = dataEntity.getDataEntity();
			String status = redConfirm.getString("status");
			// Operation keys other than save and submit skip the status filter below, so every
			// bill is checked.
			String operateKey = getOperateKey();
			// 保存只校验暂存和无需审批的单据，提交只校验暂存的单据，其他操作都校验
			if ("save".equals(operateKey)) {
				if (!BillStatusEnum.TEMP_SAVE.getCode().equals(status) && !BillStatusEnum.NO_APPROVAL_REQUIRED.getCode().equals(status)) {
					continue;
				}

			} else if ("submit".equals(operateKey)) {
				if (!BillStatusEnum.TEMP_SAVE.getCode().equals(status)) {
					continue;
				}
			}
			// When the bill's data lacks the redreason field, the whole bill is reloaded by
			// primary key so the fields read below are available.
			if (!DynamicObjectUtil.checkDynamicObjectHasField(redConfirm, "redreason")) {
				redConfirm = BusinessDataServiceHelper.loadSingle(redConfirm.getPkValue(), "sim_red_confirm_bill");
			}
			String redReason = redConfirm.getString("redreason");
			DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
			String applicant = redConfirm.getString("applicant");
			String billNoKey = ("2".equals(applicant) ? redConfirm.getString("originalinvoicecode") + "●◆■" : "")
					+ redConfirm.getString("originalinvoiceno") + "#" + blueInvoiceNoMap.size();
			// 如果全部明细都不是"服务终止"，但是勾选的了
			if (items.stream().allMatch(i -> notServiceCut(i)) && RedConfirmBillRedReasonEnum.SERVICE_CUT.getCode().equals(redReason)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("明细的税收分类编码以1、2开头，冲红原因不允许选择“服务终止”！","RedConfirmBillSaveValidator_0", "imc-sim-formplugin"));
			}
			if (StringUtils.isBlank(redConfirm.getString("originalinvoiceno"))) {
				addErrorMessage(dataEntity,
						String.format(ResManager.loadKDString("单据编号为:%s的红字确认单原发票号码必填！","RedConfirmBillSaveValidator_1", "imc-sim-formplugin"), redConfirm.getString("billno")));
			} else {

				// 申请方为"2"时按开票数据校验
				if ("2".equals(applicant)) {
					// The first bill creates the filter; later bills are OR-ed onto it, so a
					// single query covers every original invoice code and number pair.
					if (null == vatInvoiceFilter) {
						vatInvoiceFilter = new QFilter("invoicecode", "=", redConfirm.getString("originalinvoicecode"))
								.and("invoiceno", "=", redConfirm.getString("originalinvoiceno"));
					} else {
						vatInvoiceFilter = vatInvoiceFilter.or(
								new QFilter("invoicecode", "=", redConfirm.getString("originalinvoicecode")).and(
										"invoiceno", "=", redConfirm.getString("originalinvoiceno")));
					}
					for (int i = 0; i < items.size(); i++) {
						DynamicObject item = items.get(i);
						// A later item with the same original item id overwrites the earlier entry
						// in both maps.
						redItemMap.put(billNoKey + "#" + item.getLong("originalinvoiceitemid"), item);
						redItemIndexMap.put(billNoKey + "#" + item.getLong("originalinvoiceitemid"), i + 1);
					}

				} else {
					// 按收票电子发票校验
					if (null == rimEleFilter) {
						rimEleFilter = new QFilter("invoice_no", "=", redConfirm.getString("originalinvoiceno"));
					} else {
						rimEleFilter = rimEleFilter.or("invoice_no", "=", redConfirm.getString("originalinvoiceno"));
					}
				}
			}
			// 本级校验，校验明细
			checkItemsAmount(dataEntity, redConfirm, items);
			// Filled even when the original invoice number is blank; the key ends with the bill's
			// place in the batch, so bills on one blue invoice do not replace each other.
			blueInvoiceNoMap.put(billNoKey, redConfirm);

			redConfirmEntityNoMap.put(billNoKey, dataEntity);

		}

		if (null != vatInvoiceFilter) {
			String fields = String.join(",","invoicecode","invoiceno","totaltax","totalamount","invoiceamount", "remainredamount","canredtaxamount", "itemremainredamount", "itemremainrednum");
			DynamicObject[] oriInvoices = BusinessDataServiceHelper.load("sim_vatinvoice", fields,
					vatInvoiceFilter.toArray());
			checkOriAmount(blueInvoiceNoMap, redConfirmEntityNoMap, oriInvoices, redItemMap, redItemIndexMap);
		}
		// 如果是电票
		if (null != rimEleFilter) {
			String rimEleFields = "total_amount,total_tax_amount,invoice_amount,invoice_no";
			DynamicObject[] rimInvs = BusinessDataServiceHelper.load("rim_inv_electric", rimEleFields,
					rimEleFilter.toArray());

			checkOriAmount(blueInvoiceNoMap, redConfirmEntityNoMap, rimInvs, redItemMap, redItemIndexMap);

		}
	}

	/**
	 * Compares each loaded blue invoice with the bill that references it. The invoice's entity
	 * name selects which field names to read. VAT invoices also get a cumulative check against
	 * other red bills on the same invoice and a per-item check against remaining amounts. Both
	 * sources then get a header check of amount and tax.
	 */
	private void checkOriAmount(HashMap<String, DynamicObject> blueInvoiceNoMap,
			HashMap<String, ExtendedDataEntity> redConfirmEntityNoMap, DynamicObject[] oriInvoices,
			Map<String, DynamicObject> redItemMap, Map<String, Integer> redItemIndexMap) {
		for (DynamicObject oriInvoice : oriInvoices) {
			for (String billNoKey : blueInvoiceNoMap.keySet()) {
				String billKey = oriInvoice.getDataEntityType().getName();
				BigDecimal blueTotalTax = BigDecimal.ZERO;
				BigDecimal blueInvoiceAmount = BigDecimal.ZERO;
				String invoiceNo = null;
				// Both invoice sources come through this method, so the entity type name decides which
				// field names to read.
				if ("sim_vatinvoice".equals(billKey)) {
					invoiceNo = oriInvoice.getString("invoicecode") + "●◆■" + oriInvoice.getString("invoiceno");
					if (!billNoKey.startsWith(invoiceNo + "#")) {
						continue;
					}
					blueTotalTax = oriInvoice.getBigDecimal("totaltax");
					blueInvoiceAmount = oriInvoice.getBigDecimal("invoiceamount");
					ExtendedDataEntity dataEntity = redConfirmEntityNoMap.get(billNoKey);
					DynamicObject redConfirm = blueInvoiceNoMap.get(billNoKey);
					// 查询同一原蓝票的其他红字确认单
					QFilter redConfirmFilter = new QFilter("originalinvoicecode", "=",
							redConfirm.getString("originalinvoicecode")).and("originalinvoiceno", "=",
									redConfirm.getString("originalinvoiceno"));
				
					// 确认状态为01~04，或上传状态不为1
					QFilter uploadFilter = new QFilter("confirmstatus", "in", new String[]{"01", "02", "03", "04"})
							.or(new QFilter("uploadstatus", "!=", "1"));
					// The filter limits the other bills counted to those with confirmation status 01
					// to 04 or upload status other than 1.
					redConfirmFilter.and(uploadFilter);
					// 如果不是新增的单据，排除当前单据
					if (redConfirm.getPkValue() != null) {
						// A bill already saved has a primary key; excluding it keeps its own stored
						// amount from being counted twice alongside the in-memory value added below.
						redConfirmFilter.and("id", "!=", redConfirm.getPkValue());
					}
					DynamicObject[] queryRedConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
							String.join(",", "invoiceamount", "billno"), redConfirmFilter.toArray());
					if (queryRedConfirms != null && queryRedConfirms.length != 0) {

						BigDecimal totalRedConfirmAmount = Arrays.stream(queryRedConfirms)
								.map(t -> t.getBigDecimal("invoiceamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

						// Red amounts are negative. For example, with blue 1000, other bills summing
						// to -600 and this bill at -500, the total of -1100 has absolute value 1100,
						// which exceeds 1000 and raises the error.
						if (totalRedConfirmAmount.add(redConfirm.getBigDecimal("invoiceamount")).abs()
								.compareTo(blueInvoiceAmount) > 0) {
							StringBuilder sb = new StringBuilder();
							sb.append(ResManager.loadKDString("单据编号为:", "RedConfirmBillSaveValidator_21", "imc-sim-formplugin")).append(redConfirm.getString("billno")).append('，');
							if (StringUtils.isNotBlank(redConfirm.getString("originalinvoicecode"))) {
								sb.append(ResManager.loadKDString("原蓝票代码", "RedConfirmBillSaveValidator_22", "imc-sim-formplugin")).append(redConfirm.getString("originalinvoicecode"))
										.append('，');
							}

							if (StringUtils.isNotBlank(redConfirm.getString("originalinvoiceno"))) {
								sb.append(ResManager.loadKDString("原蓝票号码", "RedConfirmBillSaveValidator_23", "imc-sim-formplugin")).append(redConfirm.getString("originalinvoiceno"))
										.append('，');
							}

							sb.append(ResManager.loadKDString("当前已申请红字确认总额为:", "RedConfirmBillSaveValidator_24", "imc-sim-formplugin"));
							sb.append(totalRedConfirmAmount.setScale(2, RoundingMode.HALF_UP));
							// The remainder is reported with the red sign: -(-600 + 1000) gives
							// -400.00 in the example above.
							sb.append(ResManager.loadKDString(",剩余可申请红字确认单金额为:", "RedConfirmBillSaveValidator_25", "imc-sim-formplugin")).append(
									totalRedConfirmAmount.add(blueInvoiceAmount).negate().setScale(2, RoundingMode.HALF_UP));
							addErrorMessage(dataEntity,
									ResManager.loadKDString(sb.toString(), "RedConfirmBillSaveValidator_0", "RedConfirmBillSaveValidator_26"));

						}

					}
					 DynamicObjectCollection oriItems= oriInvoice.getDynamicObjectCollection("items");

					 for (DynamicObject oriItem : oriItems) {
						// The blue item's own id is matched against the originalinvoiceitemid
						// collected from red items; blue items with no red counterpart are skipped.
						DynamicObject redItem = redItemMap.get(billNoKey + "#" + oriItem.getLong("id"));
						if(redItem != null) {
							BigDecimal redNum = redItem.getBigDecimal("num");
							BigDecimal redAmount = redItem.getBigDecimal("amount");
							BigDecimal remainNum = oriItem.getBigDecimal("itemremainrednum");
							BigDecimal remainAmount = oriItem.getBigDecimal("itemremainredamount");
							int redIndex = redItemIndexMap.get(billNoKey + "#" + oriItem.getLong("id"));
							// Only the red side is taken as an absolute value; the remaining amount is
							// compared as stored. The quantity check further down is skipped when
							// either quantity is null.
							if (redAmount.abs().compareTo(remainAmount)>0) {
								addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号为:%1$s的红字确认单，第%2$s行明细的不含税金额超过原蓝票的不含税金额", "RedConfirmBillSaveValidator_19", "imc-sim-formplugin"), redConfirm.getString("billno"),redIndex));
							}
							if (redNum !=null && remainNum !=null && redNum.abs().compareTo(remainNum)>0) {
								addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号为:%1$s的红字确认单，第%2$s行明细的数量超过原蓝票的数量", "RedConfirmBillSaveValidator_20", "imc-sim-formplugin"), redConfirm.getString("billno"),redIndex));
							}
						}
					
					}
				
				} else if ("rim_inv_electric".equals(billKey)) {
					invoiceNo = oriInvoice.getString("invoice_no");
					if (!billNoKey.startsWith(invoiceNo + "#")) {
						continue;
					}
					blueTotalTax = oriInvoice.getBigDecimal("total_tax_amount");
					blueInvoiceAmount = oriInvoice.getBigDecimal("invoice_amount");

				}

				// Runs for both sources. For VAT invoices this repeats the lookup done inside the
				// branch, with the same bill key.
				DynamicObject redConfirm = blueInvoiceNoMap.get(billNoKey);
				BigDecimal redConfirmInvoiceAmount = redConfirm.getBigDecimal("invoiceamount");
				BigDecimal redConfirmTotalTax = redConfirm.getBigDecimal("totaltax");

				// Both sides are compared as absolute values, so a negative red amount is measured
				// against the blue amount's magnitude.
				if (redConfirmInvoiceAmount.abs().compareTo(blueInvoiceAmount.abs()) > 0) {
					ExtendedDataEntity dataEntity = redConfirmEntityNoMap.get(billNoKey);
					addErrorMessage(dataEntity,
							String.format(ResManager.loadKDString("单据编号为:%s的红字确认单，不含税金额超过原蓝票的不含税金额", "RedConfirmBillSaveValidator_6", "imc-sim-formplugin"), redConfirm.getString("billno")));
				}
				if (redConfirmTotalTax.abs().compareTo(blueTotalTax.abs()) > 0) {
					ExtendedDataEntity dataEntity = redConfirmEntityNoMap.get(billNoKey);
					addErrorMessage(dataEntity,
							String.format(ResManager.loadKDString("单据编号为:%s的红字确认单，税额超过原蓝票的税额", "RedConfirmBillSaveValidator_7", "imc-sim-formplugin"), redConfirm.getString("billno")));
				}
			}
		}
	}

	/**
	 * Checks each item's arithmetic, then compares the item sums with the header. Missing tax
	 * amounts and tax unit prices are written back onto the items as a side effect.
	 */
	private void checkItemsAmount(ExtendedDataEntity dataEntity, DynamicObject redConfirm,
			DynamicObjectCollection items) {
		// An empty item list returns right away, so the header total checks do not run.
		if (items.size() == 0) {
			addErrorMessage(dataEntity, ResManager.loadKDString("明细不能为空", "RedConfirmBillSaveValidator_8", "imc-sim-formplugin"));
			return;
		}
		BigDecimal calTotalTax = BigDecimal.ZERO;
		BigDecimal calTotalAmount = BigDecimal.ZERO;
		BigDecimal calInvoiceAmount = BigDecimal.ZERO;
		for (int i = 0; i < items.size(); i++) {
			DynamicObject item = items.get(i);
			BigDecimal taxAmount = (BigDecimal) item.get("taxamount");
			BigDecimal itemAmount = (BigDecimal) item.get("amount");
			BigDecimal tax = (BigDecimal) item.get("tax");
			BigDecimal num = item.getBigDecimal("num");
			BigDecimal taxUnitPrice = item.getBigDecimal("taxunitprice");
			BigDecimal unitPrice = item.getBigDecimal("unitprice");
			String taxRate = item.getString("taxrate");
			String goodsCode = item.getString("goodscode");
			if (StringUtils.isBlank(goodsCode)) {
				addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行税收分类编码不能为空", "RedConfirmBillSaveValidator_9", "imc-sim-formplugin"), i + 1));
			}
			if (StringUtils.isBlank(taxRate)) {
				addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行明细税率为空", "RedConfirmBillSaveValidator_10", "imc-sim-formplugin"), i + 1));
				// Returning here skips the remaining rows and the header total checks.
				return;
			}
			// 校验 不含税金额+税额=含税金额
			if (!MathUtils.isNullOrZero(taxAmount)) {
				if (tax.add(itemAmount).compareTo(taxAmount) != 0) {
					addErrorMessage(dataEntity,
							String.format(ResManager.loadKDString("第%s行明细金额+税额不等于含税金额", "RedConfirmBillSaveValidator_11", "imc-sim-formplugin"), i + 1));
				}
			} else {
				// A null or zero tax amount is derived instead of checked. For example, amount
				// -100 and tax -13 give -113, which is stored on the item and used in the sums
				// below.
				taxAmount = itemAmount.add(tax);
				item.set("taxamount", taxAmount);
			}

			// Quantity-based checks run only when BigDecimalUtil.compareZero reports false for
			// both quantity and unit price.
			if (!BigDecimalUtil.compareZero(num) && !BigDecimalUtil.compareZero(unitPrice)) {


				// 校验 金额=数量*单价
				BigDecimal calAmount = num.multiply(unitPrice).setScale(2, RoundingMode.HALF_UP);
				BigDecimal amountDiffer = calAmount.subtract(itemAmount).abs();
				if (amountDiffer.compareTo(InvoiceConstant.DIFF_01) > 0) {
					addErrorMessage(dataEntity,
							String.format(ResManager.loadKDString("第%s行明细单价乘以数量与金额的差值大于0.01", "RedConfirmBillSaveValidator_12", "imc-sim-formplugin"), i + 1));
				}
				// 校验 含税金额=数量*含税单价
				if (!MathUtils.isNullOrZero(taxUnitPrice)) {
					BigDecimal calTaxAmount = num.multiply(taxUnitPrice).setScale(2, RoundingMode.HALF_UP);
					BigDecimal taxAmountDiffer = calTaxAmount.subtract(taxAmount).abs();
					if (taxAmountDiffer.compareTo(InvoiceConstant.DIFF_01) > 0) {
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行明细含税单价乘以数量与含税金额的差值大于0.01", "RedConfirmBillSaveValidator_13", "imc-sim-formplugin"),
								i + 1));
					}
				} else {
					// With no tax unit price given, one is computed from the tax amount (possibly
					// just derived above) and the quantity.
					item.set("taxunitprice", UnitPriceHelper.calcPriceOrNum(item.getBigDecimal("taxamount"), num));
				}
			}

			calTotalTax = calTotalTax.add(tax);
			// Sums the tax-inclusive amounts, including any value derived above, for comparison
			// with the header totalamount.
			calTotalAmount = calTotalAmount.add(taxAmount);
			calInvoiceAmount = calInvoiceAmount.add(itemAmount);
		}

		// compareTo ignores scale, so 13.0 and 13.00 match, but any difference in value fails;
		// there is no tolerance here.
		if (calTotalTax.compareTo(redConfirm.getBigDecimal("totaltax")) != 0) {
			addErrorMessage(dataEntity, ResManager.loadKDString("明细税额之和与单据头税额不一致", "RedConfirmBillSaveValidator_14", "imc-sim-formplugin"));

		}
		if (calInvoiceAmount.compareTo(redConfirm.getBigDecimal("invoiceamount")) != 0) {
			addErrorMessage(dataEntity, ResManager.loadKDString("明细金额之和与单据头不含税金额不一致", "RedConfirmBillSaveValidator_15", "imc-sim-formplugin"));

		}
		if (calTotalAmount.compareTo(redConfirm.getBigDecimal("totalamount")) != 0) {
			addErrorMessage(dataEntity, ResManager.loadKDString("明细含税金额之和与单据头含税金额不一致", "RedConfirmBillSaveValidator_16", "imc-sim-formplugin"));
		}
	}

	/**
	 * True when the goods code is blank or starts with 1 or 2. The reason check in validate errors
	 * only when this holds for every item.
	 */
	private boolean notServiceCut(DynamicObject item) {
		String goodsCode = item.getString("goodscode");
		if (StringUtils.isBlank(goodsCode)) {
			return true;
		}
		return goodsCode.startsWith("1") || goodsCode.startsWith("2");

	}

}
