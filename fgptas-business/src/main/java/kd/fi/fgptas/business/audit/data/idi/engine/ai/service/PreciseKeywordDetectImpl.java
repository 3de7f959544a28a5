/*
 * Detects keywords locally with an Aho-Corasick trie instead of making a remote call. Keywords and
 * text are both lowercased and stripped of all whitespace before matching, so the keyword "Bad
 * Word" finds "badword" and "bad  word". Whitelist masking runs on the normalized text. Tries are
 * kept in a static concurrent map keyed by model id and shared by every instance.
 */
package kd.fi.fgptas.business.audit.data.idi.engine.ai.service;

import com.cronutils.utils.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.util.StringUtils;

import org.ahocorasick.trie.Emit;
import org.ahocorasick.trie.Trie;

public class PreciseKeywordDetectImpl implements IKeywordDetect{

    private static Map<String, Trie> modelMap = new ConcurrentHashMap<>();

    @Override
    public List<String> detect(String text, String modelId, List<String> keywords, List<String> whitelists) {
        if(StringUtils.isEmpty(text)){
            return new ArrayList<>(1);
        }
        String normalizedText = trimIllegalChar(text);
        String secondText = handleWhiteList(normalizedText, whitelists);
        // If only masks remain after normalization, there is nothing to match; for example,
        // whitelist "abc" on text "A B C" gives "@@@".
        if(notNecessaryDetect(secondText)){
            return new ArrayList<>(1);
        }
        // Throws when keywords is null or empty, so an empty keyword list fails instead of
        // returning no matches.
        Preconditions.checkArgument(keywords != null && keywords.size() > 0, "keywords is Empty");
        Trie trie = createModel(modelId, keywords, false);
        Collection<Emit> emits = trie.parseText(secondText.toLowerCase());
        List<String> result = new ArrayList<>(emits.size());
        if(!emits.isEmpty()){
            // Each emit is one occurrence, so a keyword found twice appears twice in the result.
            for (Emit emit : emits) {
                result.add(emit.getKeyword());
            }
        }
        return result;
    }

    public static String trimIllegalChar(String text){
        String s1 = text.toLowerCase(Locale.ENGLISH).replaceAll(regex, "");
        StringBuilder sb = new StringBuilder(s1.length());
        char[] characters = s1.toCharArray();
        int len = characters.length;
        for (int i = 0; i < len; i++){
            sb.append(characters[i]);
        }
        return sb.toString();
    }

    /**
     * With rebuild true, the trie is rebuilt and stored under modelId. Otherwise the stored trie
     * is reused; if none exists, one is built from keywords for this call only and is not stored.
     */
    public static Trie createModel(String modelId, List<String> keywords, boolean rebuild){
        Trie trie;
        if (rebuild) {
            trie = createModel(keywords);
            modelMap.put(modelId, trie);
        }else{
            trie = modelMap.get(modelId);
            if(trie == null){
                trie = createModel(keywords);
            }
        }
        return trie;
    }

    private static Trie createModel(List<String> keywords) {
        Trie trie = new Trie();
        for (String keyword : keywords) {
            String newKeyword =keyword.toLowerCase(Locale.ENGLISH).replaceAll(regex, "");
            trie.addKeyword(newKeyword);
        }
        return trie;
    }
}
