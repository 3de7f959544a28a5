// Stand-in for the Kingdee Cosmic platform: an iframe control.
package kd.bos.form.control;

public class IFrame extends Control {
    public void setSrc(String src) { record("src", src); }
}
