package kd.fi.fgptas.service;

public interface IFileAnalysisService {
    public String generateBillAudit(String requestId);
    public String getBillAudit(String requestId);
}
