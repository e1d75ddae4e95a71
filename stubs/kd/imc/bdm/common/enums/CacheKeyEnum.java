/* Stand-in for the sibling base module (kd.imc.bdm.*): settings read through the cache, by settings type and key. */
package kd.imc.bdm.common.enums;

public enum CacheKeyEnum {
    ASYNC_ISSUE_INVOICE_QUERY_COUNT("sim_config", "async_issue_invoice_query_count");

    private final String type;
    private final String key;

    CacheKeyEnum(String type, String key) {
        this.type = type;
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }
}
