// Stand-in for the AI platform's GPT service (cloud "ai", app "gai", GaiService): the sidebar of a page.
// selectProcessInSideBar records, per root page, the GPT process chosen and the assistant text shown with it
// (sideBar(pageId) reads it back) and answers {status:true, data:{processId, rootPageId}}.
package kd.bos.stub.ai.gai;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GaiService {
    private static final Map<String, Map<String, Object>> SIDEBARS = new ConcurrentHashMap<>();

    public Map<String, Object> selectProcessInSideBar(long processId, String rootPageId, String assistantText) {
        Map<String, Object> data = new HashMap<>();
        data.put("processId", processId);
        data.put("rootPageId", rootPageId);
        data.put("assistantText", assistantText);
        SIDEBARS.put(String.valueOf(rootPageId), data);
        return GaiRagService.ok(data);
    }

    /** What the sidebar of the root page shows: {processId, rootPageId, assistantText}, or null. */
    public static Map<String, Object> sideBar(String rootPageId) {
        return SIDEBARS.get(rootPageId);
    }
}
