// Stand-in for the Kingdee Cosmic platform: a login session's user, tenant and account.
package kd.bos.session;

public class SessionInfo {
    private final String userId;
    private final String userName;
    private final String tenantId;
    private final String accountId;

    SessionInfo(String userId, String userName, String tenantId, String accountId) {
        this.userId = userId;
        this.userName = userName;
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public String getUserId() { return userId; }
    public String getUserName() { return userName; }
    public String getTenantId() { return tenantId; }
    public String getAccountId() { return accountId; }
}
