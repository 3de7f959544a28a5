/*
 * Helpers that flatten OCR field arrays into plain values, where each element is an object with a
 * word and, for table columns, a row. getFirstValue4Array yields one field value.
 * getRollInvoiceItems turns one column into a row-keyed map that also holds a -1 entry naming the
 * output key. buildCommodity or buildCommodityArray then joins several such maps into one JSON
 * object per row.
 */
package kd.fi.fgptas.business.audit.baidu.structure;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.OptionalInt;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BaiDuStructUtil {
    
    private static final Log log = LogFactory.getLog(BaiDuStructUtil.class);
    
    public static String getFirstValue4Array(JSONArray array) {
        log.info("getFirstValue4Array.input " + array);
        if (array != null && !array.isEmpty()) {
            // Only the first element counts, and its word is null when that element lacks one; a
            // null or empty array gives an empty string instead.
            JSONObject first = array.getJSONObject(0);
            return first.getString("word");
        } 
        return "";    
    }


    public static Map<String, JSONObject> getRollInvoiceItems(JSONArray array, String keyName) {
        log.info("getRollInvoiceItems.input " + array);
        Map<String, JSONObject> resultMap = new LinkedHashMap<>(8);
        if (array != null && !array.isEmpty()) {
            for (Object o : array) {
                JSONObject obj = (JSONObject) o;
                JSONObject transObj = new JSONObject();
                transObj.put("keyName", keyName);
                transObj.put("value", obj.getString("word"));
                // A later element with the same row replaces the earlier value but keeps the first
                // position in insertion order. Example: [{row:"1",word:"Pen"}] with commodity_name
                // gives {"1":{keyName:commodity_name,value:Pen},"-1":{keyName:commodity_name}}.
                resultMap.put(obj.getString("row"), transObj);
            }
            JSONObject keyNameJsonObj = new JSONObject();
            keyNameJsonObj.put("keyName", keyName);
            // The -1 entry carries only the key name, letting buildCommodityArray write an empty
            // value for a missing row; it also means the returned map is never empty.
            resultMap.put("-1", keyNameJsonObj);
            return  resultMap;
        }
        JSONObject keyNameJsonObj = new JSONObject();
        keyNameJsonObj.put("keyName", keyName);
        resultMap.put("-1", keyNameJsonObj);
        return resultMap;
    }
    
    public static JSONArray buildCommodity(Map<String, JSONObject> commodityNameMap, Map<String, JSONObject> commodityNumMap,
                                            Map<String,  JSONObject> commodityPriceMap, Map<String, JSONObject> commodityAmountMap) {
        JSONArray array = new JSONArray();

        // Maps from getRollInvoiceItems always contain -1, so this early return only applies to
        // maps built elsewhere.
        if (commodityNameMap.isEmpty()) {
            return array;
        }

        for (Map.Entry<String, JSONObject> nameEntry : commodityNameMap.entrySet()) {
            String row = nameEntry.getKey();
            // "-1" only carries the key name, not a commodity row
            if ("-1".equals(row)) {
                continue;
            }
            JSONObject item = new JSONObject();
            JSONObject name = nameEntry.getValue();
            item.put(name.getString("keyName"), name.getString("value"));
            // Example: names in rows 1 and 2 with a count only in row 1 give
            // [{commodity_name:Pen,commodity_num:3},{commodity_name:Ink}]; missing cells are left
            // out rather than blank.
            JSONObject number = commodityNumMap.get(row);
            if (number != null) {
                item.put(number.getString("keyName"), number.getString("value"));
            }
            JSONObject price = commodityPriceMap.get(row);
            if (price != null) {
                item.put(price.getString("keyName"), price.getString("value"));
            }
            JSONObject amount = commodityAmountMap.get(row);
            if (amount != null) {
                item.put(amount.getString("keyName"), amount.getString("value"));
            }
            array.add(item);
        }
        return array;
    }

    /**
     * 构建商品
     */
    public static JSONArray buildCommodityArray(Map<String, JSONObject>... commodityMaps) {
        JSONArray array = new JSONArray();
        if (commodityMaps.length == 0) {
            return array;
        }

        // Rows run from 1 to this maximum, so names in rows 1 and 3 with a count in row 2 give
        // three items, with absent cells set to "" under the -1 entry's key name. Every map
        // therefore needs a -1 entry.
        int maxRow = findMaxRow(commodityMaps);

        for (int i = 1; i < maxRow + 1; i++) {
            String row = String.valueOf(i);
            JSONObject item = new JSONObject();
            for (Map<String, JSONObject> commodity : commodityMaps) {
                JSONObject jsonObject = commodity.get(row);
                if (jsonObject != null) {
                    item.put(jsonObject.getString("keyName"), jsonObject.getString("value"));
                } else {
                    JSONObject nameJsonObj = commodity.get("-1");
                    item.put(nameJsonObj.getString("keyName"), "");
                }
            }
            array.add(item);
        }
        return array;
    }

    private static int findMaxRow(Map<String, JSONObject>... commodityMaps) {
        int maxRow = 0;
        for (Map<String, JSONObject> map : commodityMaps) {
            // Every key must parse as an integer. -1 never raises the maximum, which starts at 0,
            // so maps holding only -1 produce no rows.
            OptionalInt hasInfo = map.keySet().stream().mapToInt(Integer::parseInt).max();
            if (hasInfo.isPresent()) {
                int max = hasInfo.getAsInt();
                maxRow = Math.max(max, maxRow);
            }
        }
        return maxRow;
    }
    
}
