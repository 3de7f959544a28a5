// Stand-in for the Kingdee Cosmic platform: the attachments of bills, kept as bos_attachment rows (fbilltype = entity
// number, finterid = bill pk, fattachmentpanel, fattachmentname, fextname, fattachmentsize, ffileid = the file's path
// in the FileService stand-in, fuid, fcreatetime). An attachment is answered as a map {attPkId, name, url,
// relativeUrl, type, size, previewurl}; url and previewurl download the file from the loopback server (/files).
package kd.bos.servicehelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.http.LoopbackServer;

public class AttachmentServiceHelper {
    private static final String FIELDS = "id,finterid,fattachmentpanel,fattachmentname,fextname,fattachmentsize,ffileid";

    /** The bill's attachments by panel key. */
    public static Map<String, List<Map<String, Object>>> getAttachmentsForApi(String formId, Object pkId) {
        Map<String, List<Map<String, Object>>> byPanel = new LinkedHashMap<>();
        for (DynamicObject row : rows(formId, new Object[]{pkId}, null)) {
            byPanel.computeIfAbsent(row.getString("fattachmentpanel"), k -> new ArrayList<>()).add(toMap(row));
        }
        return byPanel;
    }

    /** The attachments of one panel of the bills, by bill pk (as a string). */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachKey,
                                                                      boolean includeTemp) {
        Map<String, List<Map<String, Object>>> byPk = new HashMap<>();
        for (DynamicObject row : rows(formId, pkIds, attachKey)) {
            byPk.computeIfAbsent(row.getString("finterid"), k -> new ArrayList<>()).add(toMap(row));
        }
        return byPk;
    }

    /** Adds bos_attachment rows; each map gives name, url (the file service path) and size. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> a : attachments) {
            String name = String.valueOf(a.get("name"));
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            row.set("fbilltype", formId);
            row.set("finterid", String.valueOf(pkId));
            row.set("fattachmentpanel", attachKey);
            row.set("fattachmentname", name);
            row.set("fextname", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
            row.set("fattachmentsize", a.get("size") == null ? 0L : Long.parseLong(String.valueOf(a.get("size"))));
            row.set("ffileid", a.get("url"));
            row.set("fuid", UUID.randomUUID().toString());
            row.set("fcreatetime", new Date());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private static List<DynamicObject> rows(String formId, Object[] pkIds, String attachKey) {
        List<String> pks = new ArrayList<>();
        for (Object pk : pkIds) {
            pks.add(String.valueOf(pk));
        }
        QFilter filter = new QFilter("fbilltype", "=", formId).and(new QFilter("finterid", "in", pks));
        if (attachKey != null) {
            filter = filter.and(new QFilter("fattachmentpanel", "=", attachKey));
        }
        return QueryServiceHelper.query("bos_attachment", FIELDS, new QFilter[]{filter}, "id");
    }

    private static Map<String, Object> toMap(DynamicObject row) {
        String path = row.getString("ffileid");
        String url;
        try {
            url = LoopbackServer.url() + "/files?path=" + URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        Map<String, Object> m = new HashMap<>();
        m.put("attPkId", row.getLong("id"));
        m.put("name", row.getString("fattachmentname"));
        m.put("url", url);
        m.put("relativeUrl", path);
        m.put("type", row.getString("fextname"));
        m.put("size", row.getLong("fattachmentsize"));
        m.put("previewurl", url);
        return m;
    }
}
