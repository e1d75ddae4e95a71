/* Stand-in for the sibling base module (kd.imc.bdm.*): the merged bills, and which source bill went into which. */
package kd.imc.bdm.common.dto.merge;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillRelationDTO;

public class MergeResponseDTO {
    private final List<DynamicObject> bills;
    private final List<BillRelationDTO> relations;

    public MergeResponseDTO(List<DynamicObject> bills, List<BillRelationDTO> relations) {
        this.bills = bills;
        this.relations = relations;
    }

    public List<DynamicObject> getBills() {
        return bills;
    }

    public List<BillRelationDTO> getRelations() {
        return relations;
    }
}
