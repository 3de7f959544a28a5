/*
 * Converts the recognition result for a VAT invoice into a JSON string inside an
 * AuditElementParseResponse. parse takes "ocrDetail" from the first OCR result and passes it to
 * transform. transform copies twenty-nine header fields from ocrDetail.result, each read through
 * BaiDuStructUtil.getFirstValue4Array under a snake_case key. It then builds the line items: it
 * turns eight Commodity arrays into maps with BaiDuStructUtil.getRollInvoiceItems and combines
 * them with buildCommodityArray into a JSON array stored under "invoice_entry". A failure anywhere
 * in transform is logged and returned as a failed response with the PLUGIN_TRANSFER_ERROR code and
 * message.
 */
package kd.fi.fgptas.business.audit.baidu.structure;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.sdk.fi.fgptas.extpoint.attachment.AuditElementParseResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.IAuditElementParser;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;

/**
 * 百度增值税发票结构化拆解插件
 */
public class BaiDuVatInvoiceStructure implements IAuditElementParser {

	private static final Log log = LogFactory.getLog(BaiDuVatInvoiceStructure.class);

	/**
	 * Only the first OCR result is read, and it is fetched before the try. Failures in fetching it
	 * propagate to the caller, while failures during conversion become an error response.
	 */
	@Override
	public AuditElementParseResponse parse(OcrData ocrData, Long templateId) {
		AuditElementParseResponse response = new AuditElementParseResponse();
		JSONObject ocrInfo = ocrData.getOcrResultList().get(0).getResult().getJSONObject("ocrDetail");
		JSONObject out = null;
		try {
			// A null "ocrDetail", a missing "result", or an exception thrown by a BaiDuStructUtil
			// helper all end in the catch below; no partly filled invoice is ever returned.
			out = transform(ocrInfo);
		} catch (Exception e) {
			log.error("百度增值税发票识别错误: " + e.getMessage(), e);
			response.setSuccess(false);
			response.setErrCode(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrCode());
			response.setErrMsg(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrMsg());
			return response;
		}
		response.setSuccess(true);
		response.setData(out.toJSONString());
		return response;
	}

	/**
	 * Header keys in the source are capitalised, e.g. "PurchaserRegisterNum" becomes
	 * "purchaser_register_num". The line items follow the header and depend on the same "result"
	 * object.
	 */
	public JSONObject transform(JSONObject ocr) {
		JSONObject out = new JSONObject();
		JSONObject result = ocr.getJSONObject("result");
//		//服务类型
		String serviceType = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("ServiceType"));
		out.put("service_type", serviceType);
//		//普通转换电子发票
		String invoiceTypeOrg = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("InvoiceTypeOrg"));
		out.put("invoice_type_org", invoiceTypeOrg);
//		//发票的子类型
		String invoiceType = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("InvoiceType"));
		out.put("invoice_type", invoiceType);
//		//发票标签
		String invoiceTag = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("InvoiceTag"));
		out.put("invoice_tag", invoiceTag);
//		//发票代码
		String invoiceCode = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("InvoiceCode"));
		out.put("invoice_code", invoiceCode);
//		//发票号码
		String invoiceNum = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("InvoiceNum"));
		out.put("invoice_num", invoiceNum);
//		//校验码
		String checkCode = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("CheckCode"));
		out.put("check_code", checkCode);
//		//发票号码（纯数字）
		String invoiceNumDigit = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("InvoiceNumDigit"));
		out.put("invoice_num_digit", invoiceNumDigit);
//		//开票日期
		String invoiceDate = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("InvoiceDate"));
		out.put("invoice_date", invoiceDate);
//		//购买方名称
		String purchaserName = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("PurchaserName"));
		out.put("purchaser_name", purchaserName);
//		//购买方纳税人识别号
		String purchaserRegisterNum = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("PurchaserRegisterNum"));
		out.put("purchaser_register_num", purchaserRegisterNum);
//		//购买方地址和电话
		String purchaserAddress = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("PurchaserAddress"));
		out.put("purchaser_address", purchaserAddress);
