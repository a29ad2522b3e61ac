/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with a KeyStore that holds secret keys in memory and an AES KeyGenerator that
 * takes a KeyGenParameterSpec and stores the key under its alias. install() registers it.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class KeyStoreStandIn extends Provider {
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public KeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the device keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Puts a fresh, empty keystore in place of any earlier one. */
    public static void install() {
        KEYS.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new KeyStoreStandIn());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {return KEYS.get(alias);}
        @Override public Certificate[] engineGetCertificateChain(String alias) {return null;}
        @Override public Certificate engineGetCertificate(String alias) {return null;}
        @Override public Date engineGetCreationDate(String alias) {return null;}
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) {KEYS.remove(alias);}
        @Override public Enumeration<String> engineAliases() {return Collections.enumeration(KEYS.keySet());}
        @Override public boolean engineContainsAlias(String alias) {return KEYS.containsKey(alias);}
        @Override public int engineSize() {return KEYS.size();}
        @Override public boolean engineIsKeyEntry(String alias) {return KEYS.containsKey(alias);}
        @Override public boolean engineIsCertificateEntry(String alias) {return false;}
        @Override public String engineGetCertificateAlias(Certificate cert) {return null;}
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private SecureRandom random;

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("需要 KeyGenParameterSpec");
        }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            // Only the alias is taken from the spec; key size, purposes, block modes and
            // user-authentication settings are ignored, whereas the device keystore enforces them.
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            this.random = random;
        }
        @Override protected void engineInit(int size, SecureRandom random) {
            throw new IllegalStateException("需要 KeyGenParameterSpec");
        }
        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
                // Always 256 bits, whatever size the spec asked for, and the result is an ordinary
                // SunJCE key whose getEncoded returns the raw bytes, while device-keystore keys
                // return null there.
                aes.init(256, random == null ? new SecureRandom() : random);
                SecretKey key = aes.generateKey();
                KEYS.put(alias, key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
