/*
 * Gets seal recognition results for attachment entries and merges them into each entry's
 * audit-element JSON as a sealentry list. pickSealInfoAndAppendToAuditElement reads the stored
 * seal response and turns it into SealInfo items through BaiDuSealParser or AliSealParser,
 * depending on the "BD" and "AL" system codes. The getSealOcrResponse methods first look in a
 * caller-owned map keyed by the attachment's uniqueid, and call a plugin recognizer otherwise.
 * Plugin instances are created by reflection from fgptas_ocrsys_config and cached in a second
 * caller-owned map keyed by system id.
 */
package kd.fi.fgptas.business.audit.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.SealOcrStatus;
import kd.fi.fgptas.business.audit.ali.AliSealParser;
import kd.fi.fgptas.business.audit.baidu.BaiDuSealParser;
import kd.fi.fgptas.common.enums.SealPageOption;
import kd.fi.fgptas.common.image.ImageDetail;
import kd.sdk.fi.fgptas.extpoint.attachment.IOcr4Picture;
import kd.sdk.fi.fgptas.extpoint.attachment.SealInfo;
import kd.sdk.fi.fgptas.extpoint.attachment.SealOcrResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.SealOcrResult;

public class SealOcrHelper {
	private static final Log log = LogFactory.getLog(SealOcrHelper.class);
	/**
	 * 拣选落库印章信息（接口识别结果与存储到数据库的一致则直接从数据库中取出印章信息）
	 *
	 * @param entry in
	 */
	public static void pickSealInfoAndAppendToAuditElement(DynamicObject entry) {
		// ocrsys.number is the content OCR system, and sealresult_tag holds the seal response
		// stored earlier.
		String ocrSysNo = entry.getString("ocrsys.number");
		String sealResult = entry.getString("sealresult_tag");
		SealOcrResponse sealOcrResponse = JSONObject.parseObject(sealResult, SealOcrResponse.class);
		// A response without a system code is treated as coming from "BD".
		String sealOcrSysNo = sealOcrResponse.getOcrSysNo() == null ? "BD" : sealOcrResponse.getOcrSysNo();
		List<SealInfo> sealInfoList = null;
		// When the seal and content OCR systems are the same and are "BD" or "AL", the content OCR
		// result is consulted. Custom results pick seals by coordinates, and general results are
		// converted directly.
		if(sealOcrSysNo.equals(ocrSysNo) && ("BD".equals(ocrSysNo) || "AL".equals(ocrSysNo))){
			String ocrResult = entry.getString("ocrresult_tag");
			if ("BD".equals(ocrSysNo)) {
				boolean isGeneralResult = isGeneralResult(ocrResult);
				if (!isGeneralResult) {
					SealOcrResult sealOcrResult = BaiDuSealParser.pickSealResultByCoordinates(ocrResult, sealOcrResponse);
					sealInfoList = sealOcrResult.getSealInfoList();
				} else {
					sealInfoList = BaiDuSealParser.transSealOcrResult(sealOcrResponse);
				}
			} else if ("AL".equals(ocrSysNo)) {
				boolean isGeneralResult = isGeneralResult(ocrResult);
				if (!isGeneralResult){
					SealOcrResult sealOcrResult = AliSealParser.pickSealResultByCoordinates(ocrResult, sealOcrResponse);
					sealInfoList = sealOcrResult.getSealInfoList();
				}else {
					sealInfoList = AliSealParser.transSealOcrResult(sealOcrResponse);
				}
			}
			appendSealInfo(entry, sealInfoList);
			return;
		}
		// Otherwise the seal system code alone picks the parser. Any other code flattens the
		// SealInfo items of every result, in order.
		if ("BD".equals(sealOcrSysNo)) {
			sealInfoList = BaiDuSealParser.transSealOcrResult(sealOcrResponse);
		} else if ("AL".equals(sealOcrSysNo)) {
			sealInfoList = AliSealParser.transSealOcrResult(sealOcrResponse);
		} else {
			sealInfoList = new ArrayList<>();
			List<SealOcrResult> sealOcrResultList = sealOcrResponse.getSealOcrResultList();
			for (SealOcrResult sealOcrResult : sealOcrResultList) {
				sealInfoList.addAll(sealOcrResult.getSealInfoList());
			}
		}
		appendSealInfo(entry, sealInfoList);
	}

