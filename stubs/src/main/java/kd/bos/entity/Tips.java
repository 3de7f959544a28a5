// Stand-in for the Kingdee Cosmic platform: tips shown beside a label.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private String type;
    private LocaleString content;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public LocaleString getContent() { return content; }
    public void setContent(LocaleString content) { this.content = content; }

    @Override
    public String toString() { return type + ":" + content; }
}
