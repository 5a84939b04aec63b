// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package sessionclient;

import binding.BaseProxy;

public class SessionServiceProxy extends BaseProxy {
}
