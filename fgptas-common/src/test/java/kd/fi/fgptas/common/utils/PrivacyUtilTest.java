/*
 * Checks PrivacyUtil.isAgreePrivacy against stored gai_privacy_agreement rows. A tenant row with
 * agree set supplies adminAgree, and a user row supplies userAgree only for the user it names.
 * With one agreeing user and one without a row, adminAgree is true for both, userAgree differs and
 * error stays false.
 */
package kd.fi.fgptas.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PrivacyUtilTest {

    @Test
    void answersFromStoredAgreements() {
        DynamicObject agreed = BusinessDataServiceHelper.newDynamicObject("bos_user");
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("bos_user");
        // Saved first so both users have primary keys for the context and for the agreement row.
        SaveServiceHelper.save(new DynamicObject[]{agreed, other});
        DynamicObject tenant = BusinessDataServiceHelper.newDynamicObject("gai_privacy_agreement");
        tenant.set("agreetype", "tenant");
        tenant.set("agree", true);
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("gai_privacy_agreement");
        user.set("agreetype", "user");
        user.set("user", agreed);
        user.set("agree", true);
        SaveServiceHelper.save(new DynamicObject[]{tenant, user});

        assertEquals("{adminAgree=true, userAgree=true, error=false}", agreement(agreed));
        // No user-level row exists for this user, so only the tenant agreement holds.
        assertEquals("{adminAgree=true, userAgree=false, error=false}", agreement(other));
    }

    /**
     * Sets the given user as current and renders the answer in a fixed key order built by hand,
     * not in map order.
     */
    private static String agreement(DynamicObject user) {
        RequestContext ctx = new RequestContext();
        ctx.setUserId(String.valueOf(user.getPkValue()));
        RequestContext.set(ctx);
        Map<String, Boolean> answer = PrivacyUtil.isAgreePrivacy();
        return "{adminAgree=" + answer.get(PrivacyUtil.ADMINAGREE) + ", userAgree=" + answer.get(PrivacyUtil.USERAGREE)
                + ", error=" + answer.get(PrivacyUtil.ERROR) + "}";
    }
}
