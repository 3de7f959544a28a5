/*
 * Logs the incoming document type code at info level, then resolves it through
 * AliTemplateType.match4String, so unknown codes yield OTHERS.
 */
package kd.fi.fgptas.business.audit.ali;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AliTemplateTypeJudgement{

    private static final Log log = LogFactory.getLog(AliTemplateTypeJudgement.class);

    public static AliTemplateType determineType(String number) {
        log.info("输入票据类型：" + number);
        return AliTemplateType.match4String(number);
    }
}
