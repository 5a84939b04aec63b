// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package menu;

public interface MenuCallback {
    boolean handleBackPress(MenuModel fragment);

    void onFragmentPreFinish(MenuModel fragment, boolean closeAll);
}