	/**
	 * 印章识别结果字段追加到审核要素结果字段
	 *
	 * @param entry     in
	 * @param sealInfos in
	 */
	private static void appendSealInfo(DynamicObject entry, List<SealInfo> sealInfos) {
		// 原审核要素识别结果
		String auditElementResult = entry.getString("auditelementresult_tag");
		// A null or empty seal list leaves auditelementresult_tag exactly as it was.
		JSONObject auditEleJson = JSONObject.parseObject(auditElementResult);
		if (sealInfos != null && !sealInfos.isEmpty()) {
			// 印章结果内容
			List<Map<String, String>> sList = new ArrayList<>(10);
			for (SealInfo sealInfo : sealInfos) {
				// 加到json
				Map<String, String> map = new HashMap<>();
				// Each seal becomes {"seal": major, "other": minor}; two SealInfo items give a
				// two-element sealentry array.
				map.put("seal", sealInfo.getMajor());
				map.put("other", sealInfo.getMinor());
				sList.add(map);
			}
			// 拼接到原 json 串
			JSONObject result = new JSONObject(true);
			result.putAll(auditEleJson);
			result.put("sealentry", sList);
			entry.set("auditelementresult_tag", result.toJSONString());
		}
	}

	/**
	 * 判断 OCR 结果是通用识别还是定制识别的
	 */
	private static boolean isGeneralResult(String ocrResult) {
		// Finds the first isGeneralResult flag and allows whitespace around the colon. For
		// example, "isGeneralResult" : false gives false.
		Pattern pattern = Pattern.compile("\"isGeneralResult\"\\s*:\\s*(true|false)");
		Matcher matcher = pattern.matcher(ocrResult);
		if (matcher.find()) {
			return Boolean.parseBoolean(matcher.group(1));
		}
		// When the flag is absent the result is treated as general.
		return true; // 默认值
	}

	private static IOcr4Picture getSealInstance(Map<Long, IOcr4Picture> ocrInstanceMap, Long sealOcrSysId) {
		// One recognizer per seal OCR system id is kept in the caller's map and reused across
		// entries.
		IOcr4Picture ocrInstance = ocrInstanceMap.get(sealOcrSysId);
		if (ocrInstance == null) {
			DynamicObject sealOcrSysConfig = QueryServiceHelper.queryOne("fgptas_ocrsys_config", "plugin", new QFilter[]{new QFilter("id", "=", sealOcrSysId)});
			String plugin = sealOcrSysConfig.getString("plugin");
			try {
				// The config's plugin field holds a class name, which is instantiated through its
				// no-argument constructor.
				Class<IOcr4Picture> clazz = (Class<IOcr4Picture>) Class.forName(plugin);
				ocrInstance = clazz.newInstance();
				ocrInstanceMap.put(sealOcrSysId, ocrInstance);
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
				// 记录具体异常信息
				log.error("实例化IOcr4Picture异常：" + e.getMessage() + "，sealOcrSysId = " + sealOcrSysId);
				// On failure nothing is cached, so the next call for this id tries to load the
				// plugin again.
				return null;
			}
		}
		return ocrInstance;
	}

	public static SealOcrResponse getSealOcrResponseByRequest(Map<String, Object> attach, DynamicObject entry, Map<Long, IOcr4Picture> ocrInstanceMap) {
		Long ocrSysId = entry.getLong("attachtemplate.sealocrsys.id");
		IOcr4Picture sealOcrInstance = getSealInstance(ocrInstanceMap, ocrSysId);
		// The entry is marked as a seal OCR failure with an error JSON in sealresult_tag, and the
		// caller gets null.
		if (sealOcrInstance == null) {
			entry.set("sealocrstatus", SealOcrStatus.FAIL.getStatus());
			entry.set("sealresult_tag", String.format("{\"errCode\":\"%s\",\"errMsg\":\"%s\"}", PreProcessError.OCR_INSTANCE_FAILED.getErrCode(), PreProcessError.OCR_INSTANCE_FAILED.getErrMsg()));
			return null;
		}
		// Bill images are fetched from the image's download URL; other attachments use
		// relativepath.
		boolean isImage = attach.get("isBillImage") != null && (Boolean) attach.get("isBillImage");
		String fileUrl = entry.getString("relativepath");
		if (isImage) {
			ImageDetail imageDetail = (ImageDetail) attach.get("imageInfo");
			fileUrl = imageDetail.getDownloadUrl();
		}
		String attachName = entry.getString("attachname");
		// The file type is the text after the last dot: "a.pdf" gives "pdf", and a name without a
		// dot gives the whole name.
		String fileType = attachName.substring(attachName.lastIndexOf(".") + 1);
		int prePage = -1;
		int lastPage = -1;
		String pageType = entry.getString("attachtemplate.pageoptions");
		String type = entry.getString("attachtype");
		// The page values stay -1 unless attachtype is "1" and the template's page option is not
		// ALL. In that case the template's prepage and lastpage are passed.
		if("1".equals(type) && !SealPageOption.ALL.getCode().equals(pageType)){
			prePage = entry.getInt("attachtemplate.prepage");
			lastPage = entry.getInt("attachtemplate.lastpage");
		}
		return sealOcrInstance.getSealOcrResult(fileUrl, fileType, prePage, lastPage);
	}

