/*
 * Drives an attachment-analysis panel for one bill. It reads the bill id, entity, config ids and
 * mode from the show parameters and checks privacy-agreement consent. It then loads the bill-audit
 * record and renders its summary, OCR result, risk warnings, error and loading states into flex
 * panels. While analysis is still running it submits a progress task to a shared pool, and the
 * progress bar polls the page cache to redraw once the task stops. Buttons reset the record to
 * rerun summaries, retry failed parts, or open an assistant sidebar. Preview events pass
 * attachment URLs to a separate preview page through a session-keyed application cache.
 */
package kd.fi.fgptas.formplugin.fileanalysis;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.param.AppParam;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.fi.fgptas.business.audit.AuditProgressTaskV2;
import kd.fi.fgptas.business.audit.FGPTASAuditStatus;
import kd.fi.fgptas.business.audit.OcrStatus;
import kd.fi.fgptas.business.audit.helper.AuditConfigSearcher;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;
import kd.fi.fgptas.common.utils.FgptasLicenseUtil;
import kd.fi.fgptas.common.utils.PrivacyUtil;
import kd.fi.fgptas.formplugin.fileanalysis.state.FormFactory;
import kd.sdk.fi.fgptas.extpoint.attachment.PictureAnalysisStatus;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Listens to its own progress bar so that onProgress can redraw the panel once the background
 * audit task clears its running flag in the page cache.
 */
