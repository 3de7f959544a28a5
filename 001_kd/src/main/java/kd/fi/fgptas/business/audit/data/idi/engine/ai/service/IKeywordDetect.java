package kd.fi.fgptas.business.audit.data.idi.engine.ai.service;

import java.util.List;
import java.util.Locale;

import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fgptas.business.audit.data.idi.data.sysparam.KeyWordProviderEnum;
import kd.fi.fgptas.business.audit.data.idi.util.SystemParamHelper;

public interface IKeywordDetect {
	static IKeywordDetect getInstance(){
		String keyWordProvider = (String) SystemParamHelper.getParam("keywordprovider");
		KeyWordProviderEnum keyWordProviderEnum = KeyWordProviderEnum.convert(keyWordProvider);
		if(keyWordProviderEnum == KeyWordProviderEnum.IDI) return new PreciseKeywordDetectImpl();
		else return new KeywordDetectImpl();
	}

    String regex = "\\s+";
	List<String> detect(String text, String modelId, List<String> keywords,List<String> whitelists);

    // Masks every whitelisted phrase with "@@@" so it is not reported as a keyword
    default String handleWhiteList(String text, List<String> whitelists){
	    if(StringUtils.isEmpty(text) || CollectionUtils.isEmpty(whitelists)){
	        return text;
        }
	    String tempStr = text.toLowerCase(Locale.ENGLISH);
        for (String whitelist : whitelists){
            String newWhitelist = whitelist.toLowerCase(Locale.ENGLISH).replaceAll(regex, "");
            tempStr = tempStr.replaceAll(newWhitelist, "@@@");
        }
        return tempStr;
    }

    default boolean notNecessaryDetect(String text){
        return text.matches("^@+$");
    }

}
