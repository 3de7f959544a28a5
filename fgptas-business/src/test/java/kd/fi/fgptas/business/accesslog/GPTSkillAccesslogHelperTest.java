/*
 * Tests the skill access-log helper against a data store that is reset before each test. Skills
 * and access-log rows are seeded through the save helpers. The tests then check the ranking order,
 * recorded use counts, success rate, user count and the selectable index list.
 */
package kd.fi.fgptas.business.accesslog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class GPTSkillAccesslogHelperTest {

    @BeforeEach
    void emptyStore() {
        // Clearing the store keeps rows from one test out of the counts of the next.
        DataStore.reset();
    }

    /**
     * Field names and values alternate; for example ("name", "x", "enable", "1") sets two fields.
     */
    private static void save(String entity, Object... fieldValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    /**
     * Saves one skill, then one access-log row per visit, each for user 1 with a successful result
     * and the current time.
     */
    private static void skill(String type, String name, String enable, int visits) {
        save("fgptas_skill", "skilltype", type, "name", name, "enable", enable);
        for (int i = 0; i < visits; i++) {
            save("fgptas_skillaccesslog", "skillnumber", type, "userid", 1L, "result", true, "accesstime", new Date());
        }
    }

    @Test
    void ranksEnabledSkillsByVisitsWithUnvisitedLast() {
        skill("fjsh", "附件审核", "1", 1);
        skill("zbfx", "指标分析", "1", 0);
        skill("wdzs", "文档总结", "1", 3);
        skill("ty", "停用技能", "0", 5);

        List<Map<String, Object>> ranking = GPTSkillAccesslogHelper.accessRanking();

        assertEquals("[文档总结, 附件审核, 指标分析]", ranking.stream().map(m -> m.get("fskillname")).collect(Collectors.toList()).toString());
        assertEquals("[3, 1, 0]", ranking.stream().map(m -> m.get("total")).collect(Collectors.toList()).toString());
        assertEquals("[1, 2, 3]", ranking.stream().map(m -> m.get("sortno")).collect(Collectors.toList()).toString());
    }

    @Test
    void recordsUsesAndReportsCountsAndSuccessRate() {
        // A current context with user 1001 is installed before the helper is called, giving the
        // one distinct user counted below.
        RequestContext ctx = new RequestContext();
        ctx.setUserId("1001");
        RequestContext.set(ctx);
        skill("ATTACHMENT_REVIEW", "附件审核", "1", 0);
        skill("DOC_SUMMARY", "文档总结", "1", 0);
        GPTSkillAccesslogHelper.accesslog("ATTACHMENT_REVIEW");
        GPTSkillAccesslogHelper.updateAccessLog("ATTACHMENT_REVIEW", true);
        GPTSkillAccesslogHelper.accesslog("ATTACHMENT_REVIEW");
        GPTSkillAccesslogHelper.updateAccessLog("ATTACHMENT_REVIEW", false);
        GPTSkillAccesslogHelper.accesslog("DOC_SUMMARY");
        GPTSkillAccesslogHelper.updateAccessLog("DOC_SUMMARY", true);
        // The same instant is used for both ends of the date range.
        Date now = new Date();

        // Three uses of two skills, two of them successful, give 2 / 3 = 66.67%. TreeMap sorts the
        // keys so the string comparison is stable.
        assertEquals("{skillcount=2, successrate=66.67%, total=3, users=1}",
                new TreeMap<>(GPTSkillAccesslogHelper.dataStatistics(null, now, now)).toString());
        // With both dates null the count is 2, the two uses of this skill.
        assertEquals(2, GPTSkillAccesslogHelper.getCountBySkillNumber("ATTACHMENT_REVIEW", null, null));
        // The index list starts with a global entry valued 0, then lists each enabled skill as
        // name and number.
        assertEquals("[全局/0, 附件审核/ATTACHMENT_REVIEW, 文档总结/DOC_SUMMARY]", GPTSkillAccesslogHelper.getSelectIndex().stream()
                .map(i -> i.getCaption().getLocaleValue() + "/" + i.getValue()).collect(Collectors.toList()).toString());
        assertEquals("[附件审核, 文档总结][2, 1]", GPTSkillAccesslogHelper.accessRanking().stream().map(m -> m.get("fskillname"))
                .collect(Collectors.toList()).toString() + GPTSkillAccesslogHelper.accessRanking().stream()
                .map(m -> m.get("total")).collect(Collectors.toList()));
    }
}
