/*
 * Stops a list form from opening for users without a license. Before the form opens, it asks the
 * license service whether the current user belongs to the group identified by the PRO_GPTFAS enum
 * entry, and cancels the open exactly when that check reports no license.
 */
package kd.fi.fgptas.formplugin.apphome;

import kd.bos.context.RequestContext;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.fgptas.common.enums.LicenseEnum;

public class ListLicensePlugin extends AbstractListPlugin {


	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		long currUserId = RequestContext.get().getCurrUserId();
		LicenseCheckResult hasLicense = LicenseServiceHelper.checkUserInGroup(currUserId, LicenseEnum.PRO_GPTFAS.getId());
		e.setCancel(!hasLicense.getHasLicense());
	}
}
