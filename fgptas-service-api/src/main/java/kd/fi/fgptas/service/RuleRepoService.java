/*
 * Declares a template lookup by rule repository ids, returning string-keyed lists of maps.
 */
package kd.fi.fgptas.service;

import java.util.List;
import java.util.Map;

public interface RuleRepoService {

    String TEMPLATE_ID = "templateId";
    String TEMPLATE_NUMBER = "templateNumber";

    Map<String, List<Map<String, Object>>> getTemplateByRuleRepoIds(List<Long> ruleRepoIds);
}
