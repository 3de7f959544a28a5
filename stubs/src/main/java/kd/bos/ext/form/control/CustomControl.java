// Stand-in for the Kingdee Cosmic platform: a custom (front-end) control; the data sent to it is recorded.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    public void setData(Object data) { record("data", data); }
}
