// Stand-in for the Kingdee Cosmic platform: a combo field; its items are recorded.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) { record("comboItems", items); }
}
