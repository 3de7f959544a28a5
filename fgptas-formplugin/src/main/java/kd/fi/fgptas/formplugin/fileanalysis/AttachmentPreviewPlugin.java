/*
 * Shows an attachment preview either in a custom image control or in an iframe, chosen by the
 * attachment's file extension. Entries in the "fgptas" app cache, keyed by a prefix plus the
 * global session id, hold the state shared across calls. initialize stores the root page id, and
 * afterBindData reads a map holding the preview URL and attachment id, which must already be
 * cached for this session. beforeClosed removes all three session-keyed entries.
 */
package kd.fi.fgptas.formplugin.fileanalysis;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 附件预览
*/
public class AttachmentPreviewPlugin extends AbstractFormPlugin {

    /**
     * iframe控件ID
     */
    public static final String KEY_IFRAME = "iframeap";
    /**
     * 图片预览控件ID
     */
    public static final String KEY_PREVIEW_CONTROL = "customcontrolap";
    /**
     * 图片类型集合
     */
    private static final Set<String> IMG_TYPE = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "bmp"));
    private static final Log log = LogFactory.getLog(AttachmentPreviewPlugin.class);

    public AttachmentPreviewPlugin() {
    }

    @Override
    public void initialize() {
        // 记录当前会话来源页面
        AppCache.get("fgptas")
            .put("fgptas_PREVIEW_SESSION_PAGE" + RequestContext.get().getGlobalSessionId(),
                getView().getFormShowParameter().getRootPageId());
    }

    @Override
    public void afterBindData(EventObject e) {
        IAppCache appCache = AppCache.get("fgptas");
        // 获取预览信息
        Map<String, Object> map = appCache.get("fgptas_PREVIEW_SESSION" + RequestContext.get().getGlobalSessionId(), Map.class);
        // With no cached map, only an error is logged: neither control's visibility or source is
        // set, and the INIT marker stays in the cache.
        if (map == null) {
            log.error("AppCache：" + "fgptas_PREVIEW_SESSION" + RequestContext.get().getGlobalSessionId() + "未缓存。");
            return;
        }

        String url = map.get("preview_url") + "";
        // A missing or non-numeric preview_id becomes 0, and when no bos_attachment row matches,
        // the iframe branch is taken.
        long attPK = NumberUtils.toLong(map.get("preview_id") + "", 0);
        DynamicObject bosAttachment =
            QueryServiceHelper.queryOne("bos_attachment", "fextname", new QFilter("id", "=", attPK).toArray());
        String type;
        // 是否为图片预览
        if (bosAttachment != null && (type = bosAttachment.getString("fextname")) != null && IMG_TYPE.contains(type.toLowerCase())) {
            Map<String, Object> data = new HashMap<>(2);
            data.put("url", url);
            data.put("id", attPK);
            ((CustomControl) getView().getControl(KEY_PREVIEW_CONTROL)).setData(data);
            getView().setVisible(Boolean.TRUE, KEY_PREVIEW_CONTROL);
            getView().setVisible(Boolean.FALSE, KEY_IFRAME);
        } else {
            getView().setVisible(Boolean.FALSE, KEY_PREVIEW_CONTROL);
            getView().setVisible(Boolean.TRUE, KEY_IFRAME);
            ((IFrame) this.getControl(KEY_IFRAME)).setSrc(url);
        }

        // Only the INIT marker is cleared here; the preview map and page id stay cached until the
        // form closes.
        appCache.remove("fgptas_PREVIEW_SESSION_PAGE_INIT" + RequestContext.get().getGlobalSessionId());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        IAppCache appCache = AppCache.get("fgptas");
        appCache.remove("fgptas_PREVIEW_SESSION" + RequestContext.get().getGlobalSessionId());
        appCache.remove("fgptas_PREVIEW_SESSION_PAGE" + RequestContext.get().getGlobalSessionId());
        appCache.remove("fgptas_PREVIEW_SESSION_PAGE_INIT" + RequestContext.get().getGlobalSessionId());
    }
}
