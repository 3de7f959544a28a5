/*
 * Checks that FileAnalysisService.generateBillAudit, called with only an entityNumber, answers
 * code "400" and a message naming the missing entityId.
 */
package kd.fi.fgptas.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.DispatchServiceHelper;

class FileAnalysisServiceTest {

    @Test
    void generateBillAuditNamesMissingEntityId() {
        JSONObject r = JSON.parseObject((String) DispatchServiceHelper.invokeBizService("fi", "fgptas",
                "FileAnalysisService", "generateBillAudit", "{\"entityNumber\":\"er_dailyreimbursebill\"}"));
        assertEquals("400", r.getString("code"));
        assertEquals("缺少参数：entityId", r.getString("message"));
    }
}
