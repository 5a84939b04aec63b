// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package ports;

import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;

public class PortHandle {
    public WebMessagePortBoundaryInterface port;

    public PortHandle(int kind) {
    }
}
