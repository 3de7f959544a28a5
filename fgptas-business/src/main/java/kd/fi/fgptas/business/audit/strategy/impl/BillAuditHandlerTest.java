/*
 * Implements the post-audit callback by only logging the forceAll flag, bill id, entity number and
 * previous result id it receives, with no other effect.
 */
package kd.fi.fgptas.business.audit.strategy.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.fi.fgptas.extpoint.attachment.IBillAuditHandler;

public class BillAuditHandlerTest implements IBillAuditHandler {


    private static final Log log = LogFactory.getLog(BillAuditHandlerTest.class);

    @Override
    public void afterExecuteBillAudit(boolean forceAll, Object billId, String entityNumber, long preResultId) {
        log.info("afterExecuteBillAudit, forceAll = " + forceAll + ", billId = " + billId + ", entityNumber = " + entityNumber + ", preResultId = " + preResultId);


    }
}
