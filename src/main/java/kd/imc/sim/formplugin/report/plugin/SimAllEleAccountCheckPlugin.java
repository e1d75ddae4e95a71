/*
 * List plug-in of the tax-platform account check report; AllEleInvoiceBodyQueryTask dispatches its
 * reconciliation job on this plug-in's view.
 */
package kd.imc.sim.formplugin.report.plugin;

import kd.bos.list.plugin.AbstractListPlugin;

public class SimAllEleAccountCheckPlugin extends AbstractListPlugin {
}
