// Stand-in for the Kingdee Cosmic platform: the client side of the forms. Opens forms by id and plays the user's
// actions on the form shown last (set a field, click, run an operation, answer a confirm, return from a child...).
package kd.bos.stub.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;

public class FormHost {
    private final List<FormView> roots = new ArrayList<>();

    /** Opens a form; pkId (may be null) loads that record. Returns the view, unopened if preOpenForm cancelled. */
    public FormView open(String formId, Object pkId, Map<String, Object> params) {
        FormShowParameter fsp = pkId == null ? new FormShowParameter() : new BaseShowParameter();
        if (pkId != null) ((BaseShowParameter) fsp).setPkId(pkId);
        fsp.setFormId(formId);
        if (params != null) fsp.setCustomParams(params);
        return open(fsp);
    }

    public FormView open(FormShowParameter fsp) {
        FormView view = FormView.open(fsp, null);
        if (view.isOpened()) roots.add(view);
        return view;
    }

    /** The form shown last that is still open. */
    public FormView current() {
        for (int i = roots.size() - 1; i >= 0; i--) {
            FormView v = roots.get(i);
            if (v.isClosed()) continue;
            while (!v.getChildren().isEmpty()) v = v.getChildren().get(v.getChildren().size() - 1);
            return v;
        }
        throw new IllegalStateException("no open form");
    }

    public void setValue(String key, Object value, int row) {
        FormView v = current();
        if (row < 0) v.getModel().setValue(key, value); else v.getModel().setValue(key, value, row);
    }

    /** Clicks a control (a button bound to an operation runs it), or else the toolbar item of that key. */
    public void click(String key) { current().click(key); }

    public void itemClick(String itemKey) { current().itemClick(itemKey); }
    public OperationResult doOperation(String opKey) { return doOperation(opKey, null); }

    /** Runs an operation; newentry / deleteentry act on the named entry (null: the form's entry grid). */
    public OperationResult doOperation(String opKey, String entryKey) {
        OperateOption option = OperateOption.create();
        if (entryKey != null) option.setVariableValue("entryKey", entryKey);
        return current().invokeOperation(opKey, option);
    }
    public void answerConfirm(boolean ok) { current().answerConfirm(ok); }
    public void customEvent(String key, String eventName, String eventArgs) { current().customEvent(key, eventName, eventArgs); }
    public void entryRowClick(String gridKey, int row) { current().<EntryGrid>getControl(gridKey).entryRowClick(row); }
    public void treeNodeClick(String treeKey, String nodeId) { current().<TreeView>getControl(treeKey).treeNodeClick(nodeId); }
    public void search(String key, String text, String... fields) { current().<Search>getControl(key).search(text, fields); }
    public void f7(String fieldKey, int row) { current().f7(fieldKey, row); }

    public void selectRows(Object... pks) {
        FormView v = current();
        v.getSelectedRows().clear();
        Arrays.stream(pks).forEach(pk -> v.getSelectedRows().add(new ListSelectedRow(pk)));
    }

    /** The child form shown last returns data to its parent and closes. */
    public void returnFromChild(Object data) {
        FormView child = current();
        if (child.getParentView() == null) throw new IllegalStateException("no child form open");
        child.setReturnData(data);
        child.close();
    }

    public void close() { current().close(); }

    /** Polls the started progress bars of the open forms until they stop or the time is up. */
    public boolean waitProgress(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            List<ProgressBar> bars = new ArrayList<>();
            for (FormView root : roots) collectBars(root, bars);
            if (bars.isEmpty()) return true;
            if (System.currentTimeMillis() > end) return false;
            bars.forEach(ProgressBar::poll);
            Thread.sleep(200);
        }
    }

    private void collectBars(FormView v, List<ProgressBar> bars) {
        if (v.isClosed()) return;
        bars.addAll(v.getStartedProgressBars());
        new ArrayList<>(v.getChildren()).forEach(c -> collectBars(c, bars));
    }

    /** What the forms showed since the last call. */
    public List<String> drain() {
        synchronized (FormView.LOG) {
            List<String> lines = new ArrayList<>(FormView.LOG);
            FormView.LOG.clear();
            return lines;
        }
    }
}
