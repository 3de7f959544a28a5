/*
 * Shared string constants: two index identifiers and three session or UUID key prefixes, each
 * prefix ending in an underscore.
 */
package kd.fi.fgptas.common.constant;

public class IndexClearConstant {
    public static final String INDICATOR = "indicator";
    public static final String INDICATOR_QUERY = "indicator-query";
    public static final String prefixIdentify = "qing_session_id_";
    public static final String prefixAgent = "agent_session_id_";
    public static final String prefixIdentifyNewUUID = "qing_uuid_";
}
