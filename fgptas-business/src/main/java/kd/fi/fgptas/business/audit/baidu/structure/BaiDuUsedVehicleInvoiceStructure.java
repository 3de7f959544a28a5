/*
 * Converts the recognition result for a used-vehicle sales invoice into a JSON string of
 * twenty-five fields inside an AuditElementParseResponse. The fields cover the buyer, the seller,
 * the vehicle, the price and the tax office. parse reads "ocrDetail" from the first OCR result and
 * passes it to transform. transform reads each field's array from ocrDetail.result and writes it
 * to the output object, keeping the source key name unchanged. If transform throws, the error is
 * logged and the response is marked failed with the PLUGIN_TRANSFER_ERROR code and message;
 * otherwise the serialized object becomes the response data.
 */
package kd.fi.fgptas.business.audit.baidu.structure;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.sdk.fi.fgptas.extpoint.attachment.AuditElementParseResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.IAuditElementParser;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;

/**
 * 百度二手车销售发票结构化转换插件
 */
public class BaiDuUsedVehicleInvoiceStructure implements IAuditElementParser {

	private static final Log log = LogFactory.getLog(BaiDuUsedVehicleInvoiceStructure.class);

	/**
	 * Only the first element of the OCR result list is used. Because that element is fetched
	 * before the try, an empty list or a null result throws out of parse instead of producing a
	 * failed response.
	 */
	@Override
	public AuditElementParseResponse parse(OcrData ocrData, Long templateId) {
		AuditElementParseResponse response = new AuditElementParseResponse();
		JSONObject ocrInfo = ocrData.getOcrResultList().get(0).getResult().getJSONObject("ocrDetail");
		JSONObject out = null;
		try {
			// A missing "ocrDetail" makes ocrInfo null, so transform throws on its first lookup
			// and the catch below reports the failure.
			out = transform(ocrInfo);
		} catch (Exception e) {
			log.error("百度二手车销售发票识别错误: " +e.getMessage(), e);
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
	 * In this mapping each output key equals the source key, so the invoice's field names pass
	 * through as they are, including the "saler" spellings. A missing "result" object fails at the
	 * first field and the whole invoice is rejected.
	 */
	public JSONObject transform(JSONObject ocr) {
		JSONObject out = new JSONObject();
		JSONObject result = ocr.getJSONObject("result");
		//发票代码
		String invoiceCode = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("invoice_code"));
		out.put("invoice_code", invoiceCode);
		//发票号码
		String invoiceNum = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("invoice_num"));
		out.put("invoice_num", invoiceNum);
		//日期
		String date = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("date"));
		out.put("date", date);
		//纳税人识别号
		String taxCode = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("tax_code"));
		out.put("tax_code", taxCode);
		//买方单位+个人
		String buyer = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("buyer"));
		out.put("buyer", buyer);
		//买方身份证/组织机构代码
		String buyerId = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("buyer_id"));
		out.put("buyer_id", buyerId);
		// The station field is read and stored like its neighbours, with the same key on both
		// sides.
		String buyerStation = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("buyer_station"));
		out.put("buyer_station", buyerStation);
		//买方地址+电话
		String buyerTel = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("buyer_tel"));
		out.put("buyer_tel", buyerTel);
		//卖方单位+个人
		String seller = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("saler"));
		out.put("saler", seller);
		//卖方身份证/组织机构代码
		String salerId = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("saler_id"));
		out.put("saler_id", salerId);
		// The station field is copied under the key "saler_station" unchanged.
		String salerStation = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("saler_station"));
		out.put("saler_station", salerStation);
		//卖方地址+电话
		String salerTel = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("saler_tel"));
		out.put("saler_tel", salerTel);
		//车牌照号
		String carPlate = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("car_plate"));
		out.put("car_plate", carPlate);
		//登记证号
		String carCertificate = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("car_certificate"));
		out.put("car_certificate", carCertificate);
		//车辆类型
		String carClass = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("car_class"));
		out.put("car_class", carClass);
		//车架号/车辆识别代码
		String vinNum = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("vin_num"));
		out.put("vin_num", vinNum);
		//厂牌型号
		String model = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("model"));
		out.put("model", model);
		//转入地车辆管理所名称
		String toStation = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("to_station"));
		out.put("to_station", toStation);
		//大写
		String bigPrice = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("big_price"));
		out.put("big_price", bigPrice);
		//小写
		String smallPrice = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("small_price"));
		out.put("small_price", smallPrice);
		//二手车市场
		String carMarket = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("car_market"));
		out.put("car_market", carMarket);
		//证件号码
		String taxNum = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("tax_num"));
		out.put("tax_num", taxNum);
		//证件地址
		String taxLocation = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("tax_location"));
		out.put("tax_location", taxLocation);
		//证件电话
		String taxTel = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("tax_tel"));
		out.put("tax_tel", taxTel);
		//销售发票监制章的份数
		String sheetNum = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("sheet_num"));
		out.put("sheet_num", sheetNum);
		// A field absent from the input still gets a put call here; with fastjson's default
		// serialization a null value is left out of toJSONString.
		return out;
	}

}
