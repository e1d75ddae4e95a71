/*
 * Strips a leading "*category*" prefix from an item's goodsname, in place on the item.
 */
package kd.imc.sim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 商品简称处理：去掉商品名称前的“*简称*”，只留商品名称
 */
public class SimpleGoodsNameUtil {

    private SimpleGoodsNameUtil() {
    }

    public static void handlerSimpleGoodsName(DynamicObject item) {
        String goodsName = item.getString("goodsname");
        // Needs a leading star and a second star: *food*rice becomes rice, **x becomes x, and
        // *food stays as it is. Nothing is saved here.
        if (goodsName != null && goodsName.startsWith("*") && goodsName.indexOf('*', 1) > 0) {
            item.set("goodsname", goodsName.substring(goodsName.indexOf('*', 1) + 1));
        }
    }
}
