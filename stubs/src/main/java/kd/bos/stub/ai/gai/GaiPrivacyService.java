// Stand-in for the AI platform's privacy-agreement service (cloud "ai", app "gai", GaiPrivacyService). The agreements
// are gai_privacy_agreement records: agreetype "tenant" (the administrator agreed for the tenant) or "user" (with
// user = the user who agreed), agree true/false.
package kd.bos.stub.ai.gai;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GaiPrivacyService {

    public Boolean isTenantAgree() {
        return QueryServiceHelper.exists("gai_privacy_agreement",
                new QFilter[]{new QFilter("agreetype", "=", "tenant"), new QFilter("agree", "=", true)});
    }

    public Boolean isUserAgree() {
        return QueryServiceHelper.exists("gai_privacy_agreement", new QFilter[]{new QFilter("agreetype", "=", "user"),
                new QFilter("user.id", "=", RequestContext.get().getCurrUserId()), new QFilter("agree", "=", true)});
    }
}
