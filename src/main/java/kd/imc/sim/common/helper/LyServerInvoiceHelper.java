package kd.imc.sim.common.helper;

/**
 * Helper for invoices issued through the invoice server. The scheduled tasks name this class for
 * their logger, so their log lines are grouped under it.
 */
public class LyServerInvoiceHelper {
}