//  	//购买方开户行及账号
		String PurchaserBank = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("PurchaserBank"));
		out.put("purchaser_bank", PurchaserBank);
//		//密码
		String password = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Password"));
		out.put("password", password);
//		//省份
		String province = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Province"));
		out.put("province", province);
//		//城市
		String city = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("City"));
		out.put("city", city);
//		//销售发票监制章的份数
		String sheetNum = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("SheetNum"));
		out.put("sheet_num", sheetNum);
//		//销售方纳税人识别号
		String sellerRegisterNum = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("SellerRegisterNum"));
		out.put("seller_register_num", sellerRegisterNum);
//		//销售方名称
		String sellerName = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("SellerName"));
		out.put("seller_name", sellerName);
//		//销售方地址和电话
		String sellerAddress = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("SellerAddress"));
		out.put("seller_address", sellerAddress);
//		//销售方开户行及账号
		String sellerBank = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("SellerBank"));
		out.put("seller_bank", sellerBank);
//		//合计金额 小写
		String totalAmount = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("TotalAmount"));
		out.put("total_amount", totalAmount);
//		//合计税额
		String totalTax = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("TotalTax"));
		out.put("total_tax", totalTax);
//		//合计金额（大写）
		String amountInWords = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("AmountInWords"));
		out.put("amount_in_words", amountInWords);
//		//合计金额（小写）
		String amountInFiguers = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("AmountInFiguers"));
		out.put("amount_in_figuers", amountInFiguers);
//		//收款人
		String payee = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Payee"));
		out.put("payee", payee);
//		//复核
		String checker = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Checker"));
		out.put("checker", checker);
//		//开票人
		String noteDrawer = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("NoteDrawer"));
		out.put("not_drawer", noteDrawer);
//		//备注
		String remarks = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Remarks"));
		out.put("remarks", remarks);

		// Each of the eight column arrays is passed with the snake_case field name its values
		// should carry in the line items, e.g. "CommodityName" with "commodity_name".
		Map<String, JSONObject> commodityNameMap = BaiDuStructUtil.getRollInvoiceItems(result.getJSONArray("CommodityName"), "commodity_name");
		Map<String, JSONObject> commodityTypeMap = BaiDuStructUtil.getRollInvoiceItems(result.getJSONArray("CommodityType"), "commodity_type");
		Map<String, JSONObject> commodityUnitMap = BaiDuStructUtil.getRollInvoiceItems(result.getJSONArray("CommodityUnit"), "commodity_unit");
		Map<String, JSONObject> commodityNumMap = BaiDuStructUtil.getRollInvoiceItems(result.getJSONArray("CommodityNum"), "commodity_num");
		Map<String, JSONObject> commodityPriceMap = BaiDuStructUtil.getRollInvoiceItems(result.getJSONArray("CommodityPrice"), "commodity_price");
		Map<String, JSONObject> commodityAmountMap = BaiDuStructUtil.getRollInvoiceItems(result.getJSONArray("CommodityAmount"), "commodity_amount");
		Map<String, JSONObject> commodityTaxRateMap = BaiDuStructUtil.getRollInvoiceItems(result.getJSONArray("CommodityTaxRate"), "commodity_tax_rate");
		Map<String, JSONObject> commodityTaxMap = BaiDuStructUtil.getRollInvoiceItems(result.getJSONArray("CommodityTax"), "commodity_tax");

		// The eight maps are passed by position in the order they are built above (name, type,
		// unit, quantity, price, amount, tax rate, tax). Reordering the arguments changes which
		// map fills which position in the helper.
		JSONArray array = BaiDuStructUtil.buildCommodityArray(commodityNameMap, commodityTypeMap, commodityUnitMap,
				commodityNumMap,commodityPriceMap,commodityAmountMap,commodityTaxRateMap,commodityTaxMap);

		// The line-item array is put after all the header fields, under the single key
		// "invoice_entry".
		out.put("invoice_entry",array);

		return out;
	}


}
