/*
 * Turns one record's stored values into JSON whose keys are field display names. toDisplayName
 * splits the requested comma-separated field paths into groups by first segment: each collection
 * property gets its own group and all other fields share one. It then queries the record by id
 * once per group, serializes each returned row, strips type markers, and renames every requested
 * path key to the dotted display names that fillPropDisplayName builds. The JSON of all rows is
 * joined with commas.
 */
package kd.fi.fgptas.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务含义反序列化工具类
 */
public class DynamicObjectUtil {

    private static final Log log = LogFactory.getLog(DynamicObjectUtil.class);

    /**
     * 根据字段内容映射业务含意
     *
     * @param mulField  逗号分隔的需要进行业务含意转换的字段信息
     * @param entityNumber table unique code
     * @param pk        row unique id
     * @return str
     */
    public static String toDisplayName(String mulField, String entityNumber, Object pk) {
        // Blank input returns an empty string without loading metadata or querying.
        if (StringUtils.isBlank(mulField)) {
            return "";
        }
        // 基础字段 和 follow引用的collection子字段，合并基础字段到base,子表字段按照子表id 聚合子表字段 重新查库
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String[] fields = mulField.split(",");
        String basicKey = "basic";
        Map<String, List<String>> fieldSet = new HashMap<>(8);
        for (String field : fields) {
            // Only the first segment decides the group, so "entry.amount" and "entry.date" go to
            // group "entry" when entry is a collection property, while "billno" and "org.name" go
            // to "basic".
            String[] props = field.trim().split("\\.");
            String prop = props[0];
            if (StringUtils.isBlank(prop)) {
                continue;
            }

            List<String> propList;
            // A name that is not a collection property, including one the type does not return,
            // goes to the basic group.
            if (dataEntityType.getProperty(prop) instanceof DynamicCollectionProperty) {
                propList = fieldSet.computeIfAbsent(prop, key -> new ArrayList<>(16));
            } else {
                propList = fieldSet.computeIfAbsent(basicKey, key -> new ArrayList<>(16));
            }
            propList.add(field);
        }

        StringJoiner sj = new StringJoiner(",");
        // The groups come from a HashMap, so the order of the groups in the output is not fixed.
        for (List<String> value : fieldSet.values()) {
            String queryField = String.join(",", value);

            DynamicObjectCollection dataCollection = null;
            try {
                // One query per group, filtered on id equal to pk with at most 2000 rows, and each
                // returned row is serialized separately.
                dataCollection = QueryServiceHelper.query(entityNumber, queryField, new QFilter("id", "=", pk).toArray(), null, 2000);
            } catch (Exception e) {
                log.error("invalid queryField:"+queryField, e);
            }
            if (dataCollection == null) {
                // The same message is logged when the query threw.
                log.error(entityNumber + "_" + pk + " is not exist!!");
                continue;
            }
            for (DynamicObject dataEntity : dataCollection) {
                // 输出json结构对象
                DynamicObjectSerializationBinder b = new DynamicObjectSerializationBinder(dataEntity.getDynamicObjectType());
                b.setOnlyDbProperty(false);
                DcJsonSerializer jsr = new DcJsonSerializer(b);
                String result = jsr.serializeToString(dataEntity, null);
                // Removes "_Type_" entries whether they come before or after the other keys; the
                // non-greedy match stops at the first closing quote.
                result = result.replaceAll("\"_Type_\":\".*?\",", "").replaceAll(",\"_Type_\":\".*?\"", "");
                // Loops over every requested field, not just this group's, so keys belonging to
                // other groups are simply not found. A quoted trimmed path followed by a colon,
                // such as "org.name":, becomes its display-name key, and fields whose name cannot
                // be resolved keep their original key.
                for (String field : fields) {
                    String[] props = field.trim().split("\\.");
                    StringBuilder displayNameBuilder = fillPropDisplayName(dataEntityType, props);
                    if (displayNameBuilder != null) {
                        result = result.replace("\"" + field.trim() + "\":", "\"" + displayNameBuilder + "\":");
                    }
                }
                sj.add(result);
            }
        }
        return sj.toString();
    }


    /**
     * Walks the path one segment at a time. The first segment is looked up on dt, and later
     * segments are looked up on the complex type of a reference property or on the item type of a
     * collection property. Any other property kind in the middle of the path, or an unknown
     * segment, returns null. Display names are joined with dots, so ["entry","amount"] gives the
     * entry's name, then ".", then the amount's name.
     */
    private static StringBuilder fillPropDisplayName(DynamicObjectType dt, String[] p) {
        StringBuilder subPropDesc = new StringBuilder();
        IDataEntityProperty property = null;
        for (String s : p) {
            if (property == null) {
                property = dt.getProperties().get(s);
            } else if (property instanceof IComplexProperty) {
                property = ((IComplexProperty) property).getComplexType().getProperties().get(s);
            } else if(property instanceof DynamicCollectionProperty){
                property = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType().getProperties().get(s);
            }
            else{
                return null;
            }
            if (property == null) {
                return null;
            }
            if (subPropDesc.length() > 0) {
                //拼接子实体分隔符.
                subPropDesc.append(".");
            }
            subPropDesc.append(property.getDisplayName());
        }
        return subPropDesc;
    }

}
