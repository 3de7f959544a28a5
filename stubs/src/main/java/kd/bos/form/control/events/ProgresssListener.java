// Stand-in for the Kingdee Cosmic platform: listener of a progress bar (spelled as on the platform).
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
