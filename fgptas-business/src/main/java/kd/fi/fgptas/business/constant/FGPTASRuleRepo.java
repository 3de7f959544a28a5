/*
 * Holds the field keys of the rule repository entity and, in RuleMapping, the keys of its mapping
 * rows.
 */
package kd.fi.fgptas.business.constant;

public class FGPTASRuleRepo {

    // 规则仓
    public static final String ENTITY_NAME = "fgptas_rule_repo";

    public static final String ID = "id";
    public static final String GROUP = "group";
    public static final String PLUGIN = "plugin";
    public static final String MULTI_RULE_FIELD = "multi_rule_field";
    public static final String MULTI_BILL = "multi_bill";
    public static final String MULTI_TEMPLATE = "multi_template";

    /**
     * Keys for the mapping rows; the TYPE_ constants below are entity identifiers kept as the
     * values of the TYPE field.
     */
    public static class RuleMapping {
        public static final String ENTITY_NAME = "rule_mapping";
        public static final String RULE_FIELD = "rule_field";
        public static final String TYPE = "type";

        /**
         * Values of TYPE are entity identifiers, so one mapping row may point to bills, attachment
         * templates or a keyword library.
         */
        public static final String TYPE_BILL = "bos_entityobject";

        public static final String TYPE_TEMPLATE = "fgptas_attachtemplate";

        public static final String TYPE_SENSITIVE = "idi_keyword_library";

        public static final String FACADE = "facade";
        public static final String PRIMARY_KEY = "primary_key";
        public static final String FIELD_MAPPING = "field_mapping";
        public static final String FIELD_MAPPING_V = "field_mapping_v";
    }
}
