/*
 * Gates the opening of a form on the current user's license group. It reads the user id from the
 * request context and asks the license service whether that user belongs to the group identified
 * by LicenseEnum.PRO_GPTFAS. If not, it cancels the pending open and attaches a notice form.
 */
package kd.fi.fgptas.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.fgptas.common.enums.LicenseEnum;

public class FgptasLicenseUtil {

    /**
     * 校验是否有许可
     * @param e PreOpenFormEventArgs
     * @return true - 有许可 false - 无许可
     */
    public static boolean checkGroupLicense(PreOpenFormEventArgs e) {
        RequestContext requestContext = RequestContext.get();
        long currUserId = requestContext.getCurrUserId();
        LicenseCheckResult checkResult = LicenseServiceHelper.checkUserInGroup(currUserId,
                LicenseEnum.PRO_GPTFAS.getId());
        if (!checkResult.getHasLicense()) {
            // Cancelling the event stops the form from opening. The returned false lets callers
            // skip further setup, while true means the event was left untouched.
            e.setCancel(true);
            String title = ResManager.loadKDString("没有\"AI财务助手\"模块许可，请联系管理员。","FgptasLicenseUtil_2","fi-fgptas-common",new Object[0]);
            e.setCancelMessage(checkResult.getMsg());
            List<String> details = new ArrayList<>(8);
            details.add(ResManager.loadKDString("用户需要分配\"AI财务助手\"许可分组。","FgptasLicenseUtil_3","fi-fgptas-common",new Object[0]));
            FormShowParameter licParameter =
                    LicenseServiceHelper.buildNoticeFormShowParameter(title, details);
            // The notice form is passed on as the string form of its show parameter, carrying the
            // localized title and the single detail line built above.
            e.setCancelFormShowParameter(licParameter.toString());
            return false;
        }
        return true;

    }
}
