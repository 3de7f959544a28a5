// Stand-in for the Kingdee Cosmic platform: resource texts are their default (Chinese) text, formatted with the params.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static String loadKDString(String text, String key, String resId, Object... params) {
        return params == null || params.length == 0 ? text : String.format(text, params);
    }

    public static LocaleString getLocaleString(String text, String key, String resId) {
        return new LocaleString(text);
    }
}
