// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package menu;

public class SubMenuModel extends MenuModel {
    public Object item;
    public MenuModel parentMenu;
}
