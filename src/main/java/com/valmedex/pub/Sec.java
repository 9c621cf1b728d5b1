/*
 * Java security helpers for a Diffie-Hellman exchange and for symmetric ciphers. DH creates or
 * parses shared group parameters, with a text form that lets both parties use the same group.
 * createDhKey combines those parameters with the other party's public key to produce a SecretKey,
 * passing keys and results through FutureValue holders. initCipher builds a Cipher from raw key
 * bytes for encryption or decryption.
 */
package com.valmedex.pub;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Sec {

    /** Diffie-Hellmann key exchange */
    public static class DH {
        /**
         * nBits sets the prime size; checked failures are rethrown as Error, so callers need no
         * catch.
         */
        public static DHParameterSpec genDhParams(int nBits) {
            try {
                // Some central authority creates new DH parameters
                AlgorithmParameterGenerator paramGen = AlgorithmParameterGenerator.getInstance("DH");
                paramGen.init(nBits);
                AlgorithmParameters params = paramGen.generateParameters();
                DHParameterSpec dhSpec = params.getParameterSpec(DHParameterSpec.class);
                return dhSpec;
            } catch (NoSuchAlgorithmException e) {
                throw new Error(e);
            } catch (InvalidParameterSpecException e) {
                throw new Error(e);
            }

        }

        /**
         * Decimal p, g and l joined by commas, the format toDhParams reads back.
         */
        public static String toString(DHParameterSpec dhParams) {
            return dhParams.getP() + "," + dhParams.getG() + "," + dhParams.getL();
        }

        /**
         * Example: "23,5,0" gives p=23, g=5, l=0; missing parts or non-numeric text surface as an
         * Error.
         */
        public static DHParameterSpec toDhParams(String valuesInStr) {
            try {
                String[] values = valuesInStr.split(",");
                BigInteger p = new BigInteger(values[0]);
                BigInteger g = new BigInteger(values[1]);
                int l = Integer.parseInt(values[2]);
                return new DHParameterSpec(p, g, l);
            } catch (Throwable e) {
                throw new Error(e);
            }
        }

        /**
         * The own public key is published in myPublic before partyPublic is read, so two parties
         * can each pass the other's myPublic as their partyPublic. The agreed secret becomes a key
         * of the named symmetric algorithm and is stored in secretKey.
         */
        public static void createDhKey(DHParameterSpec dhParams, FutureValue<byte[]> myPublic, FutureValue<byte[]> partyPublic, String algorithm, FutureValue<SecretKey> secretKey) {
            // algorithm token for a symmetric key, e.g.: "AES", "DES", "DESede"...
            try {
                // Create own DH key pair with the given DH parameters
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");
                keyGen.initialize(dhParams);
                KeyPair keypair = keyGen.generateKeyPair();
                
                PrivateKey privateKey = keypair.getPrivate();
                
                // Publish own encoded public key for the other party
                PublicKey publicKey = keypair.getPublic();
                byte[] publicKeyBytes = publicKey.getEncoded();
                myPublic.set(publicKeyBytes);

                byte[] partyPublicKeyBytes = partyPublic.get();

                // Decode the other party's public key
                X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(partyPublicKeyBytes);
                KeyFactory keyFact = KeyFactory.getInstance("DH");
                PublicKey partyPublicKey = keyFact.generatePublic(x509KeySpec);

                // Agree on the shared secret using the other party's public key
                KeyAgreement ka = KeyAgreement.getInstance("DH");
                ka.init(privateKey);
                ka.doPhase(partyPublicKey, true);

                SecretKey theSecretKey = ka.generateSecret(algorithm);
                secretKey.set(theSecretKey);
            } catch (Throwable e) {
                // A party reading this side's myPublic then gets the error instead of no value.
                secretKey.setException(e);
                // for symetry, if I haven't done already and I can
                if (!myPublic.isDone()) {
                    myPublic.setException(e);
                }
            }
        }
    }


    /* Helper method valid for Cipher.ENCRYPT_MODE and Cipher.DECRYPT_MODE */
    public static Cipher initCipher(int mode, String protocol, String provider, byte[] keyBytes) throws IllegalArgumentException {
        // protocol names both the key algorithm and the cipher transformation, and a null provider
        // uses the default provider lookup. Any GeneralSecurityException from lookup or init comes
        // back as an IllegalArgumentException.
        try {
            SecretKeySpec outKey = new SecretKeySpec(keyBytes, protocol);
            Cipher cipher;
            if (provider != null) {
                cipher = Cipher.getInstance(protocol, provider);
            } else {
                cipher = Cipher.getInstance(protocol);
            }

            final byte[] outIV1 = new byte[32];
            cipher.init(mode, outKey, new IvParameterSpec(outIV1));

            return cipher;
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
