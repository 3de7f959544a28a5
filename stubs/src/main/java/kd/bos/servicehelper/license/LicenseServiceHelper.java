// Stand-in for the Kingdee Cosmic platform: licence checks. No licence is installed here: every check refuses.
package kd.bos.servicehelper.license;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        return new LicenseCheckResult(Boolean.FALSE,
                String.format("用户(%s)未分配许可分组(%s)：当前环境没有安装许可。", userId, groupId));
    }

    /** The licence notice form with its title and detail lines. */
    public static FormShowParameter buildNoticeFormShowParameter(String title, List<String> details) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_licensenotice");
        p.setCaption(title);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("title", title);
        p.setCustomParam("details", details);
        return p;
    }
}
