// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package holder;

public class ValueHolder {
    public Object value;
}
