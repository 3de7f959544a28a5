/*
 * Flattens the recognition result for a rail ticket into a JSON string of twenty snake_case fields
 * inside an AuditElementParseResponse. parse takes "ocrDetail" from the first OCR result and
 * passes it to transform. transform reads one array per field from ocrDetail.result through
 * BaiDuStructUtil.getFirstValue4Array and stores the string under its output key. Any exception
 * inside transform is logged and returned as a failed response carrying the PLUGIN_TRANSFER_ERROR
 * code and message. On success the response holds the serialized object.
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
 * 百度火车票自定义拆解插件
 */
public class BaiDuTrainTicketStructure implements IAuditElementParser {

	private static final Log log = LogFactory.getLog(BaiDuTrainTicketStructure.class);

	/**
	 * Source keys are mostly snake_case already, but four are renamed on output, so a consumer
	 * must use the output names: "elec_ticket_num" becomes "electronic_ticket_number",
	 * "purchaser_register_num" becomes "buyer_credit_code", "purchaser_name" becomes "buyer_name",
	 * and "ID_card" becomes "id_card".
	 */
	public JSONObject transform(JSONObject ocr) {
		JSONObject out = new JSONObject();
		JSONObject result = ocr.getJSONObject("result");
		//服务类型
		String serviceType = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("ServiceType"));
		out.put("service_type", serviceType);
		//出发站
		String startingStation = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("starting_station"));
		out.put("starting_station", startingStation);
		//车次
		String trainNum = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("train_num"));
		out.put("train_num", trainNum);
		//到达站
		String destinationStation = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("destination_station"));
		out.put("destination_station", destinationStation);
		//	//日期
		String date = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("date"));
		out.put("date", date);
		//	//票价
		String ticketRates = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("ticket_rates"));
		out.put("ticket_rates", ticketRates);
		//	//座位等级
		String seatCategory = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("seat_category"));
		out.put("seat_category", seatCategory);
		//	//姓名
		String name = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("name"));
		out.put("name", name);
		//	//身份证号
		String IDCard = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("ID_card"));
		out.put("id_card", IDCard);
		//	//序列号
		String serialNumber = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("serial_number"));
		out.put("serial_number", serialNumber);
		//	//销售站
		String salesStation = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("sales_station"));
		out.put("sales_station", salesStation);
		//	//时间
		String time = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("time"));
		out.put("time", time);
		//	//座位号
		String seatNum = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("seat_num"));
		out.put("seat_num", seatNum);
		//	//出发等待区
		String waitingArea = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Waiting_area"));
		out.put("waiting_area", waitingArea);
		//	//退票标志
		String refundFlag = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("refund_flag"));
		out.put("refund_flag", refundFlag);
		//	//乘车人数
		String purchaserNum = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("ticket_num"));
		out.put("ticket_num", purchaserNum);
		//	//开票日期
		String invoiceDate = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("invoice_date"));
		out.put("invoice_date", invoiceDate);
		//	//电子客票号码
		String electronicTicketNum = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("elec_ticket_num"));
		out.put("electronic_ticket_number", electronicTicketNum);
		//	//购买方纳税人识别号
		String purchaserCreditCode = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("purchaser_register_num"));
		out.put("buyer_credit_code", purchaserCreditCode);
		//	//购买方名称
		String purchaserName = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("purchaser_name"));
		out.put("buyer_name", purchaserName);

		// The fastjson JSONObject built here is hash-backed, so the order in which keys are put
		// does not fix their order in the serialized string.
		return out;
	}

	/**
	 * The ticket data is taken only from the first entry of the OCR result list. That entry is
	 * read outside the try, so a failure there reaches the caller directly.
	 */
	@Override
	public AuditElementParseResponse parse(OcrData ocrData, Long templateId) {
		AuditElementParseResponse response = new AuditElementParseResponse();
		JSONObject ocrInfo = ocrData.getOcrResultList().get(0).getResult().getJSONObject("ocrDetail");
		JSONObject out = null;
		try {
			// A null "ocrDetail" or a missing "result" inside it causes a NullPointerException in
			// transform, which is caught below and reported as PLUGIN_TRANSFER_ERROR.
			out = transform(ocrInfo);
		} catch (Exception e) {
			log.error("百度火车票识别错误: " + e.getMessage(), e);
			response.setSuccess(false);
			response.setErrCode(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrCode());
			response.setErrMsg(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrMsg());
			return response;
		}
		response.setSuccess(true);
		response.setData(out.toJSONString());
		return response;
	}
}
