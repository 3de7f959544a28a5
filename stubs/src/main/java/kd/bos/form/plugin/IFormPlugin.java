// Stand-in for the Kingdee Cosmic platform: a form plug-in as the platform sees it.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
