// Stand-in for the Kingdee Cosmic platform: page cache kept in memory, shared by the threads of a page.
package kd.bos.form;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageCache implements IPageCache {
    private final String pageId;
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public PageCache(String pageId) { this.pageId = pageId; }

    public String get(String key) { return values.get(key); }

    public void put(String key, String value) {
        if (value == null) values.remove(key); else values.put(key, value);
    }

    public void put(Map<String, String> map) { map.forEach(this::put); }
    public void remove(String key) { values.remove(key); }
    public void batchRemove(List<String> keys) { keys.forEach(values::remove); }
    public void saveChanges() { }
    public String getPageId() { return pageId; }
    public Map<String, String> getAll() { return values; }
}
