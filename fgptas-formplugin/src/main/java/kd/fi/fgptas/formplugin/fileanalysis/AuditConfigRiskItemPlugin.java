/*
 * Lets the item_rule and remark cells of the riskentry grid be edited in a larger modal text
 * editor. A row click stores the row index as text in the page cache. A click on either field
 * opens fgptas_textedit with that row's current value, using the field key as the callback action
 * id. On close, the returned text is written back to the same field and row.
 */
package kd.fi.fgptas.formplugin.fileanalysis;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 风险项编辑：点击规则或备注时弹出文本编辑框
 */
public class AuditConfigRiskItemPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final String RISK_ROW = "risk_row";

    @Override
    public void registerListener(EventObject e) {
        // 表头点击事件
        addClickListeners("item_rule", "remark");
        // 表体行点击事件
        final EntryGrid entryGrid = this.getControl("riskentry");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        this.getPageCache().put(RISK_ROW, row + "");

    }

    @Override
    public void click(EventObject evt) {
        final Control source = (Control) evt.getSource();
        final String key = source.getKey();
        // Gives -1 when no row has been clicked yet or the cached text is not a number. That value
        // stops the editor from opening.
        int row = NumberUtils.toInt(this.getPageCache().get(RISK_ROW), -1);

        boolean canShow = row >= 0
                && ("item_rule".equals(key) || "remark".equals(key));
        if (!canShow) {
            return;
        }
        // The value is turned into text before it is passed as the editor's textValue.
        String value = getModel().getValue(key, row) + "";
        final FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("fgptas_textedit");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("textValue", value);
        fsp.setCloseCallBack(new CloseCallBack(this, key));
        this.getView().showForm(fsp);
    }

    /**
     * 窗体关闭事件
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        String key = closedCallBackEvent.getActionId();

        // The row is read again from the cache, and the action id is checked again against both
        // field keys. Callbacks from other forms, or with no clicked row, therefore change
        // nothing.
        int row = NumberUtils.toInt(this.getPageCache().get(RISK_ROW), -1);

        boolean canShow = row >= 0
                && ("item_rule".equals(key) || "remark".equals(key));
        if (!canShow) {
            return;
        }
        Object returnData = closedCallBackEvent.getReturnData();
        // Null return data means the editor closed without a result, so the cell keeps its old
        // value.
        if (returnData == null) {
            return;
        }
        getModel().setValue(key, returnData, row);
    }
}
