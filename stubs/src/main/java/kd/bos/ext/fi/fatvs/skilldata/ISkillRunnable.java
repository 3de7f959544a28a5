// Stand-in for the Kingdee Cosmic platform: a skill's data puller for the finance assistant (fatvs) statistics.
package kd.bos.ext.fi.fatvs.skilldata;

public interface ISkillRunnable {
    SkillRunResult pullData(SkillRunContext context);
}
