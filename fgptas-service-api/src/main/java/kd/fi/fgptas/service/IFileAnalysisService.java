/*
 * Declares string-in, string-out calls to generate and fetch bill audits.
 */
package kd.fi.fgptas.service;

public interface IFileAnalysisService {
    public String generateBillAudit(String bizParams);
    public String getBillAudit(String bizParams);
}
