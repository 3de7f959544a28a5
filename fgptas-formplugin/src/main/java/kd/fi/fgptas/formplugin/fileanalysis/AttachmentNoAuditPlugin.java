/*
 * Shows the state of attachment analysis for one bill and lets the user start or retry it.
 * initialize reads the bill id, entity number, config ids and mode from the form's custom
 * parameters. afterBindData takes a status either from a one-shot forced status in the page cache
 * or by deriving it from the stored audit record, then calls a show method that toggles panels,
 * image and message. showProcess submits an AuditProgressTaskV2 to a shared pool keyed by page id,
 * and onProgress polls the page cache until that task reports it has stopped, then binds again.
 * The retry and privacy buttons pass through privacy-agreement checks and a modal agreement
 * dialog; agreeing triggers a retry by forcing EMBEDDING_PROCESSING and refreshing the view.
 */
package kd.fi.fgptas.formplugin.fileanalysis;

import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.fgptas.business.audit.AuditProgressTaskV2;
import kd.fi.fgptas.business.audit.FGPTASAuditStatus;
import kd.fi.fgptas.business.audit.OcrStatus;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;
import kd.fi.fgptas.business.audit.helper.AuditConfigSearcher;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;
import kd.fi.fgptas.common.utils.PrivacyUtil;

import org.apache.commons.lang3.math.NumberUtils;

@SuppressWarnings("all")
public class AttachmentNoAuditPlugin extends AbstractFormPlugin implements ProgresssListener {

	/**
	 * Page-cache key holding the status key of the last error or privacy tip shown; setRetryTip
	 * compares against it to detect a repeated config error.
	 */
	private static final String CACHE_LAST_RETRY_KEY = "CACHE_LAST_RETRY_KEY";
	private static final Log log = LogFactory.getLog(AttachmentAuditPlugin.class);

	private Long entityId;
	private String entityObject;
	/**
	 * Stays null when the "configIds" parameter is absent or not a List; it is passed on unchanged
	 * to the audit parameters and to the success form.
	 */
	private List<Long> configIds = null;
	private String mode = "1";

	private ProgressBar progressBar;
	private Image image;
	private Label msg;

	private static final String RESOURCE = "fi-fgptas-formplugin";
	/**
	 * Static, so one pool is shared by every form instance, sized at twice the processor count;
	 * each showProcess call submits one task to it.
	 */
	public static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("GPT_AUDIT_PROCESS", Runtime.getRuntime().availableProcessors() * 2);

	private static final String AP_IMAGE = "imageap";
	private static final String IMAGE_PROCESSING = "/kingdee/fi/images/pc/fgptas/large_loading.gif";
	private static final String IMAGE_NO_ATTACH = "/images/pc/emotion/cwy_wfj.png";
	private static final String IMAGE_ERROR = "/kingdee/fi/images/pc/fgptas/cwy_dataerror.png";
	private static final String AP_MSG = "msgap";
	private static final String AP_PROGRESS_BAR = "progressbarap";
	private static final String AP_PROGRESS_BAR_TEXT = "progressbartextap";
	private static final String AP_RETRY = "retryap";
	private static final String AP_NO_ATTACHMENT = "noattachmentap";
	private static final String AP_PRIVACY_BTN="privacybtn";

	private static final String CACHE_PROGRESS = "progress";
	public static final String PAGE_STATUS = "status_force";

	private static final String CLOSEFSP = "closefsp";
	private static final String PRIVACY_TIP_FSP = "pricacytipfsp";


	@Override
	public void initialize() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		log.info(String.format("表单参数传入参数%s", customParams));

		// Appending "" turns a missing value into the text "null", which toLong cannot parse, so a
		// missing id becomes 0 and closes the form below.
		entityId = NumberUtils.toLong(customParams.get("entityid") + "", 0L);
		entityObject = customParams.get("entityobject") + "";
		Object configIdsPara = customParams.get("configIds");
		if (configIdsPara instanceof List) {
			// Each element is parsed from its string form, with unparseable ones becoming 0, and
			// duplicates are dropped in first-seen order: [5, "5", "x"] gives [5, 0].
			configIds = ((List<?>) configIdsPara).stream().mapToLong(id -> NumberUtils.toLong(id + "", 0L)).distinct().boxed().collect(Collectors.toList());
		}
		mode = customParams.get("mode") != null ? customParams.get("mode") + "" : mode;

