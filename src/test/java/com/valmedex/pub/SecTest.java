/*
 * Checks Diffie-Hellman key agreement in Sec.DH and the argument checks of Sec.initCipher. The two
 * parties exchange public keys through FutureValue pairs: each call writes its own public key to
 * one future and reads the other party's from the second. It then delivers the derived SecretKey,
 * or the failure, to a key future. The parameters are generated once, at 512 bits, and shared by
 * both tests.
 */
package com.valmedex.pub;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHParameterSpec;

import org.junit.jupiter.api.Test;

public class SecTest {

    /**
     * Built once at class load and used by both tests.
     */
    private static final DHParameterSpec PARAMS = Sec.DH.genDhParams(512);

    @Test
    public void twoPartiesAgreeOnTheSameKey() throws Exception {
        // The parameters survive a round trip through their string form, checked field by field:
        // prime, generator and private value length.
        DHParameterSpec copy = Sec.DH.toDhParams(Sec.DH.toString(PARAMS));
        assertEquals(PARAMS.getP(), copy.getP());
        assertEquals(PARAMS.getG(), copy.getG());
        assertEquals(PARAMS.getL(), copy.getL());

        FutureValue<byte[]> alicePublic = new FutureValue<>(), bobPublic = new FutureValue<>();
        FutureValue<SecretKey> aliceKey = new FutureValue<>(), bobKey = new FutureValue<>();
        // Bob runs in his own thread with the copied parameters and the two public-key futures
        // swapped, so each side reads what the other wrote.
        Thread bob = new Thread(() -> Sec.DH.createDhKey(copy, bobPublic, alicePublic, "AES", bobKey));
        bob.start();
        Sec.DH.createDhKey(PARAMS, alicePublic, bobPublic, "AES", aliceKey);
        byte[] key = aliceKey.get(10, TimeUnit.SECONDS).getEncoded();
        // Both sides derive the same 32-byte AES key.
        assertEquals(32, key.length);
        assertArrayEquals(key, bobKey.get(10, TimeUnit.SECONDS).getEncoded());
    }

    @Test
    public void failuresReachBothFutures() {
        FutureValue<byte[]> mine = new FutureValue<>(), party = new FutureValue<>();
        FutureValue<SecretKey> key = new FutureValue<>();
        // Three bytes are not a usable public key, so the key future fails, while this side's own
        // public-key future holds no exception.
        party.set(new byte[] { 1, 2, 3 });
        Sec.DH.createDhKey(PARAMS, mine, party, "AES", key);
        assertTrue(key.isException());
        assertThrows(ExecutionException.class, () -> key.get());
        assertFalse(mine.isException());

        FutureValue<byte[]> mine2 = new FutureValue<>();
        FutureValue<SecretKey> key2 = new FutureValue<>();
        // With a tiny prime the same exception is put into both the key future and this side's
        // public-key future.
        Sec.DH.createDhKey(new DHParameterSpec(BigInteger.valueOf(23), BigInteger.valueOf(5)), mine2, party, "AES", key2);
        assertTrue(key2.isException());
        assertSame(key2.getException(), mine2.getException());

        // This string is refused with an Error, not an exception.
        assertThrows(Error.class, () -> Sec.DH.toDhParams("1,2"));
        // the 32-byte IV is HC256's: AES refuses it
        assertThrows(IllegalArgumentException.class,
                () -> Sec.initCipher(Cipher.ENCRYPT_MODE, "AES/CBC/PKCS5Padding", null, new byte[16]));
        // An unknown provider name is reported as IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> Sec.initCipher(Cipher.ENCRYPT_MODE, "HC256", "NoSuchProvider", new byte[32]));
    }
}
