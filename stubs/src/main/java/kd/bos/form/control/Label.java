// Stand-in for the Kingdee Cosmic platform: a label control.
package kd.bos.form.control;

import kd.bos.entity.Tips;

public class Label extends Control {
    public void setText(String text) { record("text", text); }
    public void addTips(Tips tips) { record("tips", tips); }
}
