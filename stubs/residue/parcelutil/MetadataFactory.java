// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package parcelutil;

public class MetadataFactory {
    public static Object create() {
        return null;
    }
}
