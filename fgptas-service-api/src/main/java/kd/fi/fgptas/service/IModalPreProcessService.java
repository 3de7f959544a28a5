package kd.fi.fgptas.service;

import java.util.Collection;
import java.util.Map;

/**
 * Preprocessing results can be read in bulk, keyed by bill id, or per bill.
 */
public interface IModalPreProcessService {
    /**
     * 查询智能预处理结果
     * @param billIds 单据id
     * @return 智能预处理结果
     */
    Map<Long, Map<String,Object>> queryAuditElement(Collection<Long> billIds);

    /**
     * 获取智能预处理结果
     * @param billId 单据id
     * @return 智能预处理结果
     */
    Map<String, Object> getPreProcessResult(Long billId);
}
