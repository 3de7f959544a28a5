// Stand-in for the Kingdee Cosmic platform: a localised enum label; loadKDString answers the default (Chinese) text.
package kd.bos.multilang;

public class MultiLangEnumBridge {
    private final String description;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
    }

    public String loadKDString() {
        return description;
    }
}
