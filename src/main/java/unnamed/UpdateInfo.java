/*
 * Holds one found release: its version, size in bytes, SHA-256, signature, notes and download URL,
 * all set once.
 */
package unnamed;

import java.util.List;

/**
 * A release that the update check found.
 */
public final class UpdateInfo {

    public final String version;
    public final long bytes;
    public final String sha256;
    public final String signature;
    public final List<String> notes;
    public final String url;

    public UpdateInfo(String version, long bytes, String sha256, String signature, List<String> notes, String url) {
        this.version = version;
        this.bytes = bytes;
        this.sha256 = sha256;
        this.signature = signature;
        this.notes = notes;
        this.url = url;
    }
}
