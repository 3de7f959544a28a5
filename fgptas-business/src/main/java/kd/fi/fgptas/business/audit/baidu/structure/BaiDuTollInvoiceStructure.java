/*
 * Turns the recognition result for a toll receipt into one flat JSON string inside an
 * AuditElementParseResponse. parse takes "ocrDetail" from the first OCR result and passes it to
 * transform. transform reads ten arrays from ocrDetail.result, such as Entrance, Exit, OutDate and
 * TotalAmount, and writes one snake_case key for each. An exception thrown by transform is logged
 * and returned as a failed response with the PLUGIN_TRANSFER_ERROR code and message.
 */
package kd.fi.fgptas.business.audit.baidu.structure;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.sdk.fi.fgptas.extpoint.attachment.AuditElementParseResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.IAuditElementParser;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;

public class BaiDuTollInvoiceStructure implements IAuditElementParser {

	private static final Log log = LogFactory.getLog(BaiDuTollInvoiceStructure.class);

	/**
	 * Only the first OCR result is read, and it is fetched before the try, so an empty result list
	 * throws to the caller instead of giving a failed response.
	 */
	@Override
	public AuditElementParseResponse parse(OcrData ocrData, Long templateId) {
		AuditElementParseResponse response = new AuditElementParseResponse();
		JSONObject ocrInfo = ocrData.getOcrResultList().get(0).getResult().getJSONObject("ocrDetail");
		JSONObject out = null;
		try {
			// If "ocrDetail" is absent, fastjson's getJSONObject returns null and transform fails
			// on its first lookup, which the catch below turns into the error response.
			out = transform(ocrInfo);
		} catch (Exception e) {
			log.error("百度过路过桥费识别错误: " + e.getMessage(), e);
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
	 * All ten fields come from the nested "result" object, so a missing "result" fails at the
	 * first field and rejects the whole record rather than filling it partly.
	 */
	public JSONObject transform(JSONObject ocr) {
		JSONObject out = new JSONObject();
		JSONObject result = ocr.getJSONObject("result");
//		//服务类型
		String serviceType = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("ServiceType"));
		out.put("service_type", serviceType);
//		//发票代码
		String invoiceCode = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("InvoiceCode"));
		out.put("invoice_code", invoiceCode);
//		//发票号码
		String invoiceNum = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("InvoiceNum"));
		out.put("invoice_num", invoiceNum);
//		//入口
		String entrance = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Entrance"));
		out.put("entrance", entrance);
//		//出口
		String exit = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Exit"));
		out.put("exit", exit);
//		//出发日
		String outDate = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("OutDate"));
		out.put("out_date", outDate);
//		//出发时间
		String outTime = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("OutTime"));
		out.put("out_time", outTime);
//		//总计金额
		String totalAmount = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("TotalAmount"));
		out.put("total_amount", totalAmount);
//		//省份
		String province = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Province"));
		out.put("province", province);
//		//城市
		String city = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("City"));
		out.put("city", city);
		return out;
	}
}