		// The early return skips listener and control setup, so nothing else in the form is wired
		// when the id or entity number is missing.
		if (StringUtils.isEmpty(entityObject) || entityId == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("附件审核参数缺失。", "AttachmentNoAuditPlugin_3", RESOURCE));
			this.getView().close();
			return;
		}
		addClickListeners(AP_RETRY, AP_PRIVACY_BTN);

		this.progressBar = this.getView().getControl(AP_PROGRESS_BAR);
		// Registering as listener is what makes the bar's ticks call onProgress.
		this.progressBar.addProgressListener(this);

		this.image = this.getView().getControl(AP_IMAGE);
		this.msg = this.getView().getControl(AP_MSG);

		initPageCache();
	}

	/**
	 * The check_page_init marker makes the forced status from the parameters enter the cache only
	 * once per page, so a later call cannot restore it after afterBindData has consumed and
	 * removed it.
	 */
	private void initPageCache() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object statusForce = customParams.get(PAGE_STATUS);
		String cacheInit = "check_page_init";

		if (statusForce != null) {
			String checkInit = this.getPageCache().get(cacheInit);
			if (StringUtils.isBlank(checkInit)) {
				this.getPageCache().put(cacheInit, "true");
				this.getPageCache().put(PAGE_STATUS, statusForce + "");
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// A forced status is used for one bind only and then removed, so the next bind derives the
		// status from the stored data.
		String forceStatus = this.getPageCache().get(PAGE_STATUS);
		FGPTASAuditStatus status = null;
		if (StringUtils.isNotBlank(forceStatus)) {
			status = FGPTASAuditStatus.keyOf(forceStatus);
			this.getPageCache().remove(PAGE_STATUS);
		} else {
			String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityobject");
			QFilter[] qFilters = {new QFilter("entityobject", "=", entityNumber)};
			DynamicObjectCollection enables = QueryServiceHelper.query("fgptas_auditconfig", "enable", qFilters);
			// Treated as disabled only when at least one config row exists and none has enable
			// "1"; finding no rows at all falls through to decorateStatus.
			if (enables != null && !enables.isEmpty() && !enables.stream().anyMatch(dyo -> "1".equals(dyo.getString("enable")))) {
				log.info(String.format("no config[%s] is enable.", entityNumber));
				showDisable();
				return;
			}
			status = this.decorateStatus();
		}
		// A null status shows the retry panel with the "no matching audit scheme" tip.
		if (status == null) {
			this.showRetry(null);
			return;
		}
		// Statuses not listed reach default and leave the view as it is.
		switch (status) {
		case SUCCESS:
			this.showSuccess();
			break;
		case EMBEDDING_PROCESSING:
		case GPT_AUDIT_PROCESSING:
			this.showProcess();
			break;
		case NO_ATTACHMENT:
			this.showNoAttachment();
			break;
		case GPT_ERROR:
		case NEW:
		case EMBEDDING_ERROR:
		case FGPTAS_CONFIG_ERROR:
			this.showRetry(status);
			break;
		case PRICACY_ERROR:
		case CURR_PRICACY_ERROR:
			this.showUserPrivacy(status);
			break;
		default:
			break;
		}
	}

	/**
	 * Combines the RAG runtime status and the OCR status of the audit record, in a fixed order of
	 * checks; with no audit record found, it reports a config error.
	 */
	private FGPTASAuditStatus decorateStatus() {
		DynamicObject auditOne = BillAuditHelper.searchBillAudit(this.newParameter());
		if (auditOne == null) {
			return FGPTASAuditStatus.FGPTAS_CONFIG_ERROR;
		}
		FGPTASAuditStatus ragStatus = FGPTASAuditStatus.keyOf(auditOne.getString("runtimestatus"));
		OcrStatus ocrStatus = OcrStatus.keyOf(auditOne.getString("ocr_status"));
		// Expects ocr_error to be a JSON object whose "error" entry is a map with a "code"; any
		// parse or cast failure is swallowed and the checks below continue.
		if (ragStatus == FGPTASAuditStatus.NO_ATTACHMENT && ocrStatus == OcrStatus.FAIL) {
			// an OCR failure caused by a missing attachment is shown as "no attachment"
			try {
				Map<String, Map<String, Object>> ocrError = SerializationUtils.fromJsonString(auditOne.getString("ocr_error"), LinkedHashMap.class);
				String code = ocrError.entrySet().stream()
					.filter(e -> "error".equals(e.getKey())).map(r -> (r.getValue().get("code")+"")).findAny().orElseGet(() -> "");
				if(code.contains(AuditErrorCode.NO_ATTACHMENT.getCode())){
					return FGPTASAuditStatus.NO_ATTACHMENT;
				}
			} catch (Exception e) {

			}
		}
		// Success in either status only counts once a fgptas_modal_pre_new record exists for this
		// bill id; until then the page keeps showing processing. Because this check comes first,
		// OCR success with a still-running RAG status and an existing record gives SUCCESS.
		if (ragStatus == FGPTASAuditStatus.SUCCESS || ocrStatus == OcrStatus.SUCCESS) {
			QFilter idFilter = new QFilter("billid", "=", entityId);
			DynamicObject modal = BusinessDataServiceHelper.loadSingle("fgptas_modal_pre_new", idFilter.toArray());
			if (modal == null) {
				return FGPTASAuditStatus.GPT_AUDIT_PROCESSING;
			}
			return FGPTASAuditStatus.SUCCESS;
		}
		if (FGPTASAuditStatus.isRunning(ragStatus) || ocrStatus == OcrStatus.RUNNING) {
			return FGPTASAuditStatus.GPT_AUDIT_PROCESSING;
		}
		// A RAG error is returned as-is before an OCR failure is checked, so a RAG error wins over
		// OCR FAIL, which maps to GPT_ERROR.
		if (FGPTASAuditStatus.isError(ragStatus)) {
			return ragStatus;
		}
		if (ocrStatus == OcrStatus.FAIL) {
			return FGPTASAuditStatus.GPT_ERROR;
		}
		// What is left, such as NEW, is passed through unchanged.
		return ragStatus;
	}

	@Override
	public void click(EventObject evt) {
		Control ap = (Control) evt.getSource();
		String id = ap.getKey();
		if (AP_RETRY.equals(id)) {
			// When the check fails, isAgreePrivacy has already shown an error, opened the
			// agreement dialog or re-bound the view, so nothing more is done here.
			if (isAgreePrivacy()) {
				doRetry();
			}
		} else if (AP_PRIVACY_BTN.equals(id)) {
			openDialog("gai_privacy_agreement", "userAgreement", CLOSEFSP);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		if (CLOSEFSP.equals(actionId)) {
			// Appending "" turns a null return into "null"; only a case-insensitive "userAgree"
			// starts a retry.
			String returnData = closedCallBackEvent.getReturnData() + "";
			log.info("隐私协议返回值：" + returnData);
			if ("userAgree".equalsIgnoreCase(returnData)) {
				this.getPageCache().remove(PAGE_STATUS);
				doRetry();
			}
		}

	}

	/**
	 * Forces EMBEDDING_PROCESSING into the cache so that the refreshed view's afterBindData takes
	 * the processing branch and submits a new analysis task.
	 */
	private void doRetry() {
		String statusString = FGPTASAuditStatus.EMBEDDING_PROCESSING.getKey();
		this.getPageCache().put(PAGE_STATUS, statusString);
		this.getView().updateView();
	}

	private void showRetry(FGPTASAuditStatus status) {
		this.getView().setVisible(Boolean.TRUE, AP_RETRY);
		this.getView().setVisible(Boolean.FALSE, AP_PROGRESS_BAR, AP_NO_ATTACHMENT, AP_PROGRESS_BAR_TEXT, AP_PRIVACY_BTN);
		this.image.setUrl(IMAGE_ERROR);

		this.setRetryTip(status);

		this.progressBar.stop();
	}

	private void setRetryTip(FGPTASAuditStatus status) {
		String tip = ResManager.loadKDString("附件分析出错，请点击重试", "AttachmentNoAuditPlugin_0", RESOURCE);
		String lastKey = this.getPageCache().get(CACHE_LAST_RETRY_KEY);
		// A null status and a config error both get the "no matching scheme" tip; the extra error
		// notification appears only when the same config error was also the last tip shown, for
		// example on a retry that again finds no audit record.
		if (status == null || status == FGPTASAuditStatus.FGPTAS_CONFIG_ERROR) {
			tip = ResManager.loadKDString("未配到相匹配的审核方案，请检查。", "AttachmentNoAuditPlugin_12", RESOURCE);
			if (status == FGPTASAuditStatus.keyOf(lastKey)) {
				this.getView().showErrorNotification(ResManager.loadKDString("根据单据类型和规则，找不到有效的附件审核要素。", "AttachmentNoAuditPlugin_5", RESOURCE));
			}
		}
		// A null status clears the stored key so the next comparison starts fresh.
		if(status==null){
			this.getPageCache().remove(CACHE_LAST_RETRY_KEY);
		}else{
			this.getPageCache().put(CACHE_LAST_RETRY_KEY, status.getKey());
		}
		this.msg.setText(tip);
	}

	private void showUserPrivacy(FGPTASAuditStatus status) {
		// PRICACY_ERROR concerns the audit user named in the config, so only retry is offered;
		// CURR_PRICACY_ERROR concerns the current user, so the privacy button is shown as well,
		// letting them open the agreement.
		if (FGPTASAuditStatus.PRICACY_ERROR.getKey().equals(status.getKey())) {
			this.getView().setVisible(Boolean.TRUE, AP_RETRY);
			this.getView().setVisible(Boolean.FALSE, AP_PROGRESS_BAR, AP_NO_ATTACHMENT, AP_PROGRESS_BAR_TEXT, AP_PRIVACY_BTN);
		} else {
			this.getView().setVisible(Boolean.TRUE, AP_RETRY, AP_PRIVACY_BTN);
			this.getView().setVisible(Boolean.FALSE, AP_PROGRESS_BAR, AP_NO_ATTACHMENT, AP_PROGRESS_BAR_TEXT);
		}
		this.image.setUrl(IMAGE_ERROR);
		this.setPrivacyTip(status);
		this.progressBar.stop();
	}

	private void setPrivacyTip(FGPTASAuditStatus status) {
		AuditConfigSearcher searcher = new AuditConfigSearcher();
		// Loads the bill to find its audit config, whose fgptasuser supplies the name placed into
		// the tip.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityId, entityObject);
		DynamicObject config = searcher.search(dynamicObject);
		String tip = ResManager.loadKDString("后台总结审核要素时由于A未签订隐私协议导致提前总结审核要素失败，\n您可以点击重试按钮，重新总结", "AttachmentNoAuditPlugin_6", RESOURCE);
		if (FGPTASAuditStatus.PRICACY_ERROR.getKey().equals(status.getKey())) {
			long fgptasUser = config.getDynamicObject("fgptasuser").getLong("id");
			DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", new QFilter("id", "=", fgptasUser).toArray());
			String trueName = user.getString("name");
			// Replaces the first "A" in the localized text with the user's name; quoteReplacement
			// keeps any $ or \ in the name literal.
			tip = tip.replaceFirst("A", Matcher.quoteReplacement(trueName));
		} else {
			tip = ResManager.loadKDString("您尚未签署GPT隐私政策，建议您通过隐私政策详情进行签署，以完整体验GPT财务助手功能。", "PrivacyTipPlugin_1", RESOURCE);
		}
		// Storing the privacy status as the last key means a following config error is not treated
		// as repeated.
		this.getPageCache().put(CACHE_LAST_RETRY_KEY, status.getKey());
		this.msg.setText(tip);
	}

	private void showNoAttachment() {
		this.getView().setVisible(Boolean.TRUE, AP_NO_ATTACHMENT, AP_RETRY);
		this.getView().setVisible(Boolean.FALSE, AP_PROGRESS_BAR, AP_PRIVACY_BTN);
		image.setUrl(IMAGE_NO_ATTACH);
		msg.setText(ResManager.loadKDString("无可分析附件", "AttachmentNoAuditPlugin_1", RESOURCE));
		((Label)this.getControl(AP_NO_ATTACHMENT)).setText(ResManager.loadKDString("目前仅支持单个文档100M以内的文件，支持的文件格式：pdf、txt、json、jpg、jpeg、png、bmp、OFD", "AttachmentNoAuditPlugin_7", RESOURCE));
		this.progressBar.stop();
	}



	/**
	 * The bar and its text stay hidden but the bar is still started below, so it only drives the
	 * periodic onProgress callbacks.
	 */
	private void showProcess() {
		this.getView().setVisible(Boolean.FALSE, AP_PROGRESS_BAR, AP_PROGRESS_BAR_TEXT);
		this.getView().setVisible(Boolean.FALSE, AP_RETRY, AP_NO_ATTACHMENT,AP_PRIVACY_BTN);

		this.image.setUrl(IMAGE_PROCESSING);
		this.msg.setText(ResManager.loadKDString("正在进行附件分析", "AttachmentNoAuditPlugin_2", RESOURCE));

		IPageCache pageCache = this.getPageCache();
		// saveChanges stores the cache before the task is built, since the task receives only the
		// page id to reach this page's state.
		pageCache.put("CACHE_SOURCE_PAGE", "fgptas_no_audit_show");
		pageCache.saveChanges();
		AuditProgressTaskV2 task = new AuditProgressTaskV2(pageCache.getPageId(), newParameter());
		THREAD_POOL.execute(task);
		this.progressBar.setPercent(0);
		this.progressBar.start();
	}

	/**
	 * Replaces this form in place with the result form, passing on the same bill, entity and
	 * config parameters.
	 */
	private void showSuccess() {
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("fgptas_audit_show");
		fsp.setCustomParam("entityid", this.entityId);
		fsp.setCustomParam("entityobject", this.entityObject);
		fsp.setCustomParam("configIds", this.configIds);
		fsp.getOpenStyle().setShowType(ShowType.InCurrentForm);
		this.getView().showForm(fsp);
	}

	@Override
	public void onProgress(ProgressEvent evt) {
		IPageCache pageCache = this.getView().getPageCache();
		String taskRunning = pageCache.get("task_running");
		boolean running = StringUtils.equals(taskRunning, "true");
		// With no flag yet, polling just continues; any value other than "true" stops the bar,
		// removes the flag and re-runs afterBindData, which then derives the status from the
		// stored data because no forced status remains.
		if (taskRunning == null) {
			return;
		}
		if (!running) {
			this.progressBar.stop();
			pageCache.batchRemove(Collections.singletonList("task_running"));
			this.afterBindData(new EventObject(this));
		}
	}

	private void showDisable() {
		this.getView().setVisible(Boolean.TRUE, AP_RETRY);
		this.getView().setVisible(Boolean.FALSE, AP_PROGRESS_BAR, AP_PRIVACY_BTN, AP_NO_ATTACHMENT);
		this.image.setUrl(IMAGE_ERROR);
		msg.setText(ResManager.loadKDString("审核方案被禁用，请检查并启用。", "AttachmentNoAuditPlugin_11", RESOURCE));

		this.progressBar.stop();
	}

	/**
	 * Reads the three Boolean flags in order: a request error shows a notification; an admin whose
	 * tenant has not agreed gets the tenant agreement dialog; a tenant that agreed but a user who
	 * has not is forced into CURR_PRICACY_ERROR and the view is refreshed. Any other combination
	 * returns true.
	 */
	private Boolean isAgreePrivacy() {
		java.util.Map<String, Boolean> agreePrivacy = PrivacyUtil.isAgreePrivacy();
		if (agreePrivacy.get("error")) {
			log.error("隐私协议签署异常:" + agreePrivacy);
			String msg = ResManager.loadKDString("请求GPT开发平台协议出错", "PrivacyTipPlugin_2", RESOURCE);
			this.getView().showErrorNotification(msg);
			return false;
		}
		if (agreePrivacy.get("isAdmin") && !agreePrivacy.get("adminAgree")) {
			log.error("隐私协议签署异常:" + agreePrivacy);
			openDialog("gai_privacy_agreement", "tenantAgreement", CLOSEFSP);
			return false;
		}
		if (agreePrivacy.get("adminAgree") && !agreePrivacy.get("userAgree")) {
			log.error("隐私协议签署异常:" + agreePrivacy);
			this.getPageCache().put(PAGE_STATUS,FGPTASAuditStatus.CURR_PRICACY_ERROR.getKey());
			this.getView().updateView();
			return false;
		}
		return true;
	}

	public void openDialog(String dialogType, String agreeType, String actionId) {
		this.getView().getPageCache().put("showAgreement","true");
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId(dialogType);
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("agreementType", agreeType);
		fsp.setCustomParam("htmlTip", ResManager.loadKDString("您尚未签署GPT隐私政策，建议您通过隐私政策详情进行签署，以完整体验GPT财务助手功能。", "PrivacyTipPlugin_1", RESOURCE));
		// The action id routes the dialog result to closedCallBack, which acts only on CLOSEFSP.
		fsp.setCloseCallBack(new CloseCallBack(this, actionId));
		this.getView().showForm(fsp);
	}

	/**
	 * forceAll is true only when the "forced" parameter's text is exactly "true"; the trace id of
	 * the current request is carried into the audit parameters.
	 */
	private BillAuditHelperParam newParameter() {
		return new BillAuditHelperParam()
				.entityId(entityId)
				.entityNumber(entityObject)
				.configIds(configIds)
				.mode(mode)
				.forceAll(StringUtils.equals(this.getView().getFormShowParameter().getCustomParam("forced") + "", "true"))
				.traceId(RequestContext.get().getTraceId());
	}
}
