// Stand-in for the Kingdee Cosmic platform: an image control.
package kd.bos.form.control;

public class Image extends Control {
    public void setUrl(String url) { record("url", url); }
}
