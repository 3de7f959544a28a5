// Stand-in for the Kingdee Cosmic platform: the open views of the session, by page id (one session per process).
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();
    private final Map<String, IPageCache> caches = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() { return CURRENT; }

    public void put(IFormView view) {
        views.put(view.getPageId(), view);
        caches.put(view.getPageId(), view.getPageCache());
    }

    public void remove(String pageId) {
        views.remove(pageId);
        caches.remove(pageId);
    }

    public boolean existView(String pageId) { return pageId != null && views.containsKey(pageId); }

    public IFormView getView(String pageId) { return pageId == null ? null : views.get(pageId); }

    public IFormView getViewNoPlugin(String pageId) { return getView(pageId); }

    public IPageCache getPageCache(String pageId) {
        return caches.computeIfAbsent(pageId, PageCache::new);
    }
}
