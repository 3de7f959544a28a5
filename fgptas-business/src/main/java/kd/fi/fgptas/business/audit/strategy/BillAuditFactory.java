/*
 * Chooses the audit strategy for an attachment type. Type 1 gives KmBillAudit when the
 * fgptas_km_audit_gp form metadata exists and RagBillAudit otherwise, and type 2 gives
 * OcrBillAudit. Any other value is logged and answered with the shared NullBillAudit.
 */
package kd.fi.fgptas.business.audit.strategy;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillAuditFactory {
    private final static Log log = LogFactory.getLog(BillAuditFactory.class);

    public static final String LONG_TEXT = "1";
    public static final String IMAGE = "2";


    public static AbsBillAudit newBillAudit(String type) {
        if (LONG_TEXT.equals(type)) {
            String formId = MetadataDao.getIdByNumber("fgptas_km_audit_gp", MetaCategory.Form);
            // Whether the form's metadata record exists in bos_formmeta decides between the two
            // long-text strategies.
            if (QueryServiceHelper.exists("bos_formmeta", formId)) {
                return new KmBillAudit();
            } else
                return new RagBillAudit();
        } else if (IMAGE.equals(type)) {
            return new OcrBillAudit();
        }
        log.error("unsupported file type:" + type);
        return AbsBillAudit.NullBillAudit;
    }
}
