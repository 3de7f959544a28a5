/*
 * Resolves service implementations by name. A fixed table maps each lookup key to a fully
 * qualified implementation class name, and each lookup hands that class name to TypesContainer for
 * a singleton instance. The typed overload derives the key from the requested type's simple name.
 */
package kd.fi.fgptas.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {

    /**
     * Filled once in the static initializer and only read afterwards.
     */
    private static final Map<String, String> serviceMap = new HashMap<>(8);

    static {
        serviceMap.put("BillAuditECService", "kd.fi.fgptas.service.BillAuditECService");
        serviceMap.put("BillAuditService", "kd.fi.fgptas.service.BillAuditServiceImpl");
        serviceMap.put("AuditPromptUpgradeService", "kd.fi.fgptas.upgradeservice.AuditPromptUpgradeServiceImpl");
        serviceMap.put("AuditProcessUpgradeService", "kd.fi.fgptas.upgradeservice.AuditProcessUpgradeServiceImpl");
        serviceMap.put("GPTSkillUpgradeServiceImpl", "kd.fi.fgptas.upgradeservice.GPTSkillUpgradeServiceImpl");
        serviceMap.put("UpgradeBillAuditService", "kd.fi.fgptas.upgradeservice.UpgradeBillAuditServiceImpl");

        // 附件分析
        serviceMap.put("FileAnalysisService", "kd.fi.fgptas.service.FileAnalysisService");
        // 预处理
        serviceMap.put("IModalPreProcessService", "kd.fi.fgptas.service.ModalPreProcessServiceImpl");
        // 规则库
        serviceMap.put("RuleRepoService", "kd.fi.fgptas.service.RuleRepoServiceImpl");
        // 影像处理
        serviceMap.put("IBillImageService", "kd.fi.fgptas.service.BillImageServiceImpl");

        serviceMap.put("FGPTASDecisionService", "kd.fi.fgptas.service.FGPTASDecisionServiceImpl");
        serviceMap.put("IDialogueWSService", "kd.fi.fgptas.service.DialogueWSServiceImpl");
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        // Only the simple name is used, so any type named BillAuditService resolves to
        // BillAuditServiceImpl whatever its package. The cast is unchecked, so a mismatched type
        // fails at the caller's assignment.
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // Unknown names throw with a localized message instead of returning null.
        if (className == null) {
            throw new RuntimeException(
                String.format(ResManager.loadKDString("%s对应的服务实现未找到。", "ServiceFactory_0", "fi-fgptas-servicehelper", new Object[0]), serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
