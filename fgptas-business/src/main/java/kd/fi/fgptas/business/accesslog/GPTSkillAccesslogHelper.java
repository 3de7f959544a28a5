/*
 * Records and reports per-user access to skills. accesslog inserts a record marked unsuccessful
 * and caches its id under a key built from the skill and the current user. updateAccessLog, run
 * later for the same user, uses that key to set the result and then drops the key. The other
 * static methods read the enabled fgptas_skill records and the access log to build a ranking, a
 * combo list, a per-skill count and period statistics, turning counts into display text through
 * fixNum.
 */
package kd.fi.fgptas.business.accesslog;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fgptas.common.enums.GlobalStatusEnum;
import kd.fi.fgptas.common.enums.SkillAccessResultEnum;
import kd.fi.fgptas.common.enums.SkillTypeEnum;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class GPTSkillAccesslogHelper {

    private static final Log log = LogFactory.getLog(GPTSkillAccesslogHelper.class);
    private static final String GPTAS_SKILLACCESSLOG = "fgptas_skillaccesslog";
    private static final String SKILLACCESSLOG_CACHE_KEY = "FGPTAS_SKILLACCESSLOG_CACHE_KEY";
    /**
     * Holds the id of the latest pending access record per skill and user, so accesslog and
     * updateAccessLog can be paired without passing the id between callers.
     */
    private static final DistributeSessionlessCache CACHE =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

    /**
     * Saves one record with result false and the current time. The skill name comes from the
     * SkillTypeEnum constant named exactly skillNumber, or is empty when none matches. Returns the
     * saved id, or null if any step throws, in which case nothing is cached.
     */
    public static Long accesslog(String skillNumber) {
        try {
            SkillTypeEnum skillType = EnumUtils.getEnum(SkillTypeEnum.class, skillNumber);
            String skillName = Objects.nonNull(skillType) ? skillType.getName() : StringUtils.EMPTY;
            Long currentUserId = UserServiceHelper.getCurrentUserId();
            log.info(" GPTSkillAccesslogHelper.accesslog skillNumber={}, skillName={}, currentUserId={}",
                    skillNumber, skillName, currentUserId);
            DynamicObject dynamicObject = BusinessDataServiceHelper
                    .newDynamicObject(GPTAS_SKILLACCESSLOG);
            dynamicObject.set("userid", currentUserId);
            dynamicObject.set("skillnumber", skillNumber);
            dynamicObject.set("skillname", skillName);
            dynamicObject.set("result", Boolean.FALSE);
            dynamicObject.set("accesstime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            Long accessLogId = dynamicObject.getLong("id");
            // The id is read only after save assigns it, and is cached as text with a 3600
            // timeout. A second call for the same skill and user before the update overwrites the
            // key, so only the newer record gets the result.
            CACHE.put(SKILLACCESSLOG_CACHE_KEY + ":" + skillNumber + ":" + currentUserId, accessLogId + "", 3600);
            return accessLogId;
        } catch (Exception e) {
            log.error(" accesslog error:", e);
            return null;
        }
    }

    /**
     * Sets the result on the record cached by accesslog for this skill and the current user. It
     * does nothing if the key is missing, expired or not numeric, and it only logs errors.
     */
    public static void updateAccessLog(String skillNumber, Boolean result){
        try {
            Long currentUserId = UserServiceHelper.getCurrentUserId();
            String key = SKILLACCESSLOG_CACHE_KEY + ":" + skillNumber + ":" + currentUserId;
            String accessLogIdStr = (String) CACHE.get(key);
            log.info(" GPTSkillAccesslogHelper.updateAccessLog key={}, accessLogIdStr={}", key, accessLogIdStr);
            // toLong gives 0 for null or unparsable text, so 0 stands for nothing to update.
            long accessLogId = NumberUtils.toLong(accessLogIdStr, 0);
            if (accessLogId == 0) {
                return ;
            }
            DynamicObject dynamicObject =
                    BusinessDataServiceHelper.loadSingle(accessLogId, GPTAS_SKILLACCESSLOG);
            dynamicObject.set("result", result);
            SaveServiceHelper.update(dynamicObject);
            // With the key gone, a repeated update does nothing until accesslog runs again.
            CACHE.remove(key);
        }catch (Exception e) {
            log.error("updateAccessLog error:", e);
        }

    }

    /**
     * Returns rows of sortno, fskillname and total for enabled skills, most accessed first.
     * Example: A with 5 records, B with 2 and enabled C with none give rows 1 A "5", 2 B "2", 3 C
     * 0.
     */
    public static List<Map<String, Object>> accessRanking() {
        List<Map<String, Object>> list = new LinkedList<>();
        DynamicObject[] skills = BusinessDataServiceHelper.load("fgptas_skill", "skilltype,name", new QFilter[]{new QFilter("enable", QCP.equals,"1")});
        Set<String> set = new HashSet<>(1);
        Map<String, String> nameMap = new HashMap<>(1);
        // Skill type is the value matched against fskillnumber in the log; if two enabled skills
        // share a type, the later name wins in nameMap.
        for (DynamicObject skill : skills) {
            set.add(skill.getString("skilltype"));
            nameMap.put(skill.getString("skilltype"), skill.getString("name"));
        }
        if (set.isEmpty()) {
            return list;
        }
        // One ? per distinct type keeps the IN list parameterised, and the empty-set return above
        // avoids building an empty IN ().
        String placeholders = String.join(",", Collections.nCopies(set.size(), "?"));
        String sql = "select fskillnumber, count(*) total from t_fgptas_skillaccesslog where fskillnumber in ("
                + placeholders + ") group by fskillnumber order by total desc";
        DataSet dataSet = DB.queryDataSet("GPTSkillAccesslogHelper.accessRanking", DBRoute.of("fi"), sql, set.toArray());
        AtomicInteger seq = new AtomicInteger(1);
        Set<String> accessSkillTypes = new HashSet<>(1);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String skillNumber = row.getString("fskillnumber");
            String skillName = nameMap.get(skillNumber);
            Map<String, Object> map = new HashMap<>(2);
            // seq hands out 1-based ranks in the order the SQL returns, which is total descending.
            int increment = seq.getAndIncrement();
            Integer total = row.getInteger("total");
            map.put("sortno",increment);
            map.put("fskillname",skillName);
            map.put("total",fixNum(total));
            accessSkillTypes.add(skillNumber);
            list.add(map);
        }
        dataSet.close();

        // 没有访问记录的已启用技能以0次追加到末尾
        for (DynamicObject skill : skills) {
            if( accessSkillTypes.contains( skill.getString("skilltype") )) {
                continue;
            }
            Map<String, Object> map = new HashMap<>(1);
            // Appended rows keep numbering after the last entry and hold total as the integer 0
            // rather than a fixNum string.
            map.put("sortno", list.size() + 1);
            map.put("fskillname", skill.getString("name"));
            map.put("total", 0);
            list.add(map);
        }
        return list;
    }


    /**
     * Returns skillcount, total accesses, distinct users and success rate for enabled skills, or
     * for one skill when skillnumber is given, over whole days from startdate to enddate. If
     * either date is null, or no skill is enabled, the zero defaults set above are returned.
     */
    public static Map<String,Object> dataStatistics(String skillnumber, Date startdate, Date enddate) {
        Map<String, Object> map=new HashMap<>(6);
        map.put("skillcount", 0);
        map.put("total", 0);
        map.put("users", 0);
        map.put("successrate","0%");
        if(!Objects.isNull(startdate) && !Objects.isNull(enddate)) {
            List<QFilter> filters = new ArrayList<>(2);
            if(StringUtils.isNotEmpty(skillnumber)) {
                filters.add(new QFilter("skillnumber", QCP.equals, skillnumber));
            }
            SimpleDateFormat dayFormat=new SimpleDateFormat("yyyy/MM/dd");
            Date startTime = startdate, endTime = enddate;
            try {
                SimpleDateFormat timeFormat=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
                // Each date is cut to its day with yyyy/MM/dd and reparsed as that day's first or
                // last millisecond in the default time zone, so any time of day in the inputs is
                // ignored. Records strictly between the two instants are counted.
                String startDay = dayFormat.format(startdate);
                String endDay = dayFormat.format(enddate);
                startTime = timeFormat.parse(startDay + " 00:00:00.000");
                endTime = timeFormat.parse(endDay + " 23:59:59.999");
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }

            filters.add(new QFilter("accesstime", QCP.larger_than, startTime));
            filters.add(new QFilter("accesstime", QCP.less_than, endTime));
            DynamicObject[] skills = BusinessDataServiceHelper.load("fgptas_skill", "skilltype", new QFilter[]{new QFilter("enable", QCP.equals,"1")});
            if(skills.length==0) {
                return map;
            }
            Set<String> set = new HashSet<>(1);
            for (DynamicObject skill : skills) {
                set.add(skill.getString("skilltype"));
            }
            // Limiting to enabled types means a skillnumber that is not enabled yields zero
            // counts.
            if(set.size()!=0) {
                filters.add(new QFilter("skillnumber", QCP.in,set.toArray()));
            }
            DataSet dataSet = QueryServiceHelper.queryDataSet("GPTSkillAccesslogHelper.dataStatistics",
                    GPTAS_SKILLACCESSLOG, "skillnumber", filters.toArray(new QFilter[filters.size()]), null);
            // 1 when a single skill is asked for, otherwise the number of enabled skill records.
            int skillcount= (StringUtils.isNotEmpty(skillnumber))?1:skills.length;
            dataSet.close();
            dataSet = QueryServiceHelper.queryDataSet("GPTSkillAccesslogHelper.dataStatistics",
                    GPTAS_SKILLACCESSLOG, "userid", filters.toArray(new QFilter[filters.size()]), null);
            // false counts every row, while the next query's true counts only distinct user ids
            // under the same filters.
            int total=dataSet.count("userid",false);
            dataSet.close();
            dataSet = QueryServiceHelper.queryDataSet("GPTSkillAccesslogHelper.dataStatistics",
                    GPTAS_SKILLACCESSLOG, "userid", filters.toArray(new QFilter[filters.size()]), null);
            int users= dataSet.count("userid",true);
            dataSet.close();
            // The success filter is added last so the total and user counts above include every
            // result.
            filters.add(new QFilter("result", QCP.equals, SkillAccessResultEnum.Success.getResult()));
            dataSet = QueryServiceHelper.queryDataSet("GPTSkillAccesslogHelper.dataStatistics",
                    GPTAS_SKILLACCESSLOG, "result", filters.toArray(new QFilter[filters.size()]), null);
            int result= dataSet.count("result",false);
            dataSet.close();
            // Example: 2 successes in 3 accesses give 66.666…, shown as 66.67%; 2 in 4 give 50.0,
            // shown as 50% since whole values drop decimals. With no accesses the rate is 0%.
            double finalResult =(total!=0)? result*100.00/total:0.00;
            String formattedResult = (finalResult != Math.floor(finalResult)) ?
                    String.format("%.2f", finalResult) : String.format("%.0f", finalResult);
            map.put("skillcount",fixNum(skillcount));
            map.put("total",fixNum(total));
            map.put("users",fixNum(users));
            map.put("successrate",formattedResult+"%");
            return map;
        }
        return map;
    }



    /**
     * Below 1000 the number gives plain digits, and negatives also land here. From 1000 to 9999
     * the digits are grouped by the default locale. From 10000 the number is divided by 10000 and
     * put into the localized pattern whose default is "%s万": 15000 gives 1.50 and 20000 gives 2.
     */
    public static String fixNum(int num) {
        String finalStr = String.valueOf(num);
        if (num < 1000) {
            return finalStr;
        } else if (num < 10000) {
            return thousandFormat(num);
        } else {
            double finalResult = num/10000.00;
            String formattedResult = (finalResult != Math.floor(finalResult)) ?
                    String.format("%.2f", finalResult) : String.format("%.0f", finalResult);
            return String.format(ResManager.loadKDString("%s万", "GPTSkillAccesslogHelper_0", "fi-fgptas-business", new Object[0]), formattedResult);
        }

    }

    public static String thousandFormat(int num) {
        NumberFormat formatter = NumberFormat.getNumberInstance(); //千分位属性
        return formatter.format(num);
    }


    /**
     * Counts log rows of every result for one skill, and a null skill gives 0. The date bounds are
     * inclusive and apply only when both are given; otherwise all records count.
     * try-with-resources closes the DataSet.
     */
    public static int getCountBySkillNumber(String skillNumber, Date startDate, Date endDate) {
        if (Objects.isNull(skillNumber)) {
            return 0;
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("skillnumber", "=", skillNumber));
        if (startDate != null && endDate != null) {
            filters.add(new QFilter("accesstime", ">=", startDate));
            filters.add(new QFilter("accesstime", "<=", endDate));
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("GPTSkillAccesslogHelper.getCountBySkillNumber",
                GPTAS_SKILLACCESSLOG, "id", filters.toArray(new QFilter[0]), null)) {
            return dataSet.count("id", false);
        }
    }


    /**
     * Builds combo items with the global-status item first, then enabled skills by access count
     * descending, then enabled skills with no records in load order. Each value is the skill type
     * and each caption its name. With no enabled skills, only the global item is returned.
     */
    public static List<ComboItem> getSelectIndex() {
        DynamicObject[] skills = BusinessDataServiceHelper.load("fgptas_skill", "skilltype,name", new QFilter[]{new QFilter("enable", QCP.equals,"1")});
        Set<String> set = new HashSet<>(1);
        Map<String, String> nameMap = new HashMap<>(1);
        for (DynamicObject skill : skills) {
            set.add(skill.getString("skilltype"));
            nameMap.put(skill.getString("skilltype"), skill.getString("name"));
        }
        List<ComboItem> comboItems = new ArrayList<>(2);
        ComboItem comboItem1 = new ComboItem();
        comboItem1.setCaption( new LocaleString( GlobalStatusEnum.GLOBAL_STATUS.getLabel() )) ;
        comboItem1.setValue(GlobalStatusEnum.GLOBAL_STATUS.getValue());
        comboItems.add(comboItem1);
        if (set.isEmpty()) {
            return comboItems;
        }
        String placeholders = String.join(",", Collections.nCopies(set.size(), "?"));
        String sql = "select fskillnumber, count(*) total from t_fgptas_skillaccesslog where fskillnumber in ("
                + placeholders + ") group by fskillnumber order by total desc";
        DataSet dataSet = DB.queryDataSet("GPTSkillAccesslogHelper.getSelectIndex", DBRoute.of("fi"), sql, set.toArray());
        Set<String> accessSkillTypes = new HashSet<>(1);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String skillNumber = row.getString("fskillnumber");
            String skillName = nameMap.get(skillNumber);
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption( new LocaleString( skillName ) );
            comboItem.setValue(skillNumber );
            accessSkillTypes.add(skillNumber);
            comboItems.add(comboItem);
        }
        dataSet.close();

        // 没有访问记录的已启用技能追加到末尾
        for (DynamicObject skill : skills) {
            if( accessSkillTypes.contains( skill.getString("skilltype") )) {
                continue;
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption( new LocaleString( skill.getString("name") ) );
            comboItem.setValue(skill.getString("skilltype") );
            comboItems.add(comboItem);
        }
        return comboItems;
    }


}
