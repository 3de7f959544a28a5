/*
 * Tests FGPTASDecisionService's rule-repository and LLM decisions through the dispatch layer.
 * seed() runs once per class: it resets the store, starts the loopback server and saves four
 * attachment templates. It also saves three bills sharing one trip (上海 to 杭州, 2024-05-01 to
 * 2024-05-03, traveler 张三), plus pre-processed attachment data. billA's extracted data agrees with
 * its bill, billB's differs from it, and billC has only a taxi receipt. Tests build
 * fgptas_rule_repo rows from flat mapping arrays and check each decision's status. The store is
 * never reset between tests, so they add rows to shared data and read the static ids.
 */
package kd.fi.fgptas.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.http.LoopbackServer;

class FGPTASDecisionServiceImplTest {
    /**
     * BILL, T, B and K are entity numbers; T, B and K also appear as the type column of rule
     * mappings.
     */
    static final String BILL = "test_trip_bill", T = "fgptas_attachtemplate", B = "bos_entityobject", K = "idi_keyword_library";
    /**
     * Fixed rule-field ids reused by several repos below; some mappings share one id across
     * different sources.
     */
    static final long CITY = 2168242409069293568L, FROM = 2168242569845354496L, TO = 2168242649386259456L,
            START = 2168281326933979136L, END = 2168281402330911744L;
    /**
     * Filled by seed() and static, so every test reads the same bills and templates.
     */
    static long ride, hotel, vat, taxi, billA, billB, billC;

    @BeforeAll
    static void seed() throws Exception {
        DataStore.reset();
        RequestContext ctx = new RequestContext();
        ctx.setTraceId("job12");
        RequestContext.set(ctx);
        LoopbackServer.start();
        // Set after start() so the URL includes the port the server took.
        System.setProperty("ai.repeated_expense_service.url", LoopbackServer.url() + "/idi");
        save(B, "number", BILL, "name", "测试差旅报销单");
        ride = save(T, "number", "RIDE", "name", "网约车行程单");
        // The hotel template's element rows come from elements(); "items.item" becomes group items
        // with element item.
        hotel = save(T, "number", "HOTEL", "name", "酒店水单", "entryentity", elements("hotelname,酒店名称,1", "city,城市,1",
                "guest,入住人,1", "checkin,入住时间,3", "checkout,离店时间,3", "items.item,消费项目,1"));
        vat = save(T, "number", "VAT", "name", "增值税发票");
        taxi = save(T, "number", "TAXI", "name", "出租车发票");
        billA = bill();
        billB = bill();
        billC = bill();
        // Arguments come in triples (attachment name, template id, extracted JSON written with
        // single quotes); pre() reparses each JSON into the standard form.
        pre(billA, "行程单.pdf", ride, "{'items':[{'city':'杭州市','starttime':'2024-05-02 09:30:00','cartype':'快车','from':'杭州东站','to':'文三路'}]}",
                "水单.jpg", hotel, "{'hotelname':'西湖大酒店','city':'杭州市','guest':'张三','checkin':'2024-05-01 14:00:00','checkout':'2024-05-03 12:00:00','items':[{'item':'房费'}],'sealentry':[{'seal':'西湖大酒店'}]}",
                "发票.pdf", vat, "{'seller':'西湖大酒店','items':[{'name':'*住宿服务*住宿费'}]}",
                "的士票.jpg", taxi, "{'city':'杭州市','uptime':'2024-05-02 10:05:00'}");
        // billB differs from the bill on every checked field, for example ride city 南京市, car type
        // 豪华车, guest 李四, item 酒水 and checkout 2024-05-05.
        pre(billB, "行程单.pdf", ride, "{'items':[{'city':'南京市','starttime':'2024-05-09 09:30:00','cartype':'豪华车','from':'杭州东站','to':'钱江KTV'}]}",
                "水单.jpg", hotel, "{'hotelname':'西湖大酒店','city':'苏州市','guest':'李四','checkin':'2024-05-01 14:00:00','checkout':'2024-05-05 12:00:00','items':[{'item':'酒水'}],'sealentry':[{'seal':'西湖大酒店'}]}",
                "发票.pdf", vat, "{'seller':'钱江餐饮有限公司','items':[{'name':'*住宿服务*住宿费'}]}",
                "的士票.jpg", taxi, "{'city':'南京市','uptime':'2024-05-08 10:05:00'}");
        // billC has no ride record, which RuleEr001 reports as miss.
        pre(billC, "的士票.jpg", taxi, "{'city':'杭州市','uptime':'2024-05-02 10:05:00'}");
    }

