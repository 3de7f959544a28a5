/*
 * Supplies shared settings for the AI service clients: the service host, read from a JVM system
 * property, and request-context ids added to outgoing parameters.
 */
package kd.fi.fgptas.business.audit.data.idi.engine.ai.service;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

class ServerInfo {

	private static final Log logger = LogFactory.getLog(ServerInfo.class);
	
	static String getAIHost(){
		String host = System.getProperty("ai.repeated_expense_service.url");
		String mesg = ResManager.loadKDString("智能财务AI服务器地址:", "ServerInfo_1", "data-idi-core", new Object[0]);
		logger.info(mesg + host);
		// The host is logged before this check, so a missing value still appears in the log, as
		// null.
		if(StringUtils.isEmpty(host)){
			throw new KDBizException(ResManager.loadKDString("智能财务AI服务器地址没有配置", "ServerInfo_0","data-idi-core", new Object[0]));
		}
		return host;
	}

	/**
	 * Puts traceId, accountId and tenantId from the current RequestContext into the given map,
	 * overwriting any entries with those keys.
	 */
	static void addAILogParam(Map<String, Object> paramMap){
		RequestContext requestContext = RequestContext.get();
		paramMap.put("traceId", requestContext.getTraceId());
		paramMap.put("accountId", requestContext.getAccountId());
		paramMap.put("tenantId", requestContext.getTenantId());
	}
}
