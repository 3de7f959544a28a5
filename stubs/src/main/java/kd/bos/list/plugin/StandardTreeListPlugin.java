// Stand-in for the Kingdee Cosmic platform: base of tree list plug-ins.
package kd.bos.list.plugin;

public class StandardTreeListPlugin extends AbstractListPlugin {
}