	public static SealOcrResponse getSealOcrResponseByBD(Map<String, SealOcrResponse> sealOcrResponseMap, Map<String, Object> attach, DynamicObject entry, Map<Long, IOcr4Picture> ocrInstanceMap) {
		String fileId = entry.getString("uniqueid");
		// Any response, even null, is stored under uniqueid. A null entry reads back as a miss, so
		// that attachment is requested again next time.
		SealOcrResponse sealOcrResponse = sealOcrResponseMap.get(fileId);
		if (sealOcrResponse != null) {
			return sealOcrResponse;
		}
		SealOcrResponse sealOcrResponseByRequest = getSealOcrResponseByRequest(attach, entry, ocrInstanceMap);
		sealOcrResponseMap.put(fileId, sealOcrResponseByRequest);
		return sealOcrResponseByRequest;
	}

	public static SealOcrResponse getSealOcrResponseByAL(Map<String, SealOcrResponse> sealOcrResponseMap, Map<String, Object> attach, DynamicObject entry, Map<Long, IOcr4Picture> ocrInstanceMap) {
		String fileId = entry.getString("uniqueid");
		SealOcrResponse sealOcrResponse = sealOcrResponseMap.get(fileId);
		if (sealOcrResponse != null) {
			return sealOcrResponse;
		}

		String contentOcrSysNo = entry.getString("ocrsys.number");
		// When content OCR also ran on "AL" with a general result, the seal response is built from
		// that result without a new request. This built response is not added to the map.
		if ("AL".equals(contentOcrSysNo)) {
			// 内置OCR公用返回值，需要进行 格式转换
			String ocrResult = entry.getString("ocrresult_tag");
			boolean isGeneralResult = isGeneralResult(ocrResult);
			if (isGeneralResult) {
				JSONObject ocrResultJson = JSONObject.parseObject(ocrResult);
				sealOcrResponse = new SealOcrResponse(true, "", "");
				SealOcrResult sealOcrResult = new SealOcrResult();
				sealOcrResult.setSuccess(true);
				JSONArray subImages = ocrResultJson.getJSONObject("ocrDetail").getJSONObject("Data").getJSONArray("SubImages");
				// Takes the StampInfo of each SubImage in order; two sub-images give a data array
				// of two StampInfo objects.
				List<JSONObject> stampInfoList = subImages.stream().map(json -> ((JSONObject) json).getJSONObject("StampInfo")).collect(Collectors.toList());
				sealOcrResult.setData(JSONObject.toJSONString(stampInfoList));
				sealOcrResponse.setSealOcrResultList(Collections.singletonList(sealOcrResult));
				return sealOcrResponse;
			}else {
				SealOcrResponse sealOcrResponseByRequest = getSealOcrResponseByRequest(attach, entry, ocrInstanceMap);
				sealOcrResponseMap.put(fileId, sealOcrResponseByRequest);
				return sealOcrResponseByRequest;
			}
		}
		SealOcrResponse sealOcrResponseByRequest = getSealOcrResponseByRequest(attach, entry, ocrInstanceMap);
		sealOcrResponseMap.put(fileId, sealOcrResponseByRequest);
		return sealOcrResponseByRequest;
	}
}