public class AttachmentAuditPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final Log log = LogFactory.getLog(AttachmentAuditPlugin.class);

    /**
     * Resource project name passed to ResManager when loading localized messages.
     */
    private static final String RESOURCE = "fi-fgptas-formplugin";
    private static final String KEY_ATTACHMENT_ANALYSIS = "attachment_custom_ctrl";
    private static final String FLEX_ATTACHMENT = "flex_attachment";
    private static final String KEY_OCR = "ocr";

    public static final String BTN_FILE_CHAT = "chat";
    public static final String BTN_SUMMARIZE = "resummarize";
    public static final String BTN_RETRY = "retryap";

    /**
     * Custom parameter keys; the same keys are used to read the incoming show parameters and to
     * forward them to the no-audit form built by noAuditFormShowParameter.
     */
    public static final String PARA_ENTITY_ID = "entityid";
    public static final String PARA_ENTITY_OBJECT = "entityobject";
    public static final String PARA_CONFIG_IDS = "configIds";
    public static final String PARA_MODE = "mode";
    public static final String PARA_FORCED = "forced";

    /**
     * Page-cache key holding the OCR text plus summary written by cacheAnalysisData and read back
     * by openSideBar.
     */
    private static final String CACHE_ANALYSIS_DATA = "analysis_data";
    private static final String CACHE_ENTITY_NUMBER = "entity_number";
    private static final String CACHE_CONFIG_ID = "config_id";

    /**
     * Page-cache key for the bill-audit record id; it is written here and in opted-in parent
     * pages, and both summarize and retry depend on it.
     */
    public static final String CACHE_BILL_AUDIT = "gpt.bill_audit";
    public static final String CACHE_GPT_BILL_ID = "gpt.billId";
    public static final String CACHE_GPT_ENTITY_NUMBER = "gpt.entityNumber";
    public static final String CACHE_GPT_USER_ID = "gpt.userId";
    /**
     * A parent page must hold "true" under this key for commitParentCache to copy the audit id
     * into it.
     */
    public static final String CACHE_NEED_BILL_AUDIT = "gpt.needBillAudit";

    /**
     * Application-cache names shared with the preview page. Keys are suffixed with the global
     * session id, so each session has its own slots.
     */
    public static final String APP_CACHE = "fgptas";
    public static final String APP_CACHE_DATA_ID = "preview_id";
    public static final String APP_CACHE_DATA_URL = "preview_url";
    public static final String APP_CACHE_PREVIEW_SESSION = "fgptas_PREVIEW_SESSION";
    public static final String APP_CACHE_PREVIEW_SESSION_PAGE = "fgptas_PREVIEW_SESSION_PAGE";
    public static final String APP_CACHE_PREVIEW_SESSION_PAGE_INIT = "fgptas_PREVIEW_SESSION_PAGE_INIT";

    @Deprecated
    private static final String CLICK_LINK = "clickLink";

    /**
     * HTML wrapper filled by String.format with the already escaped summary text in showFlexAtt.
     */
    private static final String TEXT_HTML_STYLE = "<div style='font-family: MicrosoftYaHei;font-size: 14px;color: #212121;letter-spacing: 0;line-height: 24px;font-weight: 400;'>%s</div>";

    private String entityNumber;
    /**
     * Bill primary key. It stays 0 when the parameter is missing or not numeric, because
     * NumberUtils.toLong returns 0 for "null" or bad text.
     */
    private long entityId;
    /**
     * Stays null unless a List is passed under configIds; it is forwarded as is to
     * BillAuditHelperParam and the no-audit form.
     */
    private List<Long> configIds = null;
    /**
     * Defaults to "1" when no mode parameter is given.
     */
    private String mode = "1";
    private ProgressBar progressBar;

    private static final String CLOSEFSP = "closefsp";
    private static final String PRIVACY_TIP_FSP = "pricacytipfsp";
    private static final String NOAUDITAGREEPRIVACY = "noauditagreeprivacy";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Without a group license the method returns before reading any bill parameters.
        boolean hasLicense = FgptasLicenseUtil.checkGroupLicense(e);
        if (!hasLicense) {
            return;
        }
        FormShowParameter fsp = e.getFormShowParameter();
        entityNumber = (String) fsp.getCustomParam(PARA_ENTITY_OBJECT);
        // Appending "" turns a null parameter into the text "null", which toLong maps to 0 instead
        // of throwing.
        entityId = NumberUtils.toLong(fsp.getCustomParam(PARA_ENTITY_ID) + "");
    }

    @Override
    public void initialize() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        log.info(String.format("表单参数传入%s", fsp.getCustomParams()));
        entityNumber = (String) fsp.getCustomParam(PARA_ENTITY_OBJECT);
        entityId = NumberUtils.toLong(fsp.getCustomParam(PARA_ENTITY_ID) + "");
        // Keeps the default "1" only when the parameter is absent; a present value is cast to
        // String.
        this.mode = fsp.getCustomParam(PARA_MODE) != null ? (String) fsp.getCustomParam(PARA_MODE) : this.mode;
        Object configIdsPara = fsp.getCustomParam(PARA_CONFIG_IDS);
        // Each id is converted to long; non-numeric entries become 0, and duplicates are dropped
        // while first-seen order is kept. Example: [5, "5", "x"] becomes [5, 0].
        if (configIdsPara instanceof List) {
            configIds = ((List<?>) configIdsPara).stream()
                    .mapToLong(id -> NumberUtils.toLong(id + "", 0))
                    .distinct()
                    .boxed()
                    .collect(Collectors.toList());
        }
        // The progress bar is saved in a field so that showFlexLoading and onProgress can start
        // and stop it later.
        progressBar = (ProgressBar) this.getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_FILE_CHAT, BTN_SUMMARIZE, BTN_RETRY);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Rendering is skipped when consent is missing; in that case isAgreePrivacy has already
        // opened a dialog or the no-audit form.
        Boolean canNext = isAgreePrivacy();
        if (!canNext) {
            return;
        }
        showAttachmentAuditFlex();
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        log.info("customEvent: key_" + e.getKey() + ", eventName_" + e.getEventName() + ", eventArgs_" + e.getEventArgs());
        String eventName = e.getEventName();
        // Only the preview event is handled, and its failures are logged so that they do not reach
        // the user.
        if ("previewCustom".equals(eventName)) {
            try {
                preview(e);
            } catch (Exception ex) {
                log.error(ex);
            }
        }
    }

    private void preview(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        // The control sends JSON with "id" (attachment pk) and "url". A missing id parses to 0,
        // and a missing url becomes the text "null", which is not blank.
        LinkedHashMap<String, Object> args = SerializationUtils.fromJsonString(eventArgs, LinkedHashMap.class);
        long attPK = NumberUtils.toLong(args.get("id") + "", 0);
        String previewUrl = args.get("url") + "";
        if (attPK == 0 || StringUtils.isBlank(previewUrl)) {
            log.error("附件预览自定义控件传回后端参数不符合规范：" + eventArgs);
            return;
        }
        // The latest id and url are stored per session before the lock is taken, so an existing or
        // newly opened preview page can read the newest request.
        IAppCache appCache = AppCache.get(APP_CACHE);
        Map<String, Object> data = new HashMap<>(8);
        data.put(APP_CACHE_DATA_ID, attPK);
        data.put(APP_CACHE_DATA_URL, previewUrl);
        appCache.put(APP_CACHE_PREVIEW_SESSION + RequestContext.get().getGlobalSessionId(), data);
        // The session-scoped lock keeps concurrent previews from opening more than one page; a
        // caller that cannot get the lock does nothing further, because its data is already in the
        // cache.
        try (DLock dLock = DLock.create(APP_CACHE_PREVIEW_SESSION_PAGE_INIT + "/" + RequestContext.get().getGlobalSessionId()).fastMode()) {
            if (dLock.tryLock()) {
                String pageId = appCache.get(APP_CACHE_PREVIEW_SESSION_PAGE + RequestContext.get().getGlobalSessionId(), String.class);
                // If the preview page recorded for this session is still open, the new attachment
                // is pushed to it directly.
                if (SessionManager.getCurrent().existView(pageId)) {
                    push(attPK, previewUrl, pageId);
                } else {
                    Integer flag = appCache.get(APP_CACHE_PREVIEW_SESSION_PAGE_INIT + RequestContext.get().getGlobalSessionId(), Integer.class);
                    // The init flag is stored with an expiry value of 5, so while it is present
                    // further previews only update the cached data and do not open a second page.
                    if (flag == null) {
                        appCache.put(APP_CACHE_PREVIEW_SESSION_PAGE_INIT + RequestContext.get().getGlobalSessionId(), 1, 5);
                        showForm();
                    }
                }
            }
        }
    }

    private void showForm() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("fgptas_att_preview");
        // The preview is opened as a new browser page, not inside the current form.
        fsp.getOpenStyle().setShowType(ShowType.NewBrowserPage);
        this.getView().showForm(fsp);
    }

    private void push(long attPK, String previewUrl, String pageId) {
        // Lowercased extensions shown in the custom image control; all other types, and
        // attachments not found, go to the iframe.
        Set<String> IMG_TYPE = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "bmp"));
        DynamicObject bosAttachment = QueryServiceHelper.queryOne("bos_attachment", "fextname", new QFilter("id", "=", attPK).toArray());
        // The template holds two client actions: the first sets visibility of the custom control
        // and the iframe, the second updates one control's value. The four %s slots are
        // customcontrol visible, iframe visible, JSON value and target key.
        String commandMain = "[{\"p\":[{\"visible\":%s,\"keys\":[\"customcontrolap\"],\"policy\":\"\"},{\"visible\":%s,\"keys\":[\"iframeap\"],\"policy\":\"\"}],\"a\":\"setVisible\"},{\"p\":[{\"v\":%s,\"k\":\"%s\"}],\"a\":\"u\"}]";
        String type;
        // The extension check ignores case. Example: "PNG" becomes "png", which matches, so the
        // custom control is shown with {url,id} and the iframe is hidden.
        if (bosAttachment == null || (type = bosAttachment.getString("fextname")) == null || !IMG_TYPE.contains(type.toLowerCase())) {
            commandMain = String.format(commandMain, "false", "true", SerializationUtils.toJsonString(previewUrl), "iframeap");
        } else {
            Map<String, Object> customData = new HashMap<>(2);
            customData.put("url", previewUrl);
            customData.put("id", attPK);
            commandMain = String.format(commandMain, "true", "false", SerializationUtils.toJsonString(customData), "customcontrolap");
        }
        // RootPage range sends the command to the preview page found by pageId, not to this view.
        PushMessage message = new PushMessage(PushMessageRange.RootPage, pageId, commandMain);
        PushServiceHelper.push(message);
        log.info("PushServiceHelper.push:" + commandMain);
    }

    @Override
    public void click(EventObject evt) {
        // Every button click needs consent first, so a missing agreement opens the dialog flow and
        // the click is dropped.
        Boolean canNext = isAgreePrivacy();
        if (!canNext) {
            return;
        }
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        String auditId = this.getPageCache().get(CACHE_BILL_AUDIT);
        switch (key) {
            case BTN_FILE_CHAT:
                // The bill id, entity and user are saved in the page cache, because openSideBar
                // reads the bill back from these keys and not from the fields.
                Map<String, String> cache = new HashMap<>(3);
                cache.put(CACHE_GPT_BILL_ID, this.getView().getFormShowParameter().getCustomParam(PARA_ENTITY_ID) + "");
                cache.put(CACHE_GPT_ENTITY_NUMBER, this.getView().getFormShowParameter().getCustomParam(PARA_ENTITY_OBJECT) + "");
                cache.put(CACHE_GPT_USER_ID, RequestContext.get().getCurrUserId() + "");
                this.getPageCache().put(cache);
                this.getPageCache().saveChanges();
                this.openSideBar();
                break;
            case BTN_SUMMARIZE:
                // Without the cached audit id there is no record to reset, so the user is told to
                // reopen the bill.
                if (StringUtils.isBlank(auditId)) {
                    String tip = ResManager.loadKDString("页面缓存丢失，请重新打开单据。", "AttachmentAuditPlugin_3", RESOURCE);
                    this.getView().showErrorNotification(tip);
                    return;
                }
                long id = Long.parseLong(auditId);
                DynamicObject dyo = BusinessDataServiceHelper.loadSingle("fgptas_billaudit", "runtimestatus,ocr_status,output,output_tag,ocr_output,ocr_output_tag,ocr_error,riskentry", new QFilter[]{new QFilter("id", "=", id)});
                // Only finished parts are reset. A successful summary goes back to embedding
                // processing with its output cleared; other statuses are kept.
                if (FGPTASAuditStatus.SUCCESS.getKey().equals(dyo.getString("runtimestatus"))) {
                    log.info("billaudit_" + auditId + " set rag embedding processing");
                    dyo.set("runtimestatus", FGPTASAuditStatus.EMBEDDING_PROCESSING.getKey());
                    dyo.set("output_tag", null);
                    dyo.set("output", null);
                }
                // The same applies to OCR: only a successful result is set back to running, with
                // its outputs and error cleared.
                if (OcrStatus.SUCCESS.getKey().equals(dyo.getString("ocr_status"))) {
                    log.info("billaudit_" + auditId + " set ocr running");
                    dyo.set("ocr_status", OcrStatus.RUNNING.getKey());
                    dyo.set("ocr_output_tag", null);
                    dyo.set("ocr_output", null);
                    dyo.set("ocr_error", null);
                }
                // All risk entries are cleared, so risk checks are rebuilt from scratch.
                dyo.getDynamicObjectCollection("riskentry").clear();
                SaveServiceHelper.update(dyo);
                FormShowParameter fsp = noAuditFormShowParameter();
                // The no-audit form opens in place of this one with forced set to "true" and the
                // current bill context.
                fsp.setCustomParam(PARA_FORCED, "true");
                this.getView().showForm(fsp);
                break;
            case BTN_RETRY:
                retry();
                break;
            default:
        }
    }

    private void retry() {
        // Retry needs the audit record id that showAttachmentAuditFlex cached; without it an error
        // is shown and nothing changes.
        String auditId = this.getPageCache().get(CACHE_BILL_AUDIT);
        if (StringUtils.isBlank(auditId)) {
            String tip = ResManager.loadKDString("页面缓存丢失，请重新打开单据。", "AttachmentAuditPlugin_3", RESOURCE);
            this.getView().showErrorNotification(tip);
            return;
        }
        long id = Long.parseLong(auditId);
        DynamicObject dyo = BusinessDataServiceHelper.loadSingle("fgptas_billaudit", "runtimestatus,ocr_status,ocr_error,riskentry.riskstatus,riskentry.riskresponse_tag", new QFilter[]{new QFilter("id", "=", id)});

        // Each part is set back to its running state only when its status is repairable; OCR also
        // takes its error text into account.
        boolean ragRepair = FGPTASAuditStatus.isRepairable(FGPTASAuditStatus.keyOf(dyo.getString("runtimestatus")));
        boolean ocrRepair = OcrStatus.isRepairable(OcrStatus.keyOf(dyo.getString("ocr_status")), dyo.getString("ocr_error"));
        log.info(String.format("try to retry rag:%s, ocr:%s", dyo.getString("runtimestatus"), dyo.getString("ocr_status")));
        if (ragRepair) {
            dyo.set("runtimestatus", FGPTASAuditStatus.EMBEDDING_PROCESSING.getKey());
        }
        if (ocrRepair) {
            dyo.set("ocr_status", OcrStatus.RUNNING.getKey());
        }
        DynamicObjectCollection riskEntry = dyo.getDynamicObjectCollection("riskentry");
        for (DynamicObject risk : riskEntry) {
            // Risk entries marked "0" (including parse failures flagged by showFlexRisk) are reset
            // to null. A null status makes showAttachmentAuditFlex treat risk as still loading.
            if ("0".equals(risk.getString("riskstatus"))) {
                risk.set("riskstatus", null);
                risk.set("riskresponse_tag", null);
            }
        }
        SaveServiceHelper.update(dyo);
        // Redraws after saving; the statuses are now running, so showFlexLoading starts a new
        // progress task.
        afterBindData(new EventObject(this));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Agreement dialog closed. A blank return falls back to the no-audit form; any return data
        // refreshes the view so that the render runs again with consent.
        if (CLOSEFSP.equals(actionId)) {
            if (StringUtils.isBlank(closedCallBackEvent.getReturnData())) {
                FormShowParameter fsp = noAuditFormShowParameter();
                fsp.setCloseCallBack(new CloseCallBack(AttachmentAuditPlugin.this, NOAUDITAGREEPRIVACY));
                this.getView().showForm(fsp);
                return;
            }
            this.getView().invokeOperation("refresh");

        } else if (PRIVACY_TIP_FSP.equals(actionId)) {
            if (StringUtils.isBlank(closedCallBackEvent.getReturnData())) {
                FormShowParameter fsp = noAuditFormShowParameter();
                fsp.setCloseCallBack(new CloseCallBack(AttachmentAuditPlugin.this, NOAUDITAGREEPRIVACY));
                this.getView().showForm(fsp);
            } else {
                openDialog("gai_privacy_agreement", "userAgreement", CLOSEFSP);
            }
        } else if (NOAUDITAGREEPRIVACY.equals(actionId)) {
            // Returning from the no-audit form refreshes only when it returned data.
            if (StringUtils.isBlank(closedCallBackEvent.getReturnData())) {
                return;
            }
            this.getView().invokeOperation("refresh");
        }
    }

    private void showAttachmentAuditFlex() {
        // These parameters are also rebuilt in showFlexLoading, so the background task finds the
        // same audit record.
        BillAuditHelperParam parameter = new BillAuditHelperParam().entityId(entityId)
                .entityNumber(entityNumber)
                .configIds(configIds)
                .mode(mode)
                .traceId(RequestContext.get().getTraceId());
        DynamicObject obj = BillAuditHelper.searchBillAudit(parameter);
        DynamicObject modal = null;
        // Built before the try so that the finally block can use its page id when no record is
        // found.
        FormShowParameter errForm = noAuditFormShowParameter();
        try {
            // The form factory chooses the target view from the record; the no-audit target shows
            // the fallback form, and otherwise an existing record is rendered here.
            String target = FormFactory.getTarget(obj);
            QFilter idFilter = new QFilter("billid", "=", this.entityId);
            // Attachment OCR details are looked up by bill id; when no such record exists, modal
            // stays null and the OCR, retry-list and chat parts have no data.
            modal = BusinessDataServiceHelper.loadSingle("fgptas_modal_pre_new", idFilter.toArray());
            if ("fgptas_no_audit_show".equals(target)) {
                this.getView().showForm(errForm);
            } else if (obj != null) {
                // The audit id must be cached before rendering, because the summarize and retry
                // buttons read it back.
                this.getPageCache().put(CACHE_BILL_AUDIT, obj.getLong("id") + "");
                commitParentCache(obj);
                FGPTASAuditStatus ragStatus = FGPTASAuditStatus.keyOf(obj.getString("runtimestatus"));
                OcrStatus ocrStatus = OcrStatus.keyOf(obj.getString("ocr_status"));
                // Risk counts as loading when it is enabled and has no result yet.
                boolean riskLoading = BillAuditHelper.enableRisk(obj) && BillAuditHelper.riskStatus(obj) == null;
                // The panel order matters: setAttachData can hide flex_ocr after showFlexOcr made
                // it visible, and showFlexLoading may start the background task.
                cacheAnalysisData(obj);
                setAttachData(obj, modal, ocrStatus);
                showFlexAtt(obj, ragStatus);
                showFlexErr(obj, modal, ragStatus, ocrStatus);
                showFlexLoading(ragStatus, ocrStatus, riskLoading);
                showFlexTool(obj, modal, ragStatus, ocrStatus);
            }
        } catch (Exception ex) {
            log.error(ex);
            // Any render failure closes the view.
            this.getView().close();
        } finally {
            // With no audit record, the no-audit form is shown with status_force set to NEW, both
            // in its page cache and as a custom parameter.
            if (obj == null) {
                String pageId = errForm.getPageId();
                IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);
                pageCache.put("status_force", FGPTASAuditStatus.NEW.getKey());
                errForm.setCustomParam("status_force", FGPTASAuditStatus.NEW.getKey());
                this.getView().showForm(errForm);
            }
        }
    }

    private void setAttachData(DynamicObject obj, DynamicObject modal, OcrStatus ocrStatus) {
        Map<String, Object> riskMap = showFlexRisk(obj);
        Map<String, Object> attMap = showFlexOcr(obj, modal, ocrStatus);
        // Defaults keep the list casts below from failing when showFlexRisk or showFlexOcr return
        // an empty map.
        Map<String, Object> value = new HashMap<>(3);
        value.put("riskWarningList", Collections.emptyList());
        value.put("attachs", Collections.emptyList());
        value.put("ocr", "");
        AppParam param = new AppParam(AppMetadataCache.getAppInfo("fgptas").getId(), OrgUnitServiceHelper.getRootOrgId());
        Boolean newTabMode = (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(param, "newtabmode");
        // displayType is 1 when the app parameter newtabmode is true and 0 when it is false or not
        // set.
        int displayType = BooleanUtils.isTrue(newTabMode) ? 1: 0;
        value.put("displayType", displayType);
        value.putAll(riskMap);
        value.putAll(attMap);

        // When there are no risk warnings and no attachments, the OCR flex is hidden and no data
        // is sent to the control.
        if (((List<?>) value.get("riskWarningList")).isEmpty()
                && ((List<?>) value.get("attachs")).isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, "flex_ocr");
            return;
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("methodName", "setAttachData");
        data.put("value", value);
        CustomControl control = (CustomControl) this.getControl("ocr");
        control.setData(Collections.singletonList(data));
    }

    private Map<String, Object> showFlexRisk(DynamicObject obj) {
        DynamicObjectCollection riskEntry = obj.getDynamicObjectCollection("riskentry");
        Map<String, Object> riskFlex = new HashMap<>(1);
        // An empty map here leaves the default empty warning list in setAttachData.
        if (riskEntry == null || riskEntry.isEmpty()) {
            return riskFlex;
        }
        List<Map<String, Object>> risks = new ArrayList<>(riskEntry.size());
        for (DynamicObject riskItem : riskEntry) {
            // Only items marked as matched are listed; each starts as "processing" with an empty
            // detail until a result exists.
            boolean matched = riskItem.getBoolean("riskmatch");
            if (!matched) {
                continue;
            }
            Map<String, Object> bean = new HashMap<>(3);
            risks.add(bean);
            bean.put("name", riskItem.getString("item_name"));
            bean.put("detail", "");
            bean.put("pass", "processing");
            String riskStatus = riskItem.getString("riskstatus");
            String riskResponseTag = riskItem.getString("riskresponse_tag");
            // Status "1" with a response tag holds a finished result: the JSON "result" becomes
            // the detail and "pass" becomes "true" or "false".
            if (StringUtils.equals("1", riskStatus) && StringUtils.isNotBlank(riskResponseTag)) {
                try {
                    JSONObject rsp = JSONObject.parseObject(riskResponseTag);
                    bean.put("detail", rsp.getString("result"));
                    bean.put("pass", (rsp.getBooleanValue("pass") + "").toLowerCase());
                } catch (Exception e) {
                    log.error(e);
                    // An unparsable response is marked "0" and saved, so retry treats it as failed
                    // and resets it; the user sees the failure message.
                    riskItem.set("riskstatus", "0");
                    SaveServiceHelper.update(obj);
                    bean.put("detail", ResManager.loadKDString("附件分析出错，请重试。", "AttachmentNoAuditPlugin_13", RESOURCE));
                    bean.put("pass", "false");
                }
            }
        }
        Function<String, Boolean> isFalse = text -> "false".equalsIgnoreCase(text);
        // Failed items go first while the rest keep their order, because List.sort is stable.
        // Example: [true, processing, false] becomes [false, true, processing].
        risks.sort((c1, c2) -> {
            String p1 = (String) c1.get("pass");
            String p2 = (String) c2.get("pass");
            if (isFalse.apply(p1) && !isFalse.apply(p2)) {
                return -1;
            } else if (!isFalse.apply(p1) && isFalse.apply(p2)) {
                return 1;
            } else {
                return 0;
            }
        });
        riskFlex.put("riskWarningList", risks);
        return riskFlex;
    }


    private Map<String, Object> showFlexOcr(DynamicObject obj, DynamicObject modal, OcrStatus ocrStatus) {
        String flexOcr = "flex_ocr";
        String ocr = obj.getString("ocr_output_tag");
        Map<String, Object> value = new HashMap<>(2);
        // Attachments and the OCR text are supplied only when OCR succeeded with non-empty output;
        // otherwise the map is empty.
        if (ocrStatus == OcrStatus.SUCCESS && StringUtils.isNotBlank(ocr)) {
            this.getView().setVisible(true, flexOcr);
            List<DynamicObject> attach = modal == null ? Collections.emptyList() : modal.getDynamicObjectCollection("entryentity");
            List<java.util.Map<String, Object>> collect = new ArrayList<>(1);
            // The session's CSRF token is added to each attachment URL so that the client control
            // can fetch it.
            String kd_cs_ticket = kd.bos.session.SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
            for (DynamicObject img : attach) {
                Map<String, Object> bean = new HashMap<>(3);
                bean.put("attpk", img.getString("uniqueid"));
                String attachUrl = img.getString("attachurl");
                // Chooses the separator to match the URL. Example: "/f?x=1" becomes
                // "/f?x=1&kd_cs_ticket=…", and "/f" becomes "/f?kd_cs_ticket=…".
                if (attachUrl.contains("?")) {
                    attachUrl += "&kd_cs_ticket=" + kd_cs_ticket;
                } else {
                    attachUrl += "?kd_cs_ticket=" + kd_cs_ticket;
                }
                bean.put("attachurl", attachUrl);
                bean.put("attachname", img.getString("attachname"));
                collect.add(bean);
            }
            value.put("attachs", collect);
            value.put("ocr", ocr);
        }
        return value;
    }

    private void showFlexAtt(DynamicObject obj, FGPTASAuditStatus ragStatus) {
        String summary = obj.getString("output_tag");
        // The summary panel is visible only for a successful summary with text; otherwise it is
        // hidden.
        boolean showRagResult = ragStatus == FGPTASAuditStatus.SUCCESS && StringUtils.isNotBlank(summary);
        this.getView().setVisible(showRagResult, FLEX_ATTACHMENT);
        if (showRagResult) {
            // The text is escaped before it goes into the HTML template, so markup in the output
            // shows as plain text.
            summary = renderText(summary);
            CustomControl control = (CustomControl) this.getView().getControl(KEY_ATTACHMENT_ANALYSIS);
            Map<String, String> map = new HashMap<>(2);
            map.put("methodName", "setData");
            map.put("value", String.format(TEXT_HTML_STYLE, summary));
            control.setData(map);
        }
    }

    private void showFlexErr(DynamicObject obj, DynamicObject modal, FGPTASAuditStatus ragStatus, OcrStatus ocrStatus) {
        String flexErr = "flex_error";
        // The error panel counts as repairable when the summary or the OCR can be retried, or when
        // risk is enabled and its finished status is false.
        boolean repairable = FGPTASAuditStatus.isRepairable(ragStatus)
                || OcrStatus.isRepairable(ocrStatus, obj.getString("ocr_error"))
                || (BillAuditHelper.enableRisk(obj) && BillAuditHelper.riskStatus(obj) != null && !BillAuditHelper.riskStatus(obj));
        String partialRec = getPartialRec(modal, ocrStatus);
        // The partial-recognition note is used only when nothing is repairable, so the retry
        // message takes priority.
        boolean partial = !repairable && StringUtils.isNotBlank(partialRec);
        this.getView().setVisible(repairable || partial, flexErr);
        // The retry button appears only for repairable states, not for partial-recognition notes.
        this.getView().setVisible(repairable, BTN_RETRY);
        Label errMsg = (Label) this.getControl("err_msg");
        if (repairable) {
            Tips tips = new Tips();
            tips.setType("text");
            // The tooltip lists the failed files, one per line.
            tips.setContent(new LocaleString(getFailAtt(obj, modal, ragStatus, ocrStatus)));
            errMsg.addTips(tips);
            String text = ResManager.loadKDString("部分附件分析出错，请点击重试。", "AttachmentNoAuditPlugin_10", RESOURCE);
            errMsg.setText(text);
        } else if (partial) {
            errMsg.setText(partialRec);
        }
    }


    private String getPartialRec(DynamicObject modal, OcrStatus ocrStatus) {
        // The note applies only after OCR succeeds and an OCR detail record exists; otherwise null
        // is returned.
        if (ocrStatus != OcrStatus.SUCCESS || modal == null) {
            return null;
        }
        DynamicObjectCollection ocrEntry = modal.getDynamicObjectCollection("entryentity");
        StringBuilder sb = new StringBuilder();
        // Only attachments with unrecognized documents are kept; if there are none the result is
        // "", which counts as blank.
        List<DynamicObject> objects = ocrEntry.stream().filter(entry -> entry.getInt("unknowncount") > 0).collect(Collectors.toList());
        int size = objects.size();
        for (int i = 0; i < size; i++) {
            DynamicObject o = objects.get(i);
            String msg;
            // The last message uses the text that ends the sentence and the others the one that
            // continues it. Example: two entries give message one, then message two, in that
            // order.
            if (i == size - 1) {
                msg = String.format(ResManager.loadKDString("附件%1$s的%2$s张票据未能成功识别，请人工核对。", "AttachmentNoAuditPlugin_9", RESOURCE), o.getString("attachname"), o.getInt("unknowncount"));

            } else {
                msg = String.format(ResManager.loadKDString("附件%1$s的%2$s张票据未能成功识别，请人工核对；", "AttachmentNoAuditPlugin_8", RESOURCE), o.getString("attachname"), o.getInt("unknowncount"));
            }
            sb.append(msg);
        }
        return sb.toString();
    }

    private String getFailAtt(DynamicObject obj, DynamicObject modal, FGPTASAuditStatus ragStatus, OcrStatus ocrStatus) {
        // With no OCR detail record the tooltip is empty, even when the summary step failed.
        if (modal == null) {
            return "";
        }
        boolean error = FGPTASAuditStatus.isError(ragStatus);
        StringJoiner sb = new StringJoiner("\n");
        if (error) {
            // When the summary step is in error, the repository file names are fetched from the AI
            // service; failures are only logged, so the OCR list below is still added.
            try {
                DynamicObject repo = obj.getDynamicObject("gairepo");
                if (repo != null) {
                    Object[] params = {repo.getPkValue()};
                    Map<String, Object> result = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", "queryRepoFilesInfo", params);
                    if (Boolean.parseBoolean(result.get("status") + "")) {
                        List<Object> data = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result.get("data")), List.class);
                        String files = data.stream().map(d -> ((Map<?, ?>) d).get("fileName") + "").collect(Collectors.joining("\n"));
                        sb.add(files);
                    }
                }
            } catch (Exception e) {
                log.error(e);
            }
        }
        // OCR entries whose status allows a retry add their attachment names, one per line after
        // any repository files.
        String files = modal.getDynamicObjectCollection("entryentity").stream().filter(o -> (PictureAnalysisStatus.canRetry(o.getString("ocrstatus")))).map(o -> o.getString("attachname")).collect(Collectors.joining("\n"));
        sb.add(files);
        return sb.toString();
    }

    private void showFlexLoading(FGPTASAuditStatus ragStatus, OcrStatus ocrStatus, boolean riskLoading) {
        String flexLoading = "flex_loading";
        // Loading covers a running summary, running OCR or pending risk.
        boolean running = FGPTASAuditStatus.isRunning(ragStatus) || ocrStatus == OcrStatus.RUNNING;
        this.getView().setVisible(running || riskLoading, flexLoading);
        if (running || riskLoading) {

            Image image = (Image) this.getControl("imageap");
            image.setUrl("/kingdee/fi/images/pc/fgptas/small_loading.gif");

            IPageCache pageCache = this.getPageCache();
            // Records which page the task was started from, then saves the page cache before the
            // task is queued.
            pageCache.put("CACHE_SOURCE_PAGE", "fgptas_audit_show");
            pageCache.saveChanges();
            String pageId = this.getView().getPageCache().getPageId();
            BillAuditHelperParam parameter = new BillAuditHelperParam().entityId(entityId)
                    .entityNumber(entityNumber)
                    .configIds(configIds)
                    .mode(mode)
                    .traceId(RequestContext.get().getTraceId());
            // The task gets this page id and the same search parameters, and runs on the thread
            // pool shared with AttachmentNoAuditPlugin.
            AuditProgressTaskV2 task = new AuditProgressTaskV2(pageId, parameter);
            AttachmentNoAuditPlugin.THREAD_POOL.execute(task);
            // The bar restarts from 0; onProgress then polls the page cache until the task is no
            // longer running.
            progressBar.setPercent(0);
            progressBar.start();
        }
    }

    private void showFlexTool(DynamicObject obj, DynamicObject modal, FGPTASAuditStatus ragStatus, OcrStatus ocrStatus) {
        String flexTool = "flex_tool";
        // Tools are hidden while any part is still running.
        if (FGPTASAuditStatus.isRunning(ragStatus) || ocrStatus == OcrStatus.RUNNING) {
            this.getView().setVisible(Boolean.FALSE, flexTool);
            return;
        }
        // If neither part succeeded, the tool bar's visibility is left unchanged.
        if (!(ragStatus == FGPTASAuditStatus.SUCCESS || ocrStatus == OcrStatus.SUCCESS)) {
            return;
        }
        this.getView().setVisible(Boolean.TRUE, flexTool);
        // Chat needs the OCR detail record. Summarize is shown only when both parts have finished;
        // OCR also takes its error text into account.
        this.getView().setVisible(modal != null, BTN_FILE_CHAT);
        this.getView().setVisible(FGPTASAuditStatus.isFinished(ragStatus) && OcrStatus.isFinished(ocrStatus, obj.getString("ocr_error")), BTN_SUMMARIZE);
    }

    private void commitParentCache(DynamicObject dynamicObject) {
        String parentPage = this.getView().getFormShowParameter().getParentPageId();
        SessionManager current = SessionManager.getCurrent();
        // Walks up the chain of parent pages, writing the audit id into each open parent whose
        // cache opts in, and stops at the first one that does not.
        while (current.existView(parentPage)) {
            IPageCache pageCache = current.getPageCache(parentPage);
            String needBillAudit = pageCache.get(CACHE_NEED_BILL_AUDIT);
            if (!StringUtils.equals("true", needBillAudit)) {
                break;
            }
            pageCache.put(CACHE_BILL_AUDIT, dynamicObject.getLong("id") + "");
            pageCache.saveChanges();
            // The next parent id is read from the parent view's show parameters without loading
            // its plugins.
            parentPage = current.getViewNoPlugin(parentPage).getFormShowParameter().getParentPageId();
        }
    }

    private FormShowParameter noAuditFormShowParameter() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("fgptas_no_audit_show");
        // The no-audit form gets the same bill context so that it can search the audit record
        // again.
        fsp.setCustomParam(PARA_ENTITY_ID, this.entityId);
        fsp.setCustomParam(PARA_ENTITY_OBJECT, this.entityNumber);
        fsp.setCustomParam(PARA_CONFIG_IDS, this.configIds);
        fsp.setCustomParam(PARA_MODE, this.mode);
        fsp.getOpenStyle().setShowType(ShowType.InCurrentForm);
        return fsp;
    }

    private String renderText(String outputTag) {
        // Example: "a<b\nc" becomes "a&lt;b</br>c".
        return StringEscapeUtils.escapeHtml4(outputTag).replace("\n", "</br>");
    }

    private void openSideBar() {
        IFormView mainView = this.getView().getMainView();
        // The sidebar is tied to the main view's page when there is one, else to this view.
        IFormView view = mainView == null ? this.getView() : mainView;
        String rootPageId = view.getPageId();
        String assistant = Optional.ofNullable(this.getView().getPageCache().get(CACHE_ANALYSIS_DATA)).orElseGet(() -> "");
        // Runs of three or four dollar signs and "attachmentid" markers with an optional colon and
        // digits are removed from the assistant text. Example: "attachmentid:123 ok" becomes "
        // ok".
        assistant = assistant.replaceAll("\\${3,4}", "");
        assistant = assistant.replaceAll("attachmentid[:：]?[\\d]+", "");
        DynamicObject config = null;
        try {
            // The bill is loaded from the page-cache values stored by the chat click; lookup
            // errors are logged and leave config null.
            long billID = NumberUtils.toLong(getPageCache().get(CACHE_GPT_BILL_ID), 0);
            String entityNumber = getPageCache().get(CACHE_GPT_ENTITY_NUMBER);
            DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(billID, entityNumber);
            AuditConfigSearcher searcher = new AuditConfigSearcher();
            config = searcher.search(dataEntity);
        } catch (Exception e) {
            log.error(e);
        }
        long process = 0L;
        // A missing config or a process id of 0 stops here; the tip shows the process value, 0 in
        // both cases.
        if (config == null || (process = config.getLong("process.id")) == 0) {
            String tip = ResManager.loadKDString("审核要素配置未初始化或未设置GPT任务:", "AttachmentAuditPlugin_1", RESOURCE);
            this.getView().showTipNotification(tip + process);
            return;
        }
        try {
            // The AI service opens the sidebar on the root page for this process and passes the
            // cleaned analysis text.
            DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "selectProcessInSideBar", new Object[]{process, rootPageId, assistant});
        } catch (Exception e) {
            log.error(e);
            this.getView().showErrorNotification("Gai sidebar is not ready");
        }
    }

    private Boolean isAgreePrivacy() {
        Map<String, Boolean> agreePrivacy = PrivacyUtil.isAgreePrivacy();
        // A lookup error shows a notification and blocks the action.
        if (agreePrivacy.get("error")) {
            log.error("隐私协议签署异常:" + agreePrivacy);
            String msg = ResManager.loadKDString("请求GPT开发平台协议出错",
                    "PrivacyTipPlugin_2", "fi-fgptas-formplugin");
            this.getView().showErrorNotification(msg);
            return false;
        }
        // An administrator without admin agreement gets the tenant agreement dialog; its result
        // comes back through CLOSEFSP.
        if (agreePrivacy.get("isAdmin") && !agreePrivacy.get("adminAgree")) {
            log.error("隐私协议签署异常:" + agreePrivacy);
            openDialog("gai_privacy_agreement", "tenantAgreement", CLOSEFSP);
            return false;
        }
        // Passes in every case except the admin having agreed and the user not; for example,
        // adminAgree false for a non-admin returns true.
        if (!(agreePrivacy.get("adminAgree") && (!agreePrivacy.get("userAgree")))) {
            return true;
        }
        log.error("隐私协议签署异常:" + agreePrivacy);
        FormShowParameter fsp = noAuditFormShowParameter();
        // The no-audit form opens with a privacy-error status and the action is blocked.
        fsp.setCustomParam("status_force", FGPTASAuditStatus.CURR_PRICACY_ERROR.getKey());
        this.getView().showForm(fsp);
        return false;
    }

    /**
     * 打开协议签订弹窗
     */
    public void openDialog(String dialogType, String agreeType, String actionId) {
        // Sets showAgreement to "true" in this page's cache before the modal agreement form opens;
        // the actionId picks the branch in closedCallBack.
        this.getView().getPageCache().put("showAgreement", "true");
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(dialogType);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("agreementType", agreeType);
        fsp.setCustomParam("htmlTip", ResManager.loadKDString("您尚未签署GPT隐私政策，建议您通过隐私政策详情进行签署，以完整体验GPT财务助手功能。",
                "PrivacyTipPlugin_1", "fi-fgptas-formplugin"));
        fsp.setCloseCallBack(new CloseCallBack(AttachmentAuditPlugin.this, actionId));
        this.getView().showForm(fsp);
    }

    private void cacheAnalysisData(DynamicObject obj) {
        String ocr = obj.getString("ocr_output_tag");
        // The OCR text comes first, followed by a blank line, then the summary. Blank parts are
        // left out, so if both are blank an empty string is cached.
        ocr = StringUtils.isBlank(ocr) ? "" : ocr + "\r\n\r\n";
        String summary = obj.getString("output_tag");
        summary = StringUtils.isBlank(summary) ? "" : summary;
        this.getPageCache().put(CACHE_ANALYSIS_DATA, ocr + summary);
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        IPageCache pageCache = this.getView().getPageCache();
        String taskRunning = pageCache.get("task_running");
        // A null flag means no task is tracked yet, so the bar keeps going; "true" means still
        // running.
        boolean running = StringUtils.equals(taskRunning, "true");
        if (taskRunning == null) {
            return;
        }
        // Any other value stops the bar and removes the flag so this runs once, then redraws the
        // panel from fresh data.
        if (!running) {
            progressBar.stop();
            pageCache.remove("task_running");
            this.afterBindData(new EventObject(this));
        }
    }


}
