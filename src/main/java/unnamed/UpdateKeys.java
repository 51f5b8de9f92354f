package unnamed;

import java.util.List;

/**
 * The Ed25519 public keys (X.509, Base64) that a release must be signed with. This one is the site
 * stand-in's (stubs/SiteServer.java holds its private half); a publisher's build puts its own
 * release key here.
 */
public final class UpdateKeys {

    public static final List<String> KEYS = List.of("MCowBQYDK2VwAyEAmdnnc6sbrzCn1/2ZJkl8XWblePp1dC7IIp3ybENqIzU=");
}
