/*
 * Three AI preprocessing retry scopes, each holding a lowercase string, "all", "partial" or
 * "none", returned by getScope.
 */
package kd.fi.fgptas.business.audit;

/* AI预处理重试范围枚举 */
public enum PreProcessRetryScope {

    /* 全部重试 */
    ALL("all"),

    /* 部分重试 */
    PARTIAL("partial"),

    /* 不需要重试 */
    NONE("none");

    private final String scope;

    PreProcessRetryScope(String scope) {
        this.scope = scope;
    }

    public String getScope() {
        return this.scope;
    }

}
