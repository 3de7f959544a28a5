// Stand-in for the AI platform's plug-in of its privacy agreement dialog (gai_privacy_agreement): the dialog answers
// "userAgree" when the user agrees (console: return userAgree), and the agreement is then recorded where
// GaiPrivacyService reads it: a gai_privacy_agreement row, agreetype "tenant" for the dialog opened with
// agreementType "tenantAgreement", else "user" with the current user.
package kd.bos.stub.ai.gai;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PrivacyAgreementPlugin extends AbstractFormPlugin {

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if (!"userAgree".equals(((FormView) getView()).getReturnData())) return;
        DynamicObject agreement = BusinessDataServiceHelper.newDynamicObject("gai_privacy_agreement");
        boolean tenant = "tenantAgreement".equals(getView().getFormShowParameter().getCustomParams().get("agreementType"));
        agreement.set("agreetype", tenant ? "tenant" : "user");
        agreement.set("user", RequestContext.get().getCurrUserId());
        agreement.set("agree", true);
        agreement.set("agreetime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{agreement});
    }
}
