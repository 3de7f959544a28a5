/*
 * Sends a text and a list of candidate texts to the remote AI service's repeatexpense endpoint and
 * returns the integer list the service reports in similarTextSeqs. The request also carries the
 * trace, account and tenant ids from ServerInfo. The JSON reply is read into SimilarTextResult,
 * where code 0 means success; a null result, a non-zero code or an I/O failure becomes a business
 * exception.
 */
package kd.fi.fgptas.business.audit.data.idi.engine.ai.service;

import java.io.IOException;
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

public class SimilarServiceImpl implements ISimilarService {

	private static final Log logger = LogFactory.getLog(SimilarServiceImpl.class);
	
	@Override
	public List<Integer> textSimilar(String text, List<String> textList) {
		// Resolving the URL first means a missing host setting fails before any parameters are
		// built or logged.
		String url = getServiceUrl();
		Map<String, Object> params = new HashMap<>();
		params.put("text", text);
		params.put("textList", textList);
		ServerInfo.addAILogParam(params);
		try {
		    String paramJson = SerializationUtils.toJsonString(params);
			logger.info("textSimilar params: " + paramJson);
			long start = System.currentTimeMillis();
			String resp = HttpClientUtils.postAppJson(url, new HashMap<String, String>(), params);
            long end = System.currentTimeMillis();
			logger.info(String.format("textSimilar takes time: %sms", (end - start)));
			logger.info("textSimilar resp: " + resp);
			// A result parsed as null is reported with the raw response; a non-zero code is
			// reported with the service's err text.
			SimilarTextResult result = SerializationUtils.fromJsonString(resp, SimilarTextResult.class);
			if(result == null){
				throw new KDBizException(String.format(ResManager.loadKDString("文本相似计算失败,%s", "SimilarServiceImpl_0", "data-idi-core", new Object[0]), resp));
			}
			if(result.getCode() != 0){
				throw new KDBizException(String.format(ResManager.loadKDString("文本相似计算失败,%s", "SimilarServiceImpl_0", "data-idi-core", new Object[0]), result.err));
			}
			return result.getSimilarTextSeqs();
		} catch (IOException e) {
			throw new KDBizException(e,new ErrorCode("",ResManager.loadKDString("文本相似计算遇到问题", "SimilarServiceImpl_1", "data-idi-core", new Object[0])));
		}
	}
	
	private String getServiceUrl(){
		return ServerInfo.getAIHost() + "/repeatexpense";
	}
	
	/**
	 * Holds the parsed reply: the status code, the err message on failure, and similarTextSeqs on
	 * success.
	 */
	protected static class SimilarTextResult{
		private int code;
		private String err;
		private List<Integer> similarTextSeqs;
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
		public List<Integer> getSimilarTextSeqs() {
			return similarTextSeqs;
		}
		public void setSimilarTextSeqs(List<Integer> similarTextSeqs) {
			this.similarTextSeqs = similarTextSeqs;
		}
	}
}
