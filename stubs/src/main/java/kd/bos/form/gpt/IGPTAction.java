// Stand-in for the Kingdee Cosmic platform: an action the GPT sidebar calls.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {
    Map<String, String> invokeAction(String action, Map<String, String> params);
}
