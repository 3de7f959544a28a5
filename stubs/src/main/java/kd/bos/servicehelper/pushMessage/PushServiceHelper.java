// Stand-in for the Kingdee Cosmic platform: pushes a message to a client page; here it is kept and logged.
package kd.bos.servicehelper.pushMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PushServiceHelper {
    private static final Log log = LogFactory.getLog(PushServiceHelper.class);
    private static final List<PushMessage> PUSHED = new CopyOnWriteArrayList<>();

    public static void push(PushMessage message) {
        PUSHED.add(message);
        log.info("push {}", message);
    }

    /** The messages pushed so far (for the host to show). */
    public static List<PushMessage> getPushed() {
        return PUSHED;
    }
}
