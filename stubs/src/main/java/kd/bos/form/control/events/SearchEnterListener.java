// Stand-in for the Kingdee Cosmic platform: listener of a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
