/*
 * Defines keyword detection over text and picks the implementation from the keywordprovider system
 * parameter. The shared default methods mask whitelisted phrases before detection, and let callers
 * skip detection when nothing but masks remains.
 */
package kd.fi.fgptas.business.audit.data.idi.engine.ai.service;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fgptas.business.audit.data.idi.data.sysparam.KeyWordProviderEnum;
import kd.fi.fgptas.business.audit.data.idi.util.SystemParamHelper;

public interface IKeywordDetect {
	/**
	 * Only the idi setting selects the local trie matcher; nlp, a missing value or any
	 * unrecognised value falls back to the remote service implementation.
	 */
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
            if(StringUtils.isBlank(whitelist)){
                continue;
            }
            // Each whitelist phrase becomes a regex of its quoted words joined by optional
            // whitespace, so "Foo Bar" matches both "foobar" and "foo   bar" in the lowercased
            // text.
            String newWhitelist = Arrays.stream(whitelist.trim().toLowerCase(Locale.ENGLISH).split(regex)).map(Pattern::quote).collect(Collectors.joining("\\s*"));
            tempStr = tempStr.replaceAll(newWhitelist, "@@@");
        }
        return tempStr;
    }

    /**
     * True only for a non-empty run of @ characters, meaning the text was made entirely of masks,
     * such as "@@@@@@".
     */
    default boolean notNecessaryDetect(String text){
        return text.matches("^@+$");
    }

}
