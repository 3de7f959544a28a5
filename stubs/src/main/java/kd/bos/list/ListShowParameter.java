// Stand-in for the Kingdee Cosmic platform: shows a list (or an F7 list) of an entity.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect = true;
    private boolean hasRight;
    private boolean showTitle = true;
    private boolean showApproved = true;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public boolean isLookUp() { return lookUp; }
    public void setLookUp(boolean lookUp) { this.lookUp = lookUp; }
    public boolean isMultiSelect() { return multiSelect; }
    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }
    public boolean isHasRight() { return hasRight; }
    public void setHasRight(boolean hasRight) { this.hasRight = hasRight; }
    public boolean isShowTitle() { return showTitle; }
    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }
    public boolean isShowApproved() { return showApproved; }
    public void setShowApproved(boolean showApproved) { this.showApproved = showApproved; }
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }

    @Override
    public String toString() {
        return super.toString() + " billFormId=" + billFormId + " filters=" + listFilterParameter.getQFilters()
                + " showApproved=" + showApproved + (getCaption() == null ? "" : " caption=" + getCaption());
    }
}
