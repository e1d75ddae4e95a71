/* Stand-in for the sibling base module (kd.imc.bdm.*): which bills to merge, and whether bills and their lines merge. */
package kd.imc.bdm.common.dto.merge;

import kd.bos.dataentity.entity.DynamicObject;

public class MergeRequestDTO {
    private final boolean mergeBill;
    private final boolean mergeBillDetail;
    private final DynamicObject[] bills;

    private MergeRequestDTO(Builder builder) {
        this.mergeBill = builder.mergeBill;
        this.mergeBillDetail = builder.mergeBillDetail;
        this.bills = builder.bills;
    }

    public boolean isMergeBill() {
        return mergeBill;
    }

    public boolean isMergeBillDetail() {
        return mergeBillDetail;
    }

    public DynamicObject[] getBills() {
        return bills;
    }

    public static class Builder {
        private boolean mergeBill;
        private boolean mergeBillDetail;
        private DynamicObject[] bills;

        public Builder mergeBill(Boolean mergeBill) {
            this.mergeBill = Boolean.TRUE.equals(mergeBill);
            return this;
        }

        public Builder mergeBillDetail(Boolean mergeBillDetail) {
            this.mergeBillDetail = Boolean.TRUE.equals(mergeBillDetail);
            return this;
        }

        public Builder bills(DynamicObject[] bills) {
            this.bills = bills;
            return this;
        }

        public MergeRequestDTO build() {
            return new MergeRequestDTO(this);
        }
    }
}
