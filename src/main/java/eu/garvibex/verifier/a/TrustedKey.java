package eu.garvibex.verifier.a;

import java.util.Base64;

// The trusted key: the RSA public key that signs the token file and trusted plugin jars
public class TrustedKey {
    private static final String KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAv2fTAIeKUlwcbwZ5ygn+6vgzd+sRWoc/2l2V/nA3H6Q8dnQjop2tGrtOAJBDVr5FsXekiGwyj/RZ0CGy0fzSrSuhp5jXgznOS0dDxBphn8uglMOEkcjmLgeSMczo6yAWO/VZMUeNxIgn+AoaFeiL1RaBaNJF8+t1iwDJ7SfVaAVO9CaeZ0bffdth7E4AH2ta6qOnsF7F3KfYJjBxrRk4jjsp8AQxNb2/oX8/FH9+0mpmE0IR816eHUADYjeTv1rS+fHcBQuin+WZoTwFpemRRgyOTD0m5pD5tGQGx65DEEfb0GV7fcsnY5XKzbFZVDnbRyE0BLEhAuQqJiJSHHIyjwIDAQAB";

    // X.509 (SubjectPublicKeyInfo) encoding of the key
    public static byte[] encoded() {
        return Base64.getDecoder().decode(KEY);
    }
}
