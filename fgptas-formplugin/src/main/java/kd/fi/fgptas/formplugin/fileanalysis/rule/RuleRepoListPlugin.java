/*
 * Lists audit rule repositories with two extra display columns and a reclassify action. A custom
 * data provider loads each page and queries the rule mappings of those rows. It then looks up the
 * names of the mapped entity objects and attachment templates to fill related_sense and
 * related_template. The adjustclass operation opens a modal, single-select picker of leaf groups.
 * Its close callback writes the chosen group to every selected row, saves them and refreshes the
 * list.
 */
package kd.fi.fgptas.formplugin.fileanalysis.rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 审核规则库列表插件<br/>
 */
public class RuleRepoListPlugin extends AbstractListPlugin {

	private static final String ADJUST = "adjustclass";
	private static final String TOOLBAR = "toolbarap";
	private static final String TBL_REFRESH = "tblrefresh";
	private static final String REFRESH = "refresh";
	private static final String RESOURCE = "fi-fgptas-formplugin";
	private static final String SENSE_TYPE = "bos_entityobject";
	private static final String TEMPLATE_TYPE = "fgptas_attachtemplate";

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// 列表数据扩展关联场景、关联模板字段
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				// The page is fetched first. The two string properties are then added to its row
				// type so that set on them below works.
				DynamicObjectCollection dynObjs = super.getData(start, limit);
				dynObjs.getDynamicObjectType()
						.addProperty(new DynamicSimpleProperty("related_sense", String.class, null));
				dynObjs.getDynamicObjectType()
						.addProperty(new DynamicSimpleProperty("related_template", String.class, null));
				// Only the current page's keys are collected, so the mapping query covers just the
				// rows shown.
				List<Object> pks = new ArrayList<>(dynObjs.size());
				for (DynamicObject dynObj : dynObjs) {
					pks.add(dynObj.getPkValue());
				}
				// The query reads mapping entry fields, giving one row per repository and mapping
				// entry. A repository with several mappings therefore appears several times.
				DynamicObjectCollection mappings = QueryServiceHelper.query("fgptas_rule_repo", "id, rule_mapping.type, rule_mapping.primary_key",
						new QFilter("id", "in", pks).toArray(), null);
				// Names are keyed by type plus id, for example fgptas_attachtemplate plus 42 gives
				// fgptas_attachtemplate42, which keeps ids of the two types apart.
				Map<String, String> names = new HashMap<>();
				for (String type : new String[] {SENSE_TYPE, TEMPLATE_TYPE}) {
					// For each type, the mapped keys of that type are gathered and their names
					// loaded with one query per type.
					List<String> keys = mappings.stream().filter(m -> type.equals(m.getString("rule_mapping.type")))
							.map(m -> m.getString("rule_mapping.primary_key")).collect(Collectors.toList());
					for (DynamicObject named : QueryServiceHelper.query(type, "id, name", new QFilter("id", "in", keys).toArray(), null)) {
						names.put(type + named.getString("id"), named.getString("name"));
					}
				}
				// Each row receives the joined names for its own key and type.
				for (DynamicObject dynObj : dynObjs) {
					dynObj.set("related_sense", relatedNames(mappings, names, dynObj.getPkValue(), SENSE_TYPE));
					dynObj.set("related_template", relatedNames(mappings, names, dynObj.getPkValue(), TEMPLATE_TYPE));
				}
				return dynObjs;
			}

		});
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String itemKey = args.getOperateKey();
		// Only the adjustclass operation opens the group picker, and only after the operation has
		// completed.
		if (ADJUST.equals(itemKey)) {
			adjustClass();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();

		// Selected rows are read when the picker closes, from the list that opened it.
		ListSelectedRowCollection selectedRows = getSelectedRows();

		// A null return or an empty selection leaves every repository unchanged.
		if (ADJUST.equals(actionId) && returnData != null && selectedRows.size() > 0) {

			ListSelectedRowCollection groups = (ListSelectedRowCollection) returnData;

			// More than one returned group raises a business error, so nothing is saved.
			if (groups.size() > 1) {
				throw new KDBizException(ResManager.loadKDString("调整分类只能选择单选一个审核规则库分类。",
						"RuleRepoListPlugin_0", RESOURCE, new Object[] {}));
			} else {

				Object groupId = groups.get(0).getPrimaryKeyValue();
				// Each selected repository is loaded in full and given the chosen group. All of
				// them are saved in a single update call.
				DynamicObject[] dynamicObjects = selectedRows.stream().map((p) -> {
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(p.getPrimaryKeyValue(), "fgptas_rule_repo");
					dynamicObject.set("group", groupId);
					return dynamicObject;
				}).toArray(DynamicObject[]::new);
				SaveServiceHelper.update(dynamicObjects);
				Toolbar toolbarap = this.<Toolbar>getControl(TOOLBAR);
				// Firing the refresh item reloads the list so the new groups appear.
				toolbarap.itemClick(TBL_REFRESH, REFRESH);
				this.getView().showSuccessNotification(ResManager.loadKDString("调整分类成功。",
						"RuleRepoListPlugin_1", RESOURCE, new Object[] {}));
			}

		}

	}

	/**
	 * 规则字段映射中某类型（单据或附件模板）关联对象的名称，以逗号分隔
	 */
	private static String relatedNames(DynamicObjectCollection mappings, Map<String, String> names, Object pk, String type) {
		// Keeps mappings of this repository and type and shows the looked-up name, or the raw key
		// when none was found. Duplicates are dropped: keys 5, 5 and 7, with only 7 named X, give
		// 5,X.
		return mappings.stream().filter(m -> pk.equals(m.get("id")) && type.equals(m.getString("rule_mapping.type")))
				.map(m -> names.getOrDefault(type + m.getString("rule_mapping.primary_key"), m.getString("rule_mapping.primary_key")))
				.distinct().collect(Collectors.joining(","));
	}

	/***
	 * 调整分类弹框
	 */
	private void adjustClass() {

		// The picker is the repository tree's lookup list, shown modal at 960 by 580. Its close
		// returns to closedCallBack under the adjustclass action id.
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId("fgptas_rule_repo_tree");
		parameter.setLookUp(true);
		parameter.setFormId("bos_templatetreelistf7");
		StyleCss css = new StyleCss();
		css.setWidth("960");
		css.setHeight("580");
		ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
		// The filter limits the picker to leaf groups, so repositories can only be moved into a
		// leaf.
		listFilterParameter.setFilter(new QFilter("isleaf", "=", true));
		parameter.getOpenStyle().setInlineStyleCss(css);

		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setMultiSelect(false);
		parameter.setHasRight(true);
		parameter.setShowTitle(false);

		parameter.setCloseCallBack(new CloseCallBack(this, ADJUST));
		this.getView().showForm(parameter);
	}

}
