// Stand-in for the Kingdee Cosmic platform: an open form. It reads forms/<formId>.json (entity, plug-ins in order,
// controls with their types), runs the plug-ins' events as the platform does and records what the view shows.
package kd.bos.mvc.form;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    /** Everything any view showed, in order; a host prints and clears it. */
    public static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.ext.form.control."};

    private final FormShowParameter fsp;
    private final FormView parent;
    private final JSONObject meta;
    private final String entity;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final IPageCache pageCache;
    private FormModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> states = new LinkedHashMap<>();
    private final List<String> records = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListDataProvider listDataProvider;
    private DynamicObjectCollection listData;
    private ConfirmCallBackListener confirm;
    private MessageBoxOptions confirmOptions;
    private Object returnData;
    private String f7Field;
    private boolean opened;
    private boolean closed;
    private int binding;

    private FormView(FormShowParameter fsp, FormView parent) {
        this.fsp = fsp;
        this.parent = parent;
        this.meta = loadMeta(fsp.getFormId());
        this.entity = meta.getString("entity");
        if (parent != null) {
            fsp.setParentPageId(parent.getPageId());
            fsp.setRootPageId(parent.fsp.getRootPageId());
            if (fsp.getAppId() == null) fsp.setAppId(parent.fsp.getAppId());
        } else if (fsp.getRootPageId() == null) {
            fsp.setRootPageId(fsp.getPageId());
        }
        if (fsp.getAppId() == null) fsp.setAppId(meta.getString("app"));
        if (fsp instanceof BaseShowParameter && ((BaseShowParameter) fsp).getPkId() != null
                && fsp.getStatus() == OperationStatus.ADDNEW) {
            fsp.setStatus(OperationStatus.EDIT);
        }
        this.pageCache = SessionManager.getCurrent().getPageCache(fsp.getPageId());
    }

    /** Opens a form as the platform does; a cancel in preOpenForm leaves it unopened (see isOpened). */
    public static FormView open(FormShowParameter fsp, FormView parent) {
        FormView view = new FormView(fsp, parent);
        view.start();
        return view;
    }

    public static JSONObject loadMeta(String formId) {
        try (InputStream in = FormView.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            return in == null ? new JSONObject() : JSON.parseObject(in, JSONObject.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void start() {
        for (Object c : meta.getJSONArray("plugins") == null ? Collections.emptyList() : meta.getJSONArray("plugins")) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName((String) c).newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + c + " of " + fsp.getFormId(), e);
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(fsp);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            record("cancel", fsp.getFormId() + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage())
                    + (pre.getCancelFormShowParameter() == null ? "" : " -> " + pre.getCancelFormShowParameter()));
            return;
        }
        opened = true;
        SessionManager.getCurrent().put(this);
        if (parent != null) parent.children.add(this);
        record("open", fsp + " page=" + getPageId());
        fire(AbstractFormPlugin::initialize);
        if (closed) return; // closed in initialize: the platform runs no further events
        fire(p -> p.registerListener(new EventObject(this)));
        if ("list".equals(meta.getString("type"))) {
            for (String key : meta.getJSONObject("controls") == null ? Collections.<String>emptySet() : meta.getJSONObject("controls").keySet()) {
                Control c = getControl(key);
                if (c instanceof Toolbar) plugins.forEach(((Toolbar) c)::addItemClickListener);
            }
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
            fire(p -> { if (p instanceof AbstractListPlugin) ((AbstractListPlugin) p).beforeCreateListDataProvider(args); });
            listDataProvider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
            listDataProvider.setEntityName(entity);
            listDataProvider.setSelectFields(meta.getString("listFields") == null ? "id" : meta.getString("listFields"));
            if (fsp instanceof ListShowParameter) {
                listDataProvider.setQFilters(((ListShowParameter) fsp).getListFilterParameter().getQFilters().toArray(new QFilter[0]));
            }
            refreshList();
        } else if (entity != null) {
            model = new FormModel(this);
            Object pk = fsp instanceof BaseShowParameter ? ((BaseShowParameter) fsp).getPkId() : null;
            if (pk != null) {
                model.createNewData(BusinessDataServiceHelper.loadSingle(pk, entity));
                fire(p -> p.afterLoadData(new EventObject(this)));
            } else {
                BizDataEventArgs e = new BizDataEventArgs(this);
                fire(p -> p.createNewData(e));
                model.createNewData(e.getDataEntity() != null ? e.getDataEntity() : BusinessDataServiceHelper.newDynamicObject(entity));
                fire(p -> p.afterCreateNewData(new EventObject(this)));
            }
        }
        bindData();
    }

    private void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) event.accept(p);
    }

    private void bindData() {
        if (binding > 2) return;
        binding++;
        try {
            fire(p -> p.beforeBindData(new EventObject(this)));
            fire(p -> p.afterBindData(new EventObject(this)));
        } finally {
            binding--;
        }
    }

    public void refreshList() {
        listData = listDataProvider.getData(0, 100);
        StringBuilder sb = new StringBuilder(listData.size() + " rows");
        for (DynamicObject row : listData) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) values.put(p.getName(), row.get(p.getName()));
            sb.append("\n  ").append(values);
        }
        record("list", sb);
    }

    // ---- what the plug-ins call ----

    public String getPageId() { return fsp.getPageId(); }
    public FormShowParameter getFormShowParameter() { return fsp; }
    public IDataModel getModel() { return model; }
    public IPageCache getPageCache() { return pageCache; }
    public IFormView getParentView() { return parent; }

    public IFormView getMainView() {
        FormView v = parent;
        while (v != null && v.parent != null) v = v.parent;
        return v;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c != null) return (T) c;
        JSONObject cs = meta.getJSONObject("controls");
        Object def = cs == null ? null : cs.get(key);
        String type = def instanceof JSONObject ? ((JSONObject) def).getString("type") : (String) def;
        if (type == null && model != null && (model.getDataEntity().getDataEntityType().getProperties().containsKey(key)
                || model.entryOf(key) != null)) {
            type = model.getDataEntity().getDataEntityType().getProperties().get(key) instanceof BasedataProp ? "BasedataEdit" : "FieldEdit";
        }
        if (type == null) return null;
        for (String pkg : CONTROL_PACKAGES) {
            try {
                c = (Control) Class.forName(pkg + type).newInstance();
                break;
            } catch (ReflectiveOperationException ignored) {
                // next package
            }
        }
        if (c == null) throw new IllegalStateException("unknown control type " + type);
        c.setKey(key);
        c.setView(this);
        controls.put(key, c);
        return (T) c;
    }

    public void showForm(FormShowParameter p) {
        // custom parameters reach the shown form through JSON, as on the platform
        Map<String, Object> params = JSON.parseObject(JSON.toJSONString(p.getCustomParams()));
        p.getCustomParams().clear();
        p.getCustomParams().putAll(params);
        record("showForm", p);
        open(p, this);
    }

    public void close() {
        if (closed) return;
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        if (opened) fire(p -> p.beforeClosed(e));
        if (e.isCancel()) return;
        closed = true;
        SessionManager.getCurrent().remove(getPageId());
        record("close", fsp.getFormId() + (returnData == null ? "" : " returning " + returnData));
        if (parent == null) return;
        parent.children.remove(this);
        if (f7Field != null && returnData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnData).isEmpty()) {
            parent.model.setValue(f7Field, ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue());
        }
        CloseCallBack cb = fsp.getCloseCallBack();
        if (cb != null && cb.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(parent, cb.getActionId(), returnData));
        }
    }

    public void updateView() { bindData(); }
    /**
     * This only records the key. On the platform, updateView(key) sends that control's current
     * value to the client.
     */
    public void updateView(String key) { record("updateView", key); }

    public OperationResult invokeOperation(String opKey) { return invokeOperation(opKey, OperateOption.create()); }

    /** An operation; the option "entryKey" names the entry of newentry / deleteentry (else the form's entry grid). */
    public OperationResult invokeOperation(String opKey, OperateOption option) {
        FormOperate op = "save".equals(opKey) ? new Save(opKey) : new FormOperate(opKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage("cancelled");
            record("operation", opKey + " cancelled");
            return result;
        }
        OperationResult r = runOperation(opKey, result, option.getVariableValue("entryKey"));
        record("operation", opKey + " " + r);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, opKey, r)));
        return r;
    }

    private OperationResult runOperation(String opKey, OperationResult result, String entryKey) {
        String grid = entryKey != null ? entryKey : meta.getString("entryGrid");
        switch (opKey) {
            case "save": case "submit": case "audit": case "unaudit": case "delete":
                if (model == null) return result;
                result = OperationServiceHelper.executeOperate(opKey, entity, new Object[]{model.getDataEntity()});
                if (result.isSuccess()) {
                    fsp.setStatus(OperationStatus.EDIT);
                    model.setDataChanged(false);
                }
                return result;
            case "refresh":
                if (listDataProvider != null) {
                    refreshList();
                } else if (model != null && isSaved()) {
                    model.createNewData(BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(), entity));
                    bindData();
                }
                return result;
            case "newentry":
                model.createNewEntryRow(grid);
                return result;
            case "deleteentry":
                if (model.getEntryCurrentRowIndex(grid) >= 0) model.deleteEntryRow(grid, model.getEntryCurrentRowIndex(grid));
                return result;
            case "copy":
                DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(entity);
                copyProperties(model.getDataEntity(), copy);
                model.createNewData(copy);
                fsp.setStatus(OperationStatus.ADDNEW);
                fire(p -> p.afterCopyData(new EventObject(this)));
                bindData();
                return result;
            case "close":
                close();
                return result;
            // Any other operation key does nothing here and returns the result untouched. The
            // platform instead runs the operation defined for that key in the form's metadata.
            default:
                return result;
        }
    }

    private boolean isSaved() {
        Object pk = model.getDataEntity().getPkValue();
        return pk != null && !"0".equals(pk.toString()) && !pk.toString().isEmpty();
    }

    private static void copyProperties(DynamicObject from, DynamicObject to) {
        for (IDataEntityProperty p : from.getDataEntityType().getProperties()) {
            if ("id".equals(p.getName())) continue;
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : from.getDynamicObjectCollection(p.getName())) copyProperties(row, rows.addNew());
            } else {
                to.set(p.getName(), from.get(p.getName()));
            }
        }
    }

    public void returnDataToParent(Object data) {
        returnData = data;
        record("returnData", data);
    }

    /**
     * Visibility and enabling are only recorded per key, for getControlState to read back. On the
     * platform they change the control on the client.
     */
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) recordControl(key, "visible", visible);
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) recordControl(key, "enable", enable);
    }

    /**
     * The dialog is only recorded, and a host answers it through answerConfirm. On the platform it
     * is shown on the client, and the callback runs when the user answers.
     */
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = listener;
        confirmOptions = options;
        record("confirm", msg + " [" + options + "]");
    }

    /**
     * These notifications only record their text. On the platform they are shown to the user on
     * the client.
     */
    public void showMessage(String msg) { record("message", msg); }
    public void showErrorNotification(String msg) { record("error", msg); }
    public void showTipNotification(String msg) { record("tip", msg); }
    public void showSuccessNotification(String msg) { record("success", msg); }

    // ---- what the model, the controls and a host call ----

    void firePropertyChanged(PropertyChangedArgs args) { fire(p -> p.propertyChanged(args)); }

    /** The user answers the confirm shown last (true: OK / Yes). */
    public void answerConfirm(boolean ok) {
        ConfirmCallBackListener l = confirm;
        if (l == null) throw new IllegalStateException("no confirm shown on " + fsp.getFormId());
        confirm = null;
        MessageBoxResult r = ok ? MessageBoxResult.Yes : confirmOptions == MessageBoxOptions.OKCancel ? MessageBoxResult.Cancel : MessageBoxResult.No;
        record("answer", l.getCallBackId() + " " + r);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), r);
        if (l.getPlugin() instanceof AbstractFormPlugin) ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(e);
        else fire(p -> p.confirmCallBack(e));
    }

    /** A custom control sends an event. */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(getControl(key) == null ? this : getControl(key), key, eventName, eventArgs);
        fire(p -> p.customEvent(e));
    }

    /** The user clicks a control (a button bound to an operation then runs it), or else the toolbar item of that key. */
    public void click(String key) {
        Control c = getControl(key);
        if (c == null) {
            itemClick(key);
            return;
        }
        c.click();
        Object def = meta.getJSONObject("controls") == null ? null : meta.getJSONObject("controls").get(key);
        if (def instanceof JSONObject && ((JSONObject) def).getString("operation") != null) {
            invokeOperation(((JSONObject) def).getString("operation"));
        }
    }

    /** The user clicks a toolbar item (its toolbar found by the items declared in the form metadata). */
    public void itemClick(String itemKey) {
        JSONObject cs = meta.getJSONObject("controls");
        String bar = null;
        String opKey = null;
        for (String key : cs == null ? Collections.<String>emptySet() : cs.keySet()) {
            Object def = cs.get(key);
            if (!(def instanceof JSONObject) || !"Toolbar".equals(((JSONObject) def).getString("type"))) continue;
            JSONObject items = ((JSONObject) def).getJSONObject("items");
            if (bar == null || items != null && items.containsKey(itemKey)) {
                bar = key;
                opKey = items == null ? null : items.getString(itemKey);
            }
        }
        if (bar == null) throw new IllegalStateException("no toolbar on " + fsp.getFormId());
        ((Toolbar) getControl(bar)).itemClick(itemKey, opKey);
    }

    /** The user opens the F7 list of a base-data field. */
    public void f7(String fieldKey, int row) {
        BasedataEdit edit = getControl(fieldKey);
        String entry = model.entryOf(fieldKey);
        IDataEntityProperty prop = entry == null ? model.getDataEntity().getDataEntityType().getProperties().get(fieldKey)
                : ((DynamicCollectionProperty) model.getDataEntity().getDataEntityType().getProperties().get(entry))
                        .getDynamicCollectionItemPropertyType().getProperties().get(fieldKey);
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId(((BasedataProp) prop).getBaseEntityId());
        lsp.setLookUp(true);
        if (!edit.fireBeforeF7Select(new BeforeF7SelectEvent(edit, prop, row, lsp))) return;
        record("showForm", lsp);
        FormView child = open(lsp, this);
        child.f7Field = fieldKey;
    }

    public void recordControl(String key, String what, Object value) {
        states.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(what, value);
        record(what, key + " = " + value);
    }

    void recordValue(String key, int row, Object value) {
        record("value", key + (model.entryOf(key) == null ? "" : "[" + row + "]") + " = " + value);
    }

    private void record(String kind, Object text) {
        String line = "[" + fsp.getFormId() + "] " + kind + ": " + text;
        records.add(line);
        LOG.add(line);
    }

    public void setReturnData(Object data) { returnData = data; }
    public Object getReturnData() { return returnData; }
    public List<String> getRecords() { return records; }
    public Map<String, Object> getControlState(String key) { return states.getOrDefault(key, Collections.emptyMap()); }
    public List<FormView> getChildren() { return children; }
    public List<AbstractFormPlugin> getPlugins() { return plugins; }
    public ListSelectedRowCollection getSelectedRows() { return selectedRows; }
    public DynamicObjectCollection getListData() { return listData; }
    public boolean isOpened() { return opened; }
    public boolean isClosed() { return closed; }

    public List<ProgressBar> getStartedProgressBars() {
        List<ProgressBar> bars = new ArrayList<>();
        for (Control c : controls.values()) if (c instanceof ProgressBar && ((ProgressBar) c).isStarted()) bars.add((ProgressBar) c);
        return bars;
    }
}
