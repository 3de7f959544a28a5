/*
 * Holds the entity identifier of the rule repository tree and the key of its leaf flag.
 */
package kd.fi.fgptas.business.constant;

public class FGPTASRuleRepoTree {

    // 树结构
    public static final String ENTITY_NAME = "fgptas_rule_repo_tree";
    public static final String IS_LEAF = "isleaf";
}
