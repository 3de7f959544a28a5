// Stand-in for the Kingdee Cosmic platform: string cache of one page.
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IPageCache {
    String get(String key);
    void put(String key, String value);
    void put(Map<String, String> values);
    void remove(String key);
    void batchRemove(List<String> keys);
    void saveChanges();
    String getPageId();
}
