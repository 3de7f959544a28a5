/*
 * Tests how the attachment-review pages react to a bill: with no review yet the page reports an
 * error and its retry starts one, and with a reviewed bill choosing an image fills the preview
 * control, while the chat button opens a sidebar whose action returns the bill's recognised data.
 * Each test asserts on the text lines that the form host records for the pages it shows.
 */
package kd.fi.fgptas.formplugin.fileanalysis;

import static kd.fi.fgptas.formplugin.fileanalysis.AttachmentAuditPluginTest.openReviewed;
import static kd.fi.fgptas.formplugin.fileanalysis.AttachmentAuditPluginTest.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.stub.ai.gai.GaiService;
import kd.bos.stub.form.FormHost;
import kd.bos.threads.ThreadPool;
import kd.fi.fgptas.formplugin.Fx;

class AttachmentNoAuditPreviewChatTest {

    @Test
    void billWithoutReviewSwitchesToStatusPageAndItsRetryStartsTheReview() throws Exception {
        FormHost host = Fx.host();
        Fx.seed("gai_privacy_agreement", "agreetype", "tenant", "agree", true);
        Fx.seed("gai_privacy_agreement", "agreetype", "user", "user", 1001L, "agree", true);
        Fx.seed("fgptas_auditconfig", "entityobject", "t_bill", "enable", "1");
        host.open("t_audit_show", null, params(Fx.seed("t_bill", "billno", "B-2")));
        List<String> shown = host.drain();
        // The error text is the second-to-last recorded line, not the last, so the index counts
        // back two from the end.
        assertTrue(shown.get(shown.size() - 2).endsWith("text: msgap = 附件分析出错，请点击重试"), shown.toString());

        host.click("retryap");
        shown = host.drain();
        assertTrue(shown.contains("[fgptas_no_audit_show] text: msgap = 正在进行附件分析"), shown.toString());
        assertTrue(shown.contains("[fgptas_no_audit_show] progress: progressbarap = start"));
        // Retry starts background work, and waiting until the thread pool has nothing pending
        // keeps that work from running into the next test.
        host.close();
        while (ThreadPool.pending() > 0) Thread.sleep(50);
    }

    @Test
    void previewShowsTheChosenImageAndPushesTheNextToItsPage() {
        FormHost host = Fx.host();
        FormView view = openReviewed(host, "2");
        // The greedy (?s).* keeps the last attpk= number in the records: for "attpk=5 ...
        // attpk=12" it yields 12.
        String att = view.getRecords().toString().replaceAll("(?s).*attpk=(\\d+).*", "$1");
        host.drain();
        view.customEvent("ocr", "previewCustom", "{\"id\":" + att + ",\"url\":\"/f/inv.png\"}");
        // Indexes 2 to 4 hold the three lines this preview produced: the control's data, the
        // custom control made visible and the iframe hidden.
        assertEquals("[[fgptas_att_preview] data: customcontrolap = {url=/f/inv.png, id=" + att + "}, "
                + "[fgptas_att_preview] visible: customcontrolap = true, [fgptas_att_preview] visible: iframeap = false]",
                host.drain().subList(2, 5).toString());

        // Counting the pushes first makes get(pushed) the message sent by the second preview, and
        // its content must carry the new url.
        int pushed = PushServiceHelper.getPushed().size();
        view.customEvent("ocr", "previewCustom", "{\"id\":" + att + ",\"url\":\"/f/b.png\"}");
        assertTrue(PushServiceHelper.getPushed().get(pushed).getContent().contains("{\"url\":\"/f/b.png\""));
    }

    @Test
    void chatOpensTheSidebarAndTheActionAnswersTheBillsRecognisedData() {
        FormHost host = Fx.host();
        FormView view = openReviewed(host, "2");
        host.click("chat");
        assertEquals(77L, GaiService.sideBar(view.getPageId()).get("processId"));

        // The action is found by the PAGE_ID of the open page, and it answers with the image name
        // and its recognised fields under the key v1.
        assertEquals("{v1=inv.png:{\"发票号码\":\"8866\"}}", new AuditChatAction()
                .invokeAction("BILL_AUDIT_CHAT", Collections.singletonMap("PAGE_ID", view.getPageId())).toString());
    }
}
