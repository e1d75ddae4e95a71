/*
 * Lists the four confirmation status codes with their display names, and offers lookups built on
 * one private search.
 */
package kd.imc.sim.common.constant;

/**
 * 红字确认单确认状态（税局编码）：撤销只能在作废之前
 */
public enum RedConfirmStatusEnum {
    NO_CONFIRM("01", "无需确认"),
    BUYER_CONFIRM("02", "销方录入待购方确认"),
    SELLER_CONFIRM("03", "购方录入待销方确认"),
    ALL_CONFIRM("04", "购销双方已确认");

    private final String billCode;
    private final String desc;

    RedConfirmStatusEnum(String billCode, String desc) {
        this.billCode = billCode;
        this.desc = desc;
    }

    public String getBillCode() {
        return billCode;
    }

    /** 状态编码的名称，未知编码返回编码本身 */
    public static String getBillCodeByDesc(String billCode) {
        // For example "04" gives its display name, while an unknown "99" comes back as "99".
        RedConfirmStatusEnum status = of(billCode);
        return status == null ? billCode : status.desc;
    }

    /** 是否可撤销：未作废的状态 */
    public static boolean isRevokeRed(String billCode) {
        // True for exactly the four codes 01 to 04, and false for anything else, including null.
        return of(billCode) != null;
    }

    /**
     * Returns null instead of throwing when no constant matches.
     */
    private static RedConfirmStatusEnum of(String billCode) {
        for (RedConfirmStatusEnum status : values()) {
            if (status.billCode.equals(billCode)) {
                return status;
            }
        }
        return null;
    }
}
