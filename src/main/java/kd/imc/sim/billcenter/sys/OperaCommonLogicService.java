/*
 * Pulls bills from a front-end system's database over JDBC and turns each new one into an original
 * bill with source Opera. dealCreateDBConnMethod builds a parameterised query on the folio table
 * for a date range, optionally narrowed by bill number and phone. It hands each row to createBill,
 * which either reports the row as already synced or saves a new sim_original_bill under the
 * configured org. Every row adds one entry to the caller's jsonArray, and a SQL failure adds one
 * more entry naming the system.
 */
package kd.imc.sim.billcenter.sys;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * Opera 数据源同步：连接前端系统数据库，取日期范围内（可按账单号、手机号）的账单（folio：billno、phone、guestname、amount、tax、billdate），
 * 尚未同步的生成原始单据（来源 Opera，开票组织取数据源配置的组织），每张账单的结果记入 jsonArray
 */
public class OperaCommonLogicService {

    private static final Log LOGGER = LogFactory.getLog(OperaCommonLogicService.class);

    public void dealCreateDBConnMethod(DynamicObject frontSystem, JSONArray jsonArray, String billNo, String phoneNumber,
                                       String startDate, String endDate) {
        StringBuilder sql = new StringBuilder("select billno, phone, guestname, amount, tax, billdate from folio where billdate >= ? and billdate <= ?");
        List<Object> params = new ArrayList<>();
        // A 10-character yyyy-MM-dd start date is widened to the start of that day, and an end
        // date of that form to 23:59:59, so the whole end day is included. Any other form must
        // already suit Timestamp.valueOf; otherwise it throws IllegalArgumentException, which the
        // SQLException handler does not catch.
        params.add(java.sql.Timestamp.valueOf(startDate.length() == 10 ? startDate + " 00:00:00" : startDate));
        params.add(java.sql.Timestamp.valueOf(endDate.length() == 10 ? endDate + " 23:59:59" : endDate));
        if (StringUtils.isNotBlank(billNo)) {
            sql.append(" and billno = ?");
            params.add(billNo);
        }
        if (StringUtils.isNotBlank(phoneNumber)) {
            sql.append(" and phone = ?");
            params.add(phoneNumber);
        }
        try (Connection connection = DriverManager.getConnection(frontSystem.getString("dburl"), frontSystem.getString("dbuser"),
                frontSystem.getString("dbpassword")); PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            // Parameters are bound in the order they were appended to the SQL, so the optional
            // filters must keep the same order in both places.
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    jsonArray.add(createBill(frontSystem, rows));
                }
            }
        } catch (SQLException e) {
            LOGGER.error("连接数据源" + frontSystem.getString("name") + "失败", e);
            JSONObject failure = new JSONObject();
            failure.put("system", frontSystem.getString("name"));
            failure.put("result", "连接失败：" + e.getMessage());
            jsonArray.add(failure);
        }
    }

    private JSONObject createBill(DynamicObject frontSystem, ResultSet row) throws SQLException {
        JSONObject result = new JSONObject();
        String billNo = row.getString("billno");
        result.put("billno", billNo);
        // The duplicate check matches only bill number and the Opera source, not the org, so the
        // same bill number from another Opera data source is also reported as already synced.
        if (QueryServiceHelper.exists("sim_original_bill", new QFilter("billno", "=", billNo).and("systemsource", "=", "Opera").toArray())) {
            result.put("result", "已同步");
            return result;
        }
        BigDecimal amount = row.getBigDecimal("amount");
        BigDecimal tax = row.getBigDecimal("tax");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        bill.set("billno", billNo);
        bill.set("systemsource", "Opera");
        bill.set("orgid", frontSystem.get("org"));
        bill.set("buyername", row.getString("guestname"));
        bill.set("buyerphone", row.getString("phone"));
        bill.set("billdate", row.getTimestamp("billdate"));
        bill.set("invoiceamount", amount);
        bill.set("totaltax", tax);
        // totalamount is amount plus tax, e.g. 100.00 and 6.00 give 106.00. Both columns must be
        // non-null, since getBigDecimal returns null for SQL NULL and add would then throw
        // NullPointerException.
        bill.set("totalamount", amount.add(tax));
        // A negative amount marks the bill -1, and zero or a positive amount marks it 1; e.g.
        // -50.00 gives -1.
        bill.set("billproperties", amount.signum() < 0 ? "-1" : "1");
        ImcSaveServiceHelper.save(bill);
        result.put("result", "已生成原始单据");
        return result;
    }
}
