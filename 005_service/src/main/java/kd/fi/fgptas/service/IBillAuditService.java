package kd.fi.fgptas.service;

import java.util.List;
import java.util.Map;

public interface IBillAuditService {

    @Deprecated
    boolean gptAudit(String billNo, Object billId, boolean fromCheck);

    /**
     * 单据审核组件的入口
     * @param entityNumber 单据主实体编码
     * @param billId 单据id
     * @param recheck 是否为复检 true-复检 false-非复检
     * @param elements 可选配置，要素列表 一期文档中定义的三类要素 单据信息、单据交易信息、异常交易需求 中的所有要素字段标识 去掉实体编码前缀
     * @return 执行结果
     */
    boolean gptAudit(String entityNumber, Object billId, boolean recheck, List<String> elements);

    /**
     * 单据审核逻辑组件入口
     * @param billId 单据id
     * @return 执行结果
     */
    boolean gptAudit(String billId);

    /**
     * 单据审核逻辑组件批量入口
     * @param billId 按队列传进来的单据id，用于创建job，后续都使用job
     * @return 执行结果
     */
    boolean batchGptAudit(String billId);

    /**
     * 手动重试单据审核
     * @param entityNumber 单据主实体编码
     * @param pkId 单据id
     * @param adviceContent 院方意见
     * @return 执行结果 key:execute_status 执行结果 value: true 成功 false 失败 key: message 执行消息 value:执行消息
     */
    Map<String, Object> manualRetryBillAudit(String entityNumber, Object pkId, String adviceContent);

}
