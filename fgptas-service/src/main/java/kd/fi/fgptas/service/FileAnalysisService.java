/*
 * Microservice entry points that take a JSON string of business parameters and always answer with
 * a JSON string built by APIResultHelper. Both public methods first run validateError, which
 * parses the JSON and checks the required keys, and they continue only when it returns null.
 * generateBillAudit then sets a default for useFgptasUser, binds the JSON to BillAuditHelperParam
 * and pre-builds the bill audit, turning failures into error replies. getBillAudit loads the
 * stored audit for an entity id and config id and returns it as a one-element list.
 */
package kd.fi.fgptas.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.BillAuditResult;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.audit.pojo.BillAuditDTO;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;
import kd.fi.fgptas.common.enums.FgptasErrorCode;
import kd.fi.fgptas.common.helper.APIResultHelper;

public class FileAnalysisService implements IFileAnalysisService {

    private final static Log log = LogFactory.getLog(FileAnalysisService.class);

    @Override
    public String generateBillAudit(String bizParams) {
        Map<String, Object> apiResult = validateError(bizParams, "entityId", "entityNumber");
        if (apiResult != null) {
            return SerializationUtils.toJsonString(apiResult);
        }
        // This line is reached only after validateError has parsed the JSON into an object holding
        // entityId and entityNumber, so this second parse sees the same object.
        bizParams = changeParams(bizParams);
        BillAuditHelperParam parameter = toParameter(bizParams);
        if (parameter == null) {
            return SerializationUtils.toJsonString(APIResultHelper.buildErr(
                    FgptasErrorCode.ERROR_TIP, "Check the bizParams format and retry."));
        }
        try {
            BillAuditResult billAuditResult = BillAuditHelper.preBuildBillAudit(parameter);
            if (billAuditResult.isSuccess()) {
                return SerializationUtils.toJsonString(APIResultHelper.buildOk(billAuditResult.getData()));
            } else {
                return SerializationUtils.toJsonString(APIResultHelper.buildErr(
                        FgptasErrorCode.ERROR_TIP, billAuditResult.getError().getMessage()));
            }
        } catch (Exception e) {
            // A KDException keeps its own error code and message in the reply, while any other
            // exception is reported as ERROR_TIP with its message.
            if (e instanceof KDException) {
                return SerializationUtils.toJsonString(APIResultHelper.buildErr((KDException) e));
            } else {
                return SerializationUtils.toJsonString(APIResultHelper.buildErr(
                        FgptasErrorCode.ERROR_TIP, e.getMessage()));
            }
        }

    }

    @Override
    public String getBillAudit(String bizParams) {
        Map<String, Object> apiResult = validateError(bizParams, "entityId", "configId");
        if (apiResult != null) {
            return SerializationUtils.toJsonString(apiResult);
        }
        JSONObject bizParamsObject = JSON.parseObject(bizParams);
        // There is no try block here, so an exception from loading or converting propagates to the
        // caller instead of becoming an error reply.
        DynamicObject billAudit = FGPTASAuditHelper.loadBillAudit(bizParamsObject.get("entityId"), bizParamsObject.get("configId"));
        BillAuditDTO billAuditDTO = BillAuditDTO.fromDynamicObject(billAudit);
        return SerializationUtils.toJsonString(APIResultHelper.buildOk(Collections.singletonList(billAuditDTO)));
    }

    /**
     * Adds useFgptasUser true only when the key is absent, so {"entityId":1,"entityNumber":"X"}
     * gains the flag while an explicit "useFgptasUser":false is kept.
     */
    private String changeParams(String bizParams) {
        JSONObject bizParamsObject = JSON.parseObject(bizParams);
        if (!bizParamsObject.containsKey("useFgptasUser")) {
            bizParamsObject.put("useFgptasUser", true);
        }
        return bizParamsObject.toString();
    }

    /**
     * Returns null when the JSON parses and every required key is present. Otherwise it returns a
     * MISS_ARGUMENTS reply listing the absent keys, or an ERROR_TIP reply carrying the parse
     * exception's message.
     */
    private Map<String, Object> validateError(String bizParams, String... mustInputs) {
        log.info("微服务参数：" + bizParams);
        Map<String, Object> apiResult = null;
        try {
            JSONObject bizParamsObject = JSON.parseObject(bizParams);
            String absentFields = checkMustInput(bizParamsObject, mustInputs);
            if (StringUtils.isNotBlank(absentFields)) {
                log.error("缺失以下字段：" + absentFields);
                // 必填字段不存在
                apiResult = APIResultHelper.buildErr(FgptasErrorCode.MISS_ARGUMENTS, absentFields);
            }
        } catch (Exception e) {
            log.error("API前置校验失败", e);
            apiResult = APIResultHelper.buildErr(FgptasErrorCode.ERROR_TIP, e.getMessage());
        }
        return apiResult;
    }


    /**
     * Joins the absent field names with commas; when none are absent the joiner yields an empty
     * string, which isNotBlank treats as no error. For example, {"entityId":5} checked for
     * entityId and entityNumber gives "entityNumber", and a null object gives
     * "entityId,entityNumber".
     */
    private String checkMustInput(JSONObject bizParamsObject, String... fields) {
        if (fields == null || fields.length == 0) {
            return null;
        }
        StringJoiner absentField = new StringJoiner(",");
        for (String field : fields) {
            if (bizParamsObject == null || !bizParamsObject.containsKey(field)) {
                absentField.add(field);
            }
        }
        return absentField.toString();
    }

    /**
     * Binding failures are logged and turned into null, which generateBillAudit reports as a
     * format error reply.
     */
    private BillAuditHelperParam toParameter(String bizParams) {
        try {
            return SerializationUtils.fromJsonString(bizParams, BillAuditHelperParam.class);
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }
}
