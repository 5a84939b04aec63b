// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package profile;

public interface InstallDiagnostics {
    void logCompressedProfile();

    void onProfileResult(int resultCode, Object data);
}
