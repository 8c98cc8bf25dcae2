package com.elnevia;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Would make the AES cipher that decrypts the index assets. The key and IV are not part of this
 * project and none is shipped, so create() always fails; WordIndexLoader turns that into an
 * IOException and no index is loaded.
 */
final class CipherFactory {
    private CipherFactory() {
    }

    static Cipher create() throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        throw new InvalidKeyException("No index key is shipped; the encrypted index assets cannot be read");
    }
}
