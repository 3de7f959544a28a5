/*
 * Checks that a DialogueWSHandler session, from connect through a ping and a user question to
 * close, leaves one chat history record numbered after the window. That record must hold the user
 * id, a modify time later than its operate time, and a single text entry. Every handler call runs
 * on a fresh thread with no request context, so the handler has only the WebSocketObject's global
 * session id to find the user.
 */
package kd.fi.fgptas.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.msgjet.websocket.WebSocketObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class DialogueWSHandlerTest {

    /** runs on a thread without a request context, rethrowing what it throws */
    private static void onFreshThread(Runnable r) throws Exception {
        // A one-element array lets the lambda hand its throwable back to the caller.
        Throwable[] err = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                r.run();
            } catch (Throwable e) {
                err[0] = e;
            }
        });
        t.start();
        // join happens before err is read, so the other thread's write is visible here.
        t.join();
        // Any throwable from r makes this assertion fail.
        assertNull(err[0]);
    }

    @Test
    void dialogueEndsInStoredHistory() throws Exception {
        RequestContext ctx = new RequestContext();
        ctx.setUserId("1001");
        ctx.setGlobalSessionId("gsid-ws-1");
        // Setting the context registers session gsid-ws-1 for user 1001. Clearing it right after
        // leaves the session registered but this thread without a context.
        RequestContext.set(ctx);
        RequestContext.set(null);
        // "win-42" is the window id, which becomes the history record's number in the lookup
        // below.
        WebSocketObject ws = new WebSocketObject("gsid-ws-1", "win-42");
        DialogueWSHandler handler = new DialogueWSHandler();
        onFreshThread(() -> {
            handler.onConnect(ws);
            // The ping must not become a history entry; exactly one entry, the question, is
            // asserted.
            handler.onMessage(ws, "{\"type\":\"ping\"}");
            handler.onMessage(ws, "本月差旅费为何超标？");
        });
        // The short pause lets modifytime, set at close, come after operatetime, as asserted
        // below.
        Thread.sleep(5);
        onFreshThread(() -> handler.onClose(ws));

        DynamicObject h = BusinessDataServiceHelper.loadSingle("fgptas_chat_history_agent",
                new QFilter("number", QCP.equals, "win-42").toArray());
        assertEquals(1001L, h.getLong("chatuser_id"));
        assertTrue(h.getDate("modifytime").after(h.getDate("operatetime")));
        DynamicObjectCollection entries = h.getDynamicObjectCollection("entryentity");
        assertEquals(1, entries.size());
        assertEquals("本月差旅费为何超标？", entries.get(0).getString("content_tag"));
        assertEquals("text", entries.get(0).getString("type"));
        assertEquals("gsid-ws-1", entries.get(0).getString("agent_session_id"));
    }
}
