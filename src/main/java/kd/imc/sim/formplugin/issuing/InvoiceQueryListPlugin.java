package kd.imc.sim.formplugin.issuing;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 发票查询列表插件，推送发票文件的任务由此派发
 */
public class InvoiceQueryListPlugin extends AbstractListPlugin {
}
