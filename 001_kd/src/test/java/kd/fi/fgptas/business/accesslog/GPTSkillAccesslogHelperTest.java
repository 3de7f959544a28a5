package kd.fi.fgptas.business.accesslog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class GPTSkillAccesslogHelperTest {

    private static void save(String entity, Object... fieldValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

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
}
