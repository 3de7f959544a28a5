// Stand-in for the Kingdee Cosmic platform: a control of a form; what it is told to show is recorded on its view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Control {
    protected IFormView view;
    protected String key;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) clickListeners.add(listener);
    }

    /** The user clicks the control. */
    public void click() {
        for (ClickListener l : new ArrayList<>(clickListeners)) l.click(new EventObject(this));
    }

    protected void record(String what, Object value) {
        if (view instanceof FormView) ((FormView) view).recordControl(key, what, value);
    }
}
