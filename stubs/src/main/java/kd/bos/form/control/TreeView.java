// Stand-in for the Kingdee Cosmic platform: a tree control (nodes, focus, selection).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void addNode(TreeNode node) {
        put(node);
        record("addNode", node);
    }

    private void put(TreeNode node) {
        nodes.put(node.getId(), node);
        if (node.getChildren() != null) node.getChildren().forEach(this::put);
    }

    public void deleteNode(String nodeId) {
        nodes.remove(nodeId);
        record("deleteNode", nodeId);
    }

    public void focusNode(TreeNode node) {
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", node.getId());
        focus.put("text", node.getText());
        focus.put("parentid", node.getParentid());
        treeState.focusNode = focus;
        treeState.selectedNodeId = new ArrayList<>();
        treeState.selectedNodeId.add(node.getId());
        record("focusNode", node.getId());
    }

    public void expand(String nodeId) { record("expand", nodeId); }
    public void setRootVisible(boolean visible) { record("rootVisible", visible); }
    public TreeState getTreeState() { return treeState; }
    public Map<String, TreeNode> getNodes() { return nodes; }

    /** The user clicks a node. */
    public void treeNodeClick(String nodeId) {
        TreeNode node = nodes.get(nodeId);
        if (node != null) focusNode(node);
        TreeNodeEvent evt = new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(listeners)) l.treeNodeClick(evt);
    }

    public static class TreeState {
        private Map<String, Object> focusNode;
        private List<String> selectedNodeId = new ArrayList<>();

        public Map<String, Object> getFocusNode() { return focusNode; }
        public List<String> getSelectedNodeId() { return selectedNodeId; }
    }
}
