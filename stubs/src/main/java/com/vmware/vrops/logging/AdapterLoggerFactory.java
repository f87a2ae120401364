// Stand-in for the vROps adapter SDK's logger factory: hands out console loggers.
package com.vmware.vrops.logging;

import com.integrien.alive.common.adapter3.Logger;

public class AdapterLoggerFactory {
    public Logger getLogger(Class<?> type) {
        return new Logger(type.getSimpleName(), System.err);
    }
}
