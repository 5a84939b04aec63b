// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package toolbar;

import menu.MenuCallback;
import menu.MenuModel;

public class PresenterHost {
    public MenuModel menu;
    public MenuCallback callback;
}
