// Stand-in for the Kingdee Cosmic platform's knowledge space (gptas KM) operations on the app's KM form
// fgptas_km_audit_gp, hooked to the operation stand-in (OperationServiceHelper registers them). Submit refuses a
// document whose parsed text (inputcontent_tag) is empty, as the KM's check does (e.g. a scanned PDF parsed without
// OCR), leaving it saved ("A"); audit builds the document's vectors: the VectorService stand-in searches
// inputcontent_tag itself, so audit only sets uploadstatus "S" when there is text to index, else "F".
package kd.bos.stub.km;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class KmOperations {
    private static final String KM = "fgptas_km_audit_gp";

    public static void register() {
        OperationServiceHelper.addAfterOperationHook(KM, "submit", km -> {
            if (blank(km)) {
                km.set("status", "A");
                DataStore.save(km);
                throw new KDBizException(String.format("知识文档%s没有解析到文本内容，不能提交", km.getString("number")));
            }
        });
        OperationServiceHelper.addAfterOperationHook(KM, "audit", km -> {
            km.set("uploadstatus", blank(km) ? "F" : "S");
            DataStore.save(km);
        });
    }

    private static boolean blank(DynamicObject km) {
        String text = km.getString("inputcontent_tag");
        return text == null || text.trim().isEmpty();
    }
}
