// Stand-in for the Kingdee Cosmic platform: a progress bar; while started, the host polls its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private volatile boolean started;

    public void addProgressListener(ProgresssListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void start() { started = true; record("progress", "start"); }
    public void stop() { started = false; record("progress", "stop"); }
    public void setPercent(int percent) { record("percent", percent); }
    public boolean isStarted() { return started; }

    /** One poll of the client. */
    public void poll() {
        for (ProgresssListener l : new ArrayList<>(listeners)) l.onProgress(new ProgressEvent(this));
    }
}
