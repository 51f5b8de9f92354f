package unnamed;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public final class SignatureVerifier {

    /**
     * Ed25519. A key that does not parse is an IllegalArgumentException; a signature that does not
     * parse or verify gives false.
     */
    public static boolean verify(byte[] publicKey, byte[] data, byte[] signature) {
        PublicKey key;
        try {
            key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(publicKey));
        } catch (GeneralSecurityException error) {
            throw new IllegalArgumentException(error);
        }
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (GeneralSecurityException error) {
            return false;
        }
    }
}
