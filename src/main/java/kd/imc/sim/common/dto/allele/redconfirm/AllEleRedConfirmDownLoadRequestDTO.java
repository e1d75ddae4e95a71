/*
 * Query parameters for downloading red confirmation bills page by page, all stored as given
 * without validation.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

/**
 * 数电红字确认单下载查询：组织、录入方身份、申请日期范围、对方名称及分页
 */
public class AllEleRedConfirmDownLoadRequestDTO {
    private String request_path;
    /**
     * orgId is a Long and may be null, unlike page and pageSize.
     */
    private Long orgId;
    private String identity;
    /**
     * Dates are strings; no format or start-before-end rule is applied here.
     */
    private String startDate;
    private String endDate;
    /**
     * Optional counterparty name; it stays null when not set.
     */
    private String otherSideName;
    /**
     * page and pageSize are ints, so callers must set both; an unset pair sends 0 and 0.
     */
    private int page;
    private int pageSize;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getOtherSideName() {
        return otherSideName;
    }

    public void setOtherSideName(String otherSideName) {
        this.otherSideName = otherSideName;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
