// Stand-in for the Kingdee Cosmic platform: listener of tree node clicks.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent evt) { }
}
