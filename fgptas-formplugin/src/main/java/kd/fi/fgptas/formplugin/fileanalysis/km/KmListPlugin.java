/*
 * Gates the knowledge-base configuration button on the tree list and hides the tree button panel
 * once data is bound. Before the kmconfig item runs, the plugin checks a fixed permission item for
 * the current user under the app the form was opened from. If that check fails, it shows an error
 * and cancels the click.
 */
package kd.fi.fgptas.formplugin.fileanalysis.km;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 附件审核知识库模块树插件 知识库维护插件
 */
public class KmListPlugin extends StandardTreeListPlugin {

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {

		String itemKey = evt.getItemKey();

		if ("kmconfig".equals(itemKey)) {

			String appId = this.getView().getFormShowParameter().getAppId();

			boolean hasPermission = PermissionServiceHelper.checkPermission(
					RequestContext.get().getCurrUserId(), appId, "fgptas_km_audit_gp", "4Z3NG6GE5IM9");

			if (!hasPermission) {
				this.getView().showErrorNotification(ResManager.loadKDString(
						"无“附件审核知识库”的“知识库配置”权限，请联系管理员。", "KmListPlugin_0", "fi-fgptas-formplugin",
						new Object[0]));
				// Cancelling the event stops the kmconfig action after the error is shown, so the
				// user cannot reach configuration without the permission.
				evt.setCancel(true);
			}

		}

	}

	@Override
	public void afterBindData(EventObject e) {
		this.getView().setVisible(false, "flexpanel_treebtn");// 隐藏树形按钮面板
	}

}
