/* Stand-in for the host platform (kd.bos.*): queries over the in-memory store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, "id", filters).length > 0;
    }

    /**
     * The algoKey and orderBy arguments are ignored here, so rows come in store order, unlike the
     * platform, which sorts them by orderBy.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject record : BusinessDataServiceHelper.load(entity, fields, filters)) {
            rows.add(new Row(record));
        }
        return new DataSet(rows);
    }
}
