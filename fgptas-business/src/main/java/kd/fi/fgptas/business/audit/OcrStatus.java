/*
 * OCR states keyed by the letters "A" to "D", with keyOf returning null for unmatched keys and two
 * checks that also read an error message for the no-attachment error code.
 */
package kd.fi.fgptas.business.audit;

import java.util.Arrays;
import java.util.Optional;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;

public enum OcrStatus {

    NEW("A"),
    RUNNING("B"),
    SUCCESS("C"),
    FAIL("D");

    String key;
    OcrStatus(String key) {
        this.key = key;
    }

    public static OcrStatus keyOf(String key) {
        Optional<OcrStatus> exist = Arrays.stream(OcrStatus.values()).filter(s->s.key.equals(key)).findFirst();
        return exist.orElseGet(()->null);
    }

    public String getKey() {
        return key;
    }

    /**
     * A FAIL whose message contains the no-attachment code is not repairable; isFinished treats
     * that same message as finished whatever the status, and a blank or null message leaves the
     * status alone to decide.
     */
    public static boolean isRepairable(OcrStatus status, String errorMsg) {
        boolean noAtt = false;
        if (StringUtils.isNotBlank(errorMsg)) {
            noAtt = (errorMsg.contains(AuditErrorCode.NO_ATTACHMENT.getCode()));
        }
        return (status == OcrStatus.FAIL) && !noAtt;
    }

    public static boolean isFinished(OcrStatus status, String errorMsg) {
        boolean noAtt = false;
        if (StringUtils.isNotBlank(errorMsg)) {
            noAtt = (errorMsg.contains(AuditErrorCode.NO_ATTACHMENT.getCode()));
        }
        return (status == OcrStatus.SUCCESS) || noAtt;
    }
}
