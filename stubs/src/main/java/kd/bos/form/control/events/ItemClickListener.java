// Stand-in for the Kingdee Cosmic platform: listener of toolbar item clicks.
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) { }

    void itemClick(ItemClickEvent evt);
}
