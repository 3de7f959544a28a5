package kd.fi.fgptas.service;

import java.util.List;
import java.util.Map;

/**
 * Entry points of the bill audit logic component.
 */
public interface IBillAuditService {

    /**
     * Three-argument form without schema numbers; the four-argument form carries recheck and
     * schema numbers.
     */
    @Deprecated
    boolean gptAudit(String entityNumber, Object billId, boolean fromCheck);

    /**
     * 单据审核组件的入口
     * @param entityNumber 单据主实体编码
     * @param billId 单据id
     * @param recheck 是否为复检 true-复检 false-非复检
     * @param schemaNumbers 洞察方案编码
     * @return 执行结果
     */
    boolean gptAudit(String entityNumber, Object billId, boolean recheck, List<String> schemaNumbers);

    /**
     * 单据审核逻辑组件入口
     * @param param 单据审核参数（BillAuditHelperParam 的 JSON）
     * @return 执行结果
     */
    boolean gptAudit(String param);

    /**
     * 单据审核逻辑组件批量入口
     * @param params 单据审核参数列表（BillAuditHelperParam 的 JSON 数组）
     * @return 执行结果
     */
    boolean batchGptAudit(String params);

    /**
     * 手动重试单据审核
     * @param entityNumber 单据主实体编码
     * @param pkId 单据id
     * @param scope 重试范围
     * @return 执行结果 key:execute_status 执行结果 value: true 成功 false 失败 key: message 执行消息 value:执行消息
     */
    Map<String, Object> manualRetryBillAudit(String entityNumber, Object pkId, String scope);

}
