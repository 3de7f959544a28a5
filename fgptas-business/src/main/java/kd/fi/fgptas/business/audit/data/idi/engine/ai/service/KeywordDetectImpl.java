/*
 * Detects keywords by posting whitelist-masked text to a remote AI service and returning the
 * keywords it reports. The request carries the model id, the keyword list, a fixed rebuildModel
 * flag of false, and the caller's trace, account and tenant ids from ServerInfo. The JSON reply is
 * read into Result, where code 0 means success.
 */
package kd.fi.fgptas.business.audit.data.idi.engine.ai.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

public class KeywordDetectImpl implements IKeywordDetect{

	private static final Log logger = LogFactory.getLog(KeywordDetectImpl.class);

	@Override
	public List<String> detect(String text, String modelId, List<String> keywords,List<String> whitelists) {
        String secondText = handleWhiteList(text, whitelists);
        // Text that is null or fully masked by the whitelist needs no remote call and yields an
        // empty list.
        if(secondText == null || notNecessaryDetect(secondText)){
            return new ArrayList<>(1);
        }
		String url = getServiceUrl();
		Map<String, Object> params = new HashMap<>();
		params.put("modelId", modelId);
		params.put("rebuildModel", "false");
		params.put("text", secondText);
		params.put("keywords", keywords);
		// Adds the request-context ids to the same map, so they are sent along with the detection
		// parameters.
		ServerInfo.addAILogParam(params);
		try {
            String paramJson = SerializationUtils.toJsonString(params);
            logger.info("keyword detect params: " + paramJson);
			long start = System.currentTimeMillis();
			String resp = HttpClientUtils.postAppJson(url, new HashMap<String, String>(), params);
            long end = System.currentTimeMillis();
             logger.info(String.format("keyword detect cost time: %sms", (end-start)));
			logger.info("keyword detect resp: " + resp);
			// An empty reply is treated as no matches rather than as an error.
			if(StringUtils.isEmpty(resp)){
			    return new ArrayList<>(1);
            }
			Result result = SerializationUtils.fromJsonString(resp, Result.class);
			// A reply that parses to null is reported with the raw response text; a non-zero code
			// is reported with the service's err message.
			if(result == null){
				throw new KDBizException(String.format(ResManager.loadKDString("敏感词检测失败,%s", "KeywordDetectImpl_0", "data-idi-core", new Object[0]), resp));
			}
			if(result.getCode() != 0){
				throw new KDBizException(String.format(ResManager.loadKDString("敏感词检测失败,%s", "KeywordDetectImpl_0", "data-idi-core", new Object[0]), result.err));
			}
			return result.result;
			
		} catch (IOException e) {
			throw new KDBizException(e,new ErrorCode("",ResManager.loadKDString("敏感词检测遇到问题", "KeywordDetectImpl_1", "data-idi-core", new Object[0])));
		}
	}

	/**
	 * Fails with a business exception if the AI host property is not configured.
	 */
	private String getServiceUrl(){
		return ServerInfo.getAIHost() + "/intelligent_finance/sensitiveword";
	}

	protected static class Result{
		private int code;
		private String err;
		private List<String> result;
		public int getCode() {
			return code;
		}
		public void setCode(int code) {
			this.code = code;
		}
		public String getErr() {
			return err;
		}
		public void setErr(String err) {
			this.err = err;
		}
		public List<String> getResult() {
			return result;
		}
		public void setResult(List<String> result) {
			this.result = result;
		}
		
	}
}
