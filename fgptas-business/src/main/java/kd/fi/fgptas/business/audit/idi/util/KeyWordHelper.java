/*
 * Checks text against keyword and whitelist terms stored in keyword library records. detect loads
 * the terms for the given library ids, merging and de-duplicating them across libraries. It then
 * passes both lists, the text and the model id to the IKeywordDetect instance and returns that
 * result unchanged.
 */
package kd.fi.fgptas.business.audit.idi.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;
import kd.bos.util.StringUtils;
import kd.fi.fgptas.business.audit.data.idi.engine.ai.service.IKeywordDetect;

public class KeyWordHelper {




    /**
     *  检测当前图片或文本中是否包含关键字或白名单
     *
     * @param text         文本
     * @param modelId      模型ID
     * @param kwlibIds     关键词库id
     * @return 检测结果
     */
    public static List<String> detect(String text, String modelId, List<Long> kwlibIds) {
        Pair<List<String>, List<String>> keywordPair = getKeywords(kwlibIds);
        List<String> keywordList = keywordPair.getKey();
        List<String> whitelistList = keywordPair.getValue();

        return IKeywordDetect.getInstance().detect(text, modelId, keywordList, whitelistList);
    }

    /**
     *  根据关键词列表，获取关键字，白名单信息
     *
     * @param keywordLibraryIds  关键词库id
     * @return key-关键字，value-白名单
     */
    private static Pair<List<String>, List<String>> getKeywords(List<Long> keywordLibraryIds) {
        Set<String> keywordSet = new HashSet<>();
        Set<String> whitelistSet = new HashSet<>();

        // Duplicate ids collapse before the query, and a null id list throws NullPointerException
        // here. The try-with-resources closes the DataSet once all rows are read.
        Set<Long> idSet = new HashSet<>(keywordLibraryIds);
        QFilter filter = new QFilter("id", "in", idSet);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.data.idi.engine.KeywordDecisionExecutor",
                "idi_keyword_library", "keyword,whitelist", new QFilter[]{filter}, "id")) {

            for (Row row : dataSet) {
                String keywordStr = row.getString("keyword");
                stringToSet(keywordStr, keywordSet);

                String whitelistStr = row.getString("whitelist");
                stringToSet(whitelistStr, whitelistSet);
            }
        }

        // Both lists come from HashSets, so term order is unspecified.
        return new Pair<>(new ArrayList<>(keywordSet), new ArrayList<>(whitelistSet));
    }

    private static void stringToSet(String keywordStr, Set<String> keywordSet) {
        if (StringUtils.isNotEmpty(keywordStr)) {
            // 按横线分隔关键词
            String[] keywordArr = keywordStr.split("\\-");
            for (String kw : keywordArr) {
                if (StringUtils.isNotEmpty(kw)) {
                    keywordSet.add(kw);
                }
            }
        }
    }

}
