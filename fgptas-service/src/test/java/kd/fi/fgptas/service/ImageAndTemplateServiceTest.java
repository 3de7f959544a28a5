/*
 * Exercises two dispatch services. IBillImageService.getBillImageDetail lists the image-system
 * scan files that task_billimagemap links to a bill. IModalPreProcessService.queryAuditElement
 * groups a template's audit elements. Each test resets the data store itself, and both go through
 * the generic call() helper, whose result type the caller picks.
 */
package kd.fi.fgptas.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.http.LoopbackServer;

class ImageAndTemplateServiceTest {

    @Test
    void imageServiceListsTheBillsImageFilesOrSaysItHasNone() {
        // The loopback server starts before the image-system config is saved, so that config can
        // take its URL.
        System.getProperties().putIfAbsent("fgptas.stub.port", "0");
        LoopbackServer.start();
        DataStore.reset();
        RequestContext.set(new RequestContext());
        save("imgsys_config", "number", "FPY", "imageurl", LoopbackServer.url() + "/fpy", "clientid", "c",
                "clientsecret", "s", "enable", true);
        save("imgsys_scanfile", "billno", "IMG-1", "fileid", "f1", "filename", "invoice.jpg", "fscantype", 1);
        // f1 has scan type 1; f2 has scan type 2 with upload mode 13. The expected output marks f1
        // as from the image system and f2 as not.
        save("imgsys_scanfile", "billno", "IMG-1", "fileid", "f2", "filename", "mail.pdf", "fscantype", 2, "uploadmode", 13);
        // Only bill 501 is mapped (by string id); bill 502 has no row and must get the failure
        // answer.
        save("task_billimagemap", "billid", "501", "imagenumber", "IMG-1", "imagestate", "1");

        Map<String, Object> image = call("IBillImageService", "getBillImageDetail", 501L);
        Map<String, Object> none = call("IBillImageService", "getBillImageDetail", 502L);

        Map<String, Object> detail = (Map<String, Object>) image.get("billImageDetail");
        assertEquals("IMG-1 [f1 invoice.jpg true, f2 mail.pdf false]", detail.get("imageNo") + " "
                + ((List<Map<String, Object>>) detail.get("imageDetailList")).stream().map(d -> d.get("fileId") + " "
                + d.get("fileName") + " " + d.get("fromImageSys")).collect(Collectors.toList()));
        // TreeMap sorts the keys, so msg comes before success and the string stays stable.
        assertEquals("{msg=未找到该单据的影像信息。, success=false}", new TreeMap<>(none).toString());
    }

    @Test
    void modalPreProcessServiceAnswersATemplatesGroupsAndElements() {
        DataStore.reset();
        DynamicObject group = save("fgptas_auditelement_group", "number", "items", "name", "明细");
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("fgptas_attachtemplate");
        template.getDynamicObjectCollection("auditelementgroup").addNew().set("fbasedataid_id", group.getPkValue());
        // An empty group number puts 金额 in the header group (not an entry); "items" puts 项目 in the
        // saved 明细 group with isEntry true. The field type codes 2 and 1 are answered as amount
        // and text.
        for (String[] e : new String[][]{{"", "amount", "金额", "2"}, {"items", "item_name", "项目", "1"}}) {
            DynamicObject row = template.getDynamicObjectCollection("entryentity").addNew();
            row.set("auditelementgroupno", e[0]);
            row.set("auditelementno", e[1]);
            row.set("auditelementname", e[2]);
            row.set("fieldtype", e[3]);
        }
        SaveServiceHelper.save(new DynamicObject[]{template});

        Map<Long, Map<String, Object>> info = call("IModalPreProcessService", "queryAuditElement",
                Arrays.asList((Long) template.getPkValue(), 9L));

        assertEquals("{" + template.getPkValue() + ":{details:[{auditElementList:[{elementName:金额,elementNo:amount,"
                + "fieldType:amount}],groupName:header,groupNo:header,isEntry:false},{auditElementList:[{elementName:项目,"
                + "elementNo:item_name,fieldType:text}],groupName:明细,groupNo:items,isEntry:true}]}}",
                JSON.toJSONString(info, SerializerFeature.MapSortField).replace("\"", ""));
    }

    private static <T> T call(String service, String method, Object arg) {
        // The return type is inferred at each call site, so a wrong expected type fails only at
        // the cast there.
        return DispatchServiceHelper.invokeBizService("fi", "fgptas", service, method, arg);
    }

    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        // Returns the instance that was passed to save; the tests read its primary key after
        // saving.
        return row;
    }
}
