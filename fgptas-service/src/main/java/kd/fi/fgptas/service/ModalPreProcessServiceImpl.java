/*
 * Serves two lookups by delegating directly: the audit element info of attachment templates for a
 * collection of bill ids, and the attachment pre-processing result for one bill id.
 */
package kd.fi.fgptas.service;

import java.util.Collection;
import java.util.Map;

import kd.fi.fgptas.business.audit.BillAttachPreProcessHelper;
import kd.fi.fgptas.business.audit.attachtemplate.AttachTemplateHelper;

/**
 * 附件类型元素化丰富服务接口
 *
 */
public class ModalPreProcessServiceImpl implements IModalPreProcessService {

    @Override
    public Map<Long, Map<String, Object>> queryAuditElement(Collection<Long> billIds) {
        return AttachTemplateHelper.getAttachTemplateAuditElementInfo(billIds);
    }

    @Override
    public Map<String, Object> getPreProcessResult(Long billId) {
        return BillAttachPreProcessHelper.getPreProcessResult(billId);
    }
}
