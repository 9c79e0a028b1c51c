// Stand-in for esptouch (not served): a Wi-Fi provisioning run (see EsptouchTask).
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    void setEsptouchListener(IEsptouchListener listener);

    /** Blocks until done; the list always holds at least one result. */
    List<IEsptouchResult> executeForResults(int expectTaskResultCount);

    void interrupt();
}
