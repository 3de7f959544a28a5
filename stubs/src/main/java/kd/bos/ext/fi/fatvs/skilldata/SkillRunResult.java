// Stand-in for the Kingdee Cosmic platform: the figures a skill data pull returns.
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class SkillRunResult {
    private Date date;
    private int failCount;
    private int totalCount;
    private List<Map<String, String>> data;

    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }
    public int getFailCount() { return failCount; }
    public void setFailCount(int failCount) { this.failCount = failCount; }
    public int getTotalCount() { return totalCount; }
    public void setTotalCount(int totalCount) { this.totalCount = totalCount; }
    public List<Map<String, String>> getData() { return data; }
    public void setData(List<Map<String, String>> data) { this.data = data; }

    @Override
    public String toString() {
        return "SkillRunResult{date=" + date + ", failCount=" + failCount + ", totalCount=" + totalCount + ", data=" + data + "}";
    }
}
