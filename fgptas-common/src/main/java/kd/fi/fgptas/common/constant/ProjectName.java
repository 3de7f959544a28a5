/*
 * Project identifiers passed as the resource project when loading localized strings, as with
 * ResManager.loadKDString and MultiLangEnumBridge.
 */
package kd.fi.fgptas.common.constant;

public class ProjectName {
    public static final String COMMON = "fi-fgptas-common";
    public static final String BUSINESS = "fi-fgptas-business";
    public static final String FORMPLUGIN = "fi-fgptas-formplugin";
    public static final String OPPPLUGIN = "fi-fgptas-opplugin";
    public static final String WEBAPI = "fi-fgptas-webapi";
}
