// Stand-in for the Kingdee Cosmic platform: the value of a multi-language field.
package kd.bos.dataentity.entity;

import java.util.Map;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(Map<String, String> values) {
        putAll(values);
    }

    public void setItem(String locale, String value) {
        put(locale, value);
    }
}
