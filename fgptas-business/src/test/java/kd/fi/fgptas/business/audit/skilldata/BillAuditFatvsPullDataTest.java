/*
 * Checks that BillAuditFatvsPullData.pullData counts stored bill audits and audit configs for a
 * one-day window ending now. Of four audits, two have runtimestatus 3 and a modify time inside
 * start..end, one of them exactly at end. A third status-3 audit lies a day before start, and one
 * status-4 audit is at end. Of two configs, one is enabled. The expected result is total 2, the
 * window start as date, and the items fjshdjl=3 and zcdjlxgs=1.
 */
package kd.fi.fgptas.business.audit.skilldata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BillAuditFatvsPullDataTest {

    @Test
    void countsTheStoredAuditsInTheWindowAndTheEnabledConfigs() {
        DataStore.reset();
        // 24 × 60 × 60 × 1000 milliseconds.
        long day = 86400000L;
        // start is exactly one day before end.
        Date end = new Date(), start = new Date(end.getTime() - day);
        save("fgptas_billaudit", "runtimestatus", "3", "modifytime", new Date(end.getTime() - 1000));
        save("fgptas_billaudit", "runtimestatus", "3", "modifytime", end);
        // Modified a full day before start, outside the window.
        save("fgptas_billaudit", "runtimestatus", "3", "modifytime", new Date(start.getTime() - day));
        // Inside the window, but with status 4.
        save("fgptas_billaudit", "runtimestatus", "4", "modifytime", end);
        save("fgptas_auditconfig", "enable", "1");
        save("fgptas_auditconfig", "enable", "0");

        SkillRunResult result = new BillAuditFatvsPullData().pullData(new SkillRunContext("fjsh", start, end));

        assertEquals(2, result.getTotalCount());
        assertEquals(start, result.getDate());
        // Items are expected in this order, each rendered as number=value.
        assertEquals("[fjshdjl=3, zcdjlxgs=1]", result.getData().stream().map(m -> m.get("number") + "=" + m.get("value"))
                .collect(java.util.stream.Collectors.toList()).toString());
    }

    private static void save(String entity, Object... fieldValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
