/* Stand-in for the host platform (kd.bos.*): one row of a query's data set. */
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject record;

    public Row(DynamicObject record) {
        this.record = record;
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = record.get(field);
        return value == null ? null : new BigDecimal(String.valueOf(value));
    }
}
