/*
 * Fills the multi_field combo with the filter fields of the entity chosen in the record's
 * entityobject. It runs after data binding: when no entity number is set, the combo is left
 * untouched. Otherwise the entity's metadata is loaded and each filter field becomes one item,
 * with its full caption as the text and its full field name as the value.
 */
package kd.fi.fgptas.formplugin.fileanalysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class AuditConfigRiskItemMultiFieldSelectorPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String entityNumber = dataEntity.getString("entityobject.number");
        if(StringUtils.isEmpty(entityNumber)){
            return;
        }

        List<ComboItem> comboItems = createComboItems(entityNumber);
        ComboEdit comboEdit = (ComboEdit)this.getControl("multi_field");
        comboEdit.setComboItems(comboItems);
    }

    private List<ComboItem> createComboItems(String entityNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        EntityTypeUtil typeUtil = new EntityTypeUtil();
        // The false argument is passed straight to getFilterFields. The list it returns sets both
        // the item order and the item count.
        List<FilterField> filterFields = typeUtil.getFilterFields(entityType, false);
        List<ComboItem> comboItems = new ArrayList<ComboItem>(filterFields.size());
        for (final FilterField filterField : filterFields) {
            LocaleString caption = new LocaleString();
            caption.setLocaleValue(filterField.getFullFieldCaption());
            String fullFieldName = filterField.getFullFieldName();
            final ComboItem comboItem = new ComboItem();
            comboItem.setCaption(caption);
            comboItem.setValue(fullFieldName);
            comboItems.add(comboItem);
        }
        return comboItems;
    }
}
