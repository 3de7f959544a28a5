// Stand-in for the Kingdee Cosmic platform: to which pages a push message goes.
package kd.bos.dataentity.message;

public enum PushMessageRange {
    RootPage, Page
}
