/* Stand-in for the sibling base module (kd.imc.bdm.*): unique order and batch numbers. */
package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class UUID {
    private static final AtomicLong SEQUENCE = new AtomicLong();

    /** A unique number: the time to the millisecond and a sequence. */
    public static String next() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + String.format("%04d", SEQUENCE.incrementAndGet() % 10000);
    }

    public static String getBatchNumber() {
        return next();
    }
}
