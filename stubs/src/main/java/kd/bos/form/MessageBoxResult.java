// Stand-in for the Kingdee Cosmic platform: answer of a confirm box (OK answers Yes, as on the platform).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
