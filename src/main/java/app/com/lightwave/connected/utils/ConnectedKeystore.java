/*
 * Encrypts short strings with an RSA key pair held in the Android keystore and keeps the Base64
 * ciphertext in the app's shared preferences under the key's own alias. encryptData creates the
 * pair on first use, splits the input into RSA blocks and overwrites the stored value; decryptData
 * reverses this one block at a time and returns null on any failure. The keystore is loaded once,
 * when the single instance is built.
 */
package app.com.lightwave.connected.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.SmartControlApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class ConnectedKeystore {

    private static ConnectedKeystore instance;
    /**
     * The AndroidKeyStore, loaded by the constructor; its entries persist across app restarts.
     */
    private KeyStore keyStore;

    private ConnectedKeystore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        }
    }

    public static ConnectedKeystore getInstance() {
        if (ConnectedKeystore.instance == null) {
            ConnectedKeystore.instance = new ConnectedKeystore();
        }

        return ConnectedKeystore.instance;
    }

    private void createKey(String keyName) {
        try {
            // An existing alias is kept, so the same pair serves every later encryption and
            // decryption.
            if (!keyStore.containsAlias(keyName)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The pair's self-signed certificate is valid for one year from creation.
                end.add(Calendar.YEAR, 1);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(SmartControlApplication.getContext())
                        .setAlias(keyName)
                        .setSubject(new X500Principal("CN=Sample Name, O=Example Org"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();

                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                keyPairGenerator.initialize(spec);
                // generateKeyPair stores the pair in AndroidKeyStore under the alias, so the
                // returned pair is not kept.
                keyPairGenerator.generateKeyPair();

                Log.d("ConnectedKeystore", "[createNewKey] - Created key " + keyName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * createKey runs first so the alias exists before its entry is read.
     */
    @SuppressWarnings("deprecation")
    void encryptData(String input, String keyName) {
        createKey(keyName);

        try {
            // Only the certificate's public key is used here; the private key stays for
            // decryptData.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyName, null);
            RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // PKCS#1 padding takes 11 bytes of each RSA block, so longer input is encrypted block by
            // block; decryptData reads the blocks back one at a time.
            int blockSize = (publicKey.getModulus().bitLength() + 7) / 8 - 11;
            byte[] inputBytes = input.getBytes("UTF-8");
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // With a 2048-bit modulus the block is 256 - 11 = 245 bytes, so 300 input bytes go in
            // as 245 and 55, each encrypted to 256 bytes, 512 in total.
            for (int start = 0; start < inputBytes.length; start += blockSize) {
                // A new stream per block: close runs the cipher's final step, which emits one RSA
                // block and resets the cipher for the next; closing also closes outputStream,
                // which has no effect on a ByteArrayOutputStream.
                CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
                cipherOutputStream.write(inputBytes, start, Math.min(blockSize, inputBytes.length - start));
                cipherOutputStream.close();
            }

            byte[] cipherData = outputStream.toByteArray();
            SharedPreferences.Editor preferences = SmartControlApplication.getContext().getSharedPreferences(SmartControlApplication.getContext().getString(R.string.prefs_name), Context.MODE_PRIVATE).edit();
            // Stored under the alias itself, so user.credentials is both the key alias and the
            // preference key.
            preferences.putString(keyName, Base64.encodeToString(cipherData, Base64.DEFAULT));
            preferences.apply();

            Log.d("ConnectedKeystore", "[encryptData] - Encrypted data " + keyName);
        } catch (Exception e) {
            e.printStackTrace();
            // The value could not be stored: the previous one must not be read in its place.
            SmartControlApplication.getContext().getSharedPreferences(SmartControlApplication.getContext().getString(R.string.prefs_name), Context.MODE_PRIVATE).edit().remove(keyName).apply();
        }
    }

    String decryptData(String keyName) {
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyName, null);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

            SharedPreferences preferences = SmartControlApplication.getContext().getSharedPreferences(SmartControlApplication.getContext().getString(R.string.prefs_name), Context.MODE_PRIVATE);
            String cipherData = preferences.getString(keyName, null);

            if (cipherData == null) {
                // A missing value is handled like any failure: the catch below prints it and the
                // method returns null.
                throw new Exception(String.format("Troubleshooting while retrieving encrypted data for %s key", keyName));
            }

            // One RSA block at a time, as encryptData writes them.
            byte[] encrypted = Base64.decode(cipherData, Base64.DEFAULT);
            // Reads use the full modulus length because each ciphertext block is exactly that
            // size, 256 bytes for 2048 bits.
            int blockSize = (((RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey()).getModulus().bitLength() + 7) / 8;
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;

            for (int start = 0; start < encrypted.length; start += blockSize) {
                // Each block gets its own stream, which reaches the end of its slice and finishes
                // the cipher for that block.
                CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(encrypted, start, Math.min(blockSize, encrypted.length - start)), cipher);
                while ((nextByte = cipherInputStream.read()) != -1) {
                    values.add((byte) nextByte);
                }
            }

            // Bytes are gathered in a list because the plaintext length is only known after
            // decrypting, then copied into an array.
            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }

            return new String(bytes, 0, bytes.length, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Removes only the key pair; the ciphertext in preferences stays, and decryptData then returns
     * null because the entry is gone.
     */
    public void deleteKey(String keyName) {
        try {
            keyStore.deleteEntry(keyName);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }
}
