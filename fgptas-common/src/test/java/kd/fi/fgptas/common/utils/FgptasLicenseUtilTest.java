/*
 * Checks FgptasLicenseUtil.checkGroupLicense for user 1001, who has no licence group. The call
 * must return false, cancel the pre-open event, name the user in the cancel message, and put both
 * licence notices into the cancel form parameters.
 */
package kd.fi.fgptas.common.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;

class FgptasLicenseUtilTest {

    @Test
    void cancelsOpeningWithNoticeForUserWithoutLicenceGroup() {
        RequestContext ctx = new RequestContext();
        ctx.setUserId("1001");
        // The util reads the current user from this thread's context.
        RequestContext.set(ctx);
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("fgptas_attachment_audit");
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(fsp);

        assertFalse(FgptasLicenseUtil.checkGroupLicense(e));
        assertTrue(e.isCancel());
        assertTrue(e.getCancelMessage().contains("1001"), e.getCancelMessage());
        assertTrue(e.getCancelFormShowParameter().contains("没有\"AI财务助手\"模块许可，请联系管理员。")
                && e.getCancelFormShowParameter().contains("用户需要分配\"AI财务助手\"许可分组。"), e.getCancelFormShowParameter());
    }
}