    @Test
    void ruleRepoDecisions() {
        // Each library stores its hyphen-joined keywords as one keyword string; its primary key as
        // a string goes into field_mapping_v of K mappings.
        String car = lib("豪华车-专车"), place = lib("KTV-会所"), drink = lib("酒水-按摩");
        // Shared groups of mappings; flat() splices these nested arrays inline, in order.
        Object[] vatSeller = {2175485463240901632L, T, vat, "seller", 2229133242739484672L, T, vat, "items.name"};
        Object[] billDays = {START, B, BILL, "tripentry.startdate", END, B, BILL, "tripentry.enddate"};
        // Each row is the plugin name followed by groups of four: rule field id, source type,
        // primary key (template id, entity number or empty) and field path. RuleEr001Plugin, for
        // example, yields three mappings: ride items.city and the bill's tripentry.from and
        // tripentry.to.
        Object[][] repos = {
                {"RuleEr001Plugin", CITY, T, ride, "items.city", FROM, B, BILL, "tripentry.from", TO, B, BILL, "tripentry.to"},
                {"RuleEr002Plugin", 2168281147090612224L, T, ride, "items.starttime", billDays},
                {"RuleEr003Plugin", 2176228230170687488L, T, ride, "items.cartype", 2176228230170687488L, K, "", car},
                {"RuleEr004Plugin", FROM, T, ride, "items.from", TO, T, ride, "items.to", FROM, K, "", place, TO, K, "", place},
                {"RuleEr005Plugin", 2175485267232688128L, T, hotel, "sealentry.seal", vatSeller},
                {"RuleEr006Plugin", 2175485267232688128L, T, hotel, "hotelname", vatSeller},
                {"RuleEr007Plugin", 2176249264873682944L, T, hotel, "items.item", 2176249264873682944L, K, "", drink},
                {"RuleEr008Plugin", 2175523860735068160L, T, hotel, "checkout", 2175523920420013056L, T, hotel, "checkin", billDays},
                {"RuleEr0010Plugin", 2175555296968049664L, T, hotel, "guest", 2175555383043557376L, B, BILL, "traveler"},
                {"RuleEr0011Plugin", CITY, T, hotel, "city", TO, B, BILL, "tripentry.to"},
                {"RuleEr0012Plugin", CITY, T, taxi, "city", FROM, B, BILL, "tripentry.from", TO, B, BILL, "tripentry.to"},
                {"RuleEr0013Plugin", 2175690994027071488L, T, taxi, "uptime", billDays}};
        // Every repo must be green for billA and alarming for billB.
        for (Object[] r : repos) {
            long repo = repo(r);
            assertEquals("green", rule(billA, repo, false).getString("status"));
            assertEquals("alarming", rule(billB, repo, false).getString("status"));
            if (r[0].equals("RuleEr001Plugin")) {
                assertEquals("miss", rule(billC, repo, false).getString("status"));
                DynamicObject pre = BusinessDataServiceHelper.loadSingle("fgptas_modal_pre_new", new QFilter("billid", "=", billA).toArray());
                // With pre-processing status 1 and no refresh, the earlier result stays green;
                // with refresh the answer shows AI解析中 instead.
                pre.set("status", "1");
                SaveServiceHelper.save(new DynamicObject[]{pre});
                assertEquals("green", rule(billA, repo, false).getString("status"));
                assertEquals("AI解析中", rule(billA, repo, true).getString("showText"));
                // Restores status 2 so later repos and tests see finished pre-processing.
                pre.set("status", "2");
                SaveServiceHelper.save(new DynamicObject[]{pre});
            }
        }
    }

