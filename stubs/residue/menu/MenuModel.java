// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package menu;

public class MenuModel {
    public MenuModel rootMenu() {
        return this;
    }

    public void close(boolean all) {
    }
}
