// Stand-in for the Kingdee Cosmic platform: a node of a tree control.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String parentid;
    private String text;
    private String longNumber;
    private List<TreeNode> children;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getParentid() { return parentid; }
    public void setParentid(String parentid) { this.parentid = parentid; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getLongNumber() { return longNumber; }
    public void setLongNumber(String longNumber) { this.longNumber = longNumber; }
    public List<TreeNode> getChildren() { return children; }

    public void addChild(TreeNode child) {
        if (children == null) children = new ArrayList<>();
        child.setParentid(id);
        children.add(child);
    }

    @Override
    public String toString() { return id + "(" + text + ")" + (children == null ? "" : children.toString()); }
}
