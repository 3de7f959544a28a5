/*
 * Supplies statistics for the skill numbered fjsh and returns null for any other skill. The total
 * count is the number of fgptas_billaudit records with runtime status SUCCESS that were modified
 * inside the run window. The two data items report all SUCCESS bill audits with no time limit and
 * the number of enabled fgptas_auditconfig records, and the fail count is always 0.
 */
package kd.fi.fgptas.business.audit.skilldata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fgptas.business.audit.FGPTASAuditStatus;

public class BillAuditFatvsPullData implements ISkillRunnable {
    @Override
    public SkillRunResult pullData(SkillRunContext skillRunContext) {
        SkillRunResult skillResult = skillRunContext.getSkillResult();
        String skillNum = skillRunContext.getSkillNum();
        Date startTime = skillRunContext.getStartTime();
        Date endTime = skillRunContext.getEndTime();
        // The result is dated by the start of the window.
        skillResult.setDate(startTime);
        if("fjsh".equals(skillNum)){
            return getReviewData(skillResult, startTime, endTime);
        }
        return null;
    }

    private SkillRunResult getReviewData(SkillRunResult skillResult, Date startTime, Date endTime) {
        skillResult.setFailCount(0);
        skillResult.setTotalCount(0);
        // The start is exclusive and the end inclusive, so a record modified exactly on a boundary
        // is counted in only one of two adjacent windows.
        QFilter[] qFilters = new QFilter[]{QFilter.of("modifytime > ? and modifytime <= ?", new Object[]{startTime, endTime}),
                new QFilter("runtimestatus", "=", FGPTASAuditStatus.SUCCESS.getKey())};
        skillResult.setTotalCount(getTotal("fgptas_billaudit", qFilters));

        // Unlike the total above, this filter has no time range, so the item counts every
        // successful bill audit.
        QFilter qFilter1 = new QFilter("runtimestatus", "=", FGPTASAuditStatus.SUCCESS.getKey());
        Map<String, String> billCountItem = new HashMap<>(8);
        billCountItem.put("number", "fjshdjl");
        billCountItem.put("name", ResManager.loadKDString("附件审核单据量", "BillAuditFatvsPullData_1", "fi-fgptas-business", new Object[0]));
        billCountItem.put("valueType", "0");
        billCountItem.put("value", getTotal("fgptas_billaudit", qFilter1.toArray()) + "");

        QFilter qFilter2 = new QFilter("enable", "=", "1");
        Map<String, String> billTypeCountItem = new HashMap<>(8);
        billTypeCountItem.put("number", "zcdjlxgs");
        billTypeCountItem.put("name", ResManager.loadKDString("支持单据类型个数", "BillAuditFatvsPullData_2", "fi-fgptas-business", new Object[0]));
        billTypeCountItem.put("valueType", "0");
        billTypeCountItem.put("value", getTotal("fgptas_auditconfig", qFilter2.toArray()) + "");

        List<Map<String, String>> resultList = new ArrayList<>(8);
        resultList.add(billCountItem);
        resultList.add(billTypeCountItem);
        skillResult.setData(resultList);
        return skillResult;
    }

    private int getTotal(String entity, QFilter[] qFilters) {
        // Query key built from the class text, for example class
        // kd.fi.fgptas.business.audit.skilldata.BillAuditFatvsPullData.getTotal().
        String algoKey = this.getClass() + ".getTotal()";
        int total = 0;
        // Only id is selected, since just the row count is needed; try-with-resources closes the
        // DataSet even if count throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity, "id", qFilters, null)) {
            total = dataSet.count("id", false);
        }
        return total;
    }
}