    @Test
    void ruleRepoNestedAndMultiRowData() throws Exception {
        // billF is saved with a traveler only and no trip rows.
        long billD = bill(), billE = bill(), billF = save(BILL, "traveler", "张三");
        // The whitelist holds both place names billD uses, while billE's 钱江KTV is not in it.
        String kw = String.valueOf(save(K, "keyword", "KTV", "whitelist", "钱江KTV(文三路店)-Star KTV"));
        // Dates come in mixed forms ("2024-05-01 14:00", "2024-05-02", "2024/05/02") over two
        // stays, all inside billD's 05-01 to 05-03 trip; billE's first check-in of 04-28 falls
        // before it.
        pre(billD, "行程单.pdf", ride, "{'trip':{'items':[{'from':'钱江KTV(文三路店)'}]}}", "的士票.jpg", taxi, "{'to':'Star KTV'}",
                "水单.jpg", hotel, "{'stays':[{'checkin':'2024-05-01 14:00','checkout':'2024-05-02'},{'checkin':'2024/05/02','checkout':'2024-05-03 12:00'}]}");
        pre(billE, "行程单.pdf", ride, "{'trip':{'items':[{'from':'杭州东站'}]}}", "的士票.jpg", taxi, "{'to':'钱江KTV'}",
                "水单.jpg", hotel, "{'stays':[{'checkin':'2024-04-28','checkout':'2024-05-02'},{'checkin':'2024-05-02','checkout':'2024-05-03'}]}");
        pre(billF, "水单.jpg", hotel, "{'guest':'张三'}");
        DynamicObject pre = BusinessDataServiceHelper.loadSingle("fgptas_modal_pre_new", new QFilter("billid", "=", billE).toArray());
        // Entry 1 is billE's taxi receipt; marking its element status "2" goes with the miss
        // expected below rather than alarming.
        pre.getDynamicObjectCollection("entryentity").get(1).set("auditelementstatus", "2");
        SaveServiceHelper.save(new DynamicObject[]{pre});
        Object[] billDays = {START, B, BILL, "tripentry.startdate", END, B, BILL, "tripentry.enddate"};
        // Paths reach into a nested object then an array ("trip.items.from"), and the second
        // mapping reads the taxi template instead of the ride one.
        long er004 = repo(new Object[]{"RuleEr004Plugin", FROM, T, ride, "trip.items.from", TO, T, taxi, "to", FROM, K, "", kw, TO, K, "", kw});
        long er008 = repo(new Object[]{"RuleEr008Plugin", 2175523860735068160L, T, hotel, "stays.checkout", 2175523920420013056L, T, hotel, "stays.checkin", billDays});
        // The bill side maps to both traveler and tripentry.to; billF has no trip rows, and its
        // guest 张三 is expected to be green.
        long er0010 = repo(new Object[]{"RuleEr0010Plugin", 2175555296968049664L, T, hotel, "guest", 2175555383043557376L, B, BILL, "traveler", 2175555383043557376L, B, BILL, "tripentry.to"});
        assertEquals("green", rule(billD, er004, false).getString("status"));
        assertEquals("miss", rule(billE, er004, false).getString("status"));
        assertEquals("green", rule(billD, er008, false).getString("status"));
        assertEquals("alarming", rule(billE, er008, false).getString("status"));
        assertEquals("green", rule(billF, er0010, false).getString("status"));
    }

    @Test
    void llmDecisions() {
        // Both prompts render ${input}; the pass template adds a "#####" section ahead of the JSON
        // the decision reads.
        long pass = save("gai_prompt", "number", "fgptas_llm_pass", "template", "#####核对：${input}#####{\"result\":\"${input}：附件与报销单一致\",\"pass\":true}");
        long fail = save("gai_prompt", "number", "fgptas_llm_fail", "template", "{\"result\":\"${input}：附件与报销单不一致\",\"pass\":false}");
        try {
            // Every assertion runs once with the local model switch off and once with it on; the
            // finally block clears the switch for other tests.
            for (String local : new String[]{"false", "true"}) {
                System.setProperty("gpt.local.enable", local);
                assertEquals("green", llm(billA, pass).getString("status"));
                assertEquals("alarming", llm(billB, fail).getString("status"));
            }
        } finally {
            System.clearProperty("gpt.local.enable");
        }
    }

    static JSONObject rule(long bill, long repo, boolean refresh) {
        // The decision pk "rule-<repo id>" gives each repo its own decision row for the same bill.
        return call("executeRuleRepoDecision", bill, "rule-" + repo, refresh, "ruleRepoId", repo);
    }

    static JSONObject llm(long bill, long prompt) {
        // Only the hotel template is checked; checkTemplateMapFields is keyed by the hotel
        // template id as a JSON string key.
        JSONObject r = call("executeLLMDecision", bill, "llm", true, "promptId", prompt, "rule", "酒店与行程一致",
                "billFields", new String[]{"traveler", "tripentry.to"}, "templateIds", new long[]{hotel},
                "checkTemplateMapFields", JSON.parse("{'" + hotel + "':['guest','city','items.item']}"));
        // Prints the input text stored on the bill's "llm" decision row.
        System.out.println("  model input: " + BusinessDataServiceHelper.loadSingle("fgptas_decision", new QFilter[]{
                new QFilter("billid", "=", bill), new QFilter("did", "=", "llm")}).getString("input_text_tag"));
        return r;
    }

    static JSONObject call(String method, long bill, String did, boolean refresh, Object... kv) {
        JSONObject p = new JSONObject();
        p.put("billId", bill);
        p.put("entityNumber", BILL);
        // schemaId is always 1; decisionPk and descript both take did. Later kv pairs can override
        // these common keys.
        p.put("schemaId", 1L);
        p.put("decisionPk", did);
        p.put("descript", did);
        p.put("refresh", refresh);
        for (int i = 0; i < kv.length; i += 2) {
            p.put((String) kv[i], kv[i + 1]);
        }
        String out = DispatchServiceHelper.invokeBizService("fi", "fgptas", "FGPTASDecisionService", method, p.toJSONString());
        System.out.println(method + " " + did + " bill " + bill + " -> " + out);
        return JSON.parseObject(out);
    }

