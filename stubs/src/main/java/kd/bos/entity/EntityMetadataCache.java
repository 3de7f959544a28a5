// Stand-in for the Kingdee Cosmic platform: entity types built from classpath metadata/<entity>.json (unknown entity throws).
package kd.bos.entity;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = TYPES.get(entityNumber);
        if (type == null) {
            type = load(entityNumber);
            TYPES.put(entityNumber, type);
        }
        return type;
    }

    /** True when metadata/<entity>.json is on the classpath. */
    public static boolean exists(String entityNumber) {
        return entityNumber != null && !entityNumber.isEmpty()
                && EntityMetadataCache.class.getClassLoader().getResource("metadata/" + entityNumber + ".json") != null;
    }

    private static MainEntityType load(String entity) {
        if (!exists(entity)) {
            throw new KDBizException(String.format("元数据不存在：%s（metadata/%s.json）", entity, entity));
        }
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".json")) {
            JsonNode root = new ObjectMapper().readTree(in);
            boolean stringPk = "string".equals(root.path("pkType").asText("long"));
            MainEntityType type = new MainEntityType(entity, caption(root, entity), stringPk);
            type.addProperty(new FieldProp("id", stringPk ? "text" : "long", new LocaleString("ID"), null));
            fill(type, root, entity);
            return type;
        } catch (java.io.IOException e) {
            throw new KDBizException("元数据读取失败：" + entity + "：" + e.getMessage());
        }
    }

    private static LocaleString caption(JsonNode node, String name) {
        return new LocaleString(node.path("caption").asText(name));
    }

    private static void fill(DynamicObjectType type, JsonNode node, String path) {
        for (Iterator<Map.Entry<String, JsonNode>> it = node.path("fields").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> f = it.next();
            String name = f.getKey();
            JsonNode def = f.getValue();
            String t = def.path("type").asText("text");
            Object dflt = def.has("default") ? new ObjectMapper().convertValue(def.get("default"), Object.class) : null;
            if ("basedata".equals(t)) {
                type.addProperty(new BasedataProp(name, def.path("entity").asText(), caption(def, name), dflt));
            } else if ("mulbasedata".equals(t) || "attachment".equals(t)) {
                String ref = def.path("entity").asText("attachment".equals(t) ? "bos_attachment" : "");
                DynamicObjectType item = new DynamicObjectType(path + "." + name, caption(def, name));
                item.addProperty(new FieldProp("id", "long", new LocaleString("ID"), null));
                item.addProperty(new BasedataProp("fbasedataid", ref, caption(def, name), null));
                type.addProperty(new MulBasedataProp(name, ref, item, caption(def, name)));
            } else {
                type.addProperty(new FieldProp(name, t, caption(def, name), dflt));
            }
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = node.path("entries").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            DynamicObjectType item = new DynamicObjectType(e.getKey(), caption(e.getValue(), e.getKey()));
            item.addProperty(new FieldProp("id", "long", new LocaleString("ID"), null));
            item.addProperty(new FieldProp("seq", "integer", new LocaleString("序号"), null));
            fill(item, e.getValue(), path + "." + e.getKey());
            type.addProperty(new EntryProp(e.getKey(), item, caption(e.getValue(), e.getKey())));
        }
    }
}
