/*
 * Checks that opening fgptas_apphome_list as user 1001, who has no licence group, is cancelled,
 * leaving the single cancel record.
 */
package kd.fi.fgptas.formplugin.apphome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.form.FormHost;

class ListLicensePluginTest {

    @Test
    void appHomeListIsCancelledForUserWithoutLicenceGroup() {
        RequestContext ctx = new RequestContext();
        ctx.setUserId("1001");
        RequestContext.set(ctx);

        // Opened with no extra parameters.
        FormView view = new FormHost().open("fgptas_apphome_list", null, null);

        assertFalse(view.isOpened());
        // The only record is the cancel of the list itself.
        assertEquals("[fgptas_apphome_list] cancel: fgptas_apphome_list", String.join("\n", view.getRecords()));
    }
}