    static long repo(Object[] r) {
        DynamicObject repo = BusinessDataServiceHelper.newDynamicObject("fgptas_rule_repo");
        repo.set("name", r[0]);
        // The plugin class name is the package prefix plus the repo name.
        repo.set("plugin", "kd.fi.fgptas.business.audit.idi.plugin." + r[0]);
        // Every repo is bound to the test bill and the ride template, whatever its mappings read.
        repo.getDynamicObjectCollection("multi_bill").addNew().set("fbasedataid", BILL);
        repo.getDynamicObjectCollection("multi_template").addNew().set("fbasedataid", ride);
        List<Object> m = flat(r, new ArrayList<>());
        // Index 0 is the plugin name, so mappings start at 1 in steps of 4; a trailing partial
        // group throws IndexOutOfBoundsException.
        for (int i = 1; i < m.size(); i += 4) {
            DynamicObject row = repo.getDynamicObjectCollection("rule_mapping").addNew();
            row.set("rule_field", m.get(i));
            row.set("type", m.get(i + 1));
            // String.valueOf turns a template id into a string key and leaves entity numbers and
            // "" unchanged.
            row.set("primary_key", String.valueOf(m.get(i + 2)));
            row.set("field_mapping_v", m.get(i + 3));
        }
        return (Long) SaveServiceHelper.save(new DynamicObject[]{repo})[0].getPkValue();
    }

    /**
     * Depth-first: only Object[] elements are descended into; any other value, including a
     * primitive array, is added as one item.
     */
    static List<Object> flat(Object[] r, List<Object> out) {
        for (Object o : r) {
            if (o instanceof Object[]) {
                flat((Object[]) o, out);
            } else {
                out.add(o);
            }
        }
        return out;
    }

    static String lib(String keywords) {
        return String.valueOf(save(K, "keyword", keywords));
    }

    static List<DynamicObject> elements(String... elements) {
        List<DynamicObject> rows = new ArrayList<>();
        for (String e : elements) {
            // Each spec is "[group.]element,name,fieldtype". Without a dot, indexOf gives -1, so
            // substring(0) keeps the whole name and the group is null; "items.item" gives group
            // items and element item.
            String[] f = e.split(",");
            // Rows are made from a throwaway template's collection and only returned; seed()
            // assigns the list to the real template's entryentity.
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(T).getDynamicObjectCollection("entryentity").addNew();
            row.set("auditelementgroupno", f[0].contains(".") ? f[0].split("\\.")[0] : null);
            row.set("auditelementno", f[0].substring(f[0].indexOf('.') + 1));
            row.set("auditelementname", f[1]);
            row.set("fieldtype", f[2]);
            rows.add(row);
        }
        return rows;
    }

    static long bill() throws Exception {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("traveler", "张三");
        DynamicObject trip = bill.getDynamicObjectCollection("tripentry").addNew();
        // The dates parse in the JVM default time zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        trip.set("startdate", f.parse("2024-05-01"));
        trip.set("enddate", f.parse("2024-05-03"));
        trip.set("from", "上海市");
        trip.set("to", "杭州市");
        return (Long) SaveServiceHelper.save(new DynamicObject[]{bill})[0].getPkValue();
    }

    static void pre(long bill, Object... attachments) {
        DynamicObject pre = BusinessDataServiceHelper.newDynamicObject("fgptas_modal_pre_new");
        pre.set("billid", bill);
        pre.set("entityobject", BILL);
        // Status "2" marks pre-processing finished, and each entry is also marked with element
        // status "1".
        pre.set("status", "2");
        for (int i = 0; i < attachments.length; i += 3) {
            DynamicObject e = pre.getDynamicObjectCollection("entryentity").addNew();
            e.set("attachname", attachments[i]);
            e.set("attachtemplate", attachments[i + 1]);
            e.set("auditelementstatus", "1");
            // Parsing and reserializing turns the single-quoted test JSON into standard
            // double-quoted JSON before it is stored.
            e.set("auditelementresult_tag", JSON.parseObject((String) attachments[i + 2]).toJSONString());
        }
        SaveServiceHelper.save(new DynamicObject[]{pre});
    }

    static long save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        Object pk = SaveServiceHelper.save(new DynamicObject[]{o})[0].getPkValue();
        // Non-Long keys come back as 0L, so callers must not rely on the id of such rows.
        return pk instanceof Long ? (Long) pk : 0L;
    }
}
