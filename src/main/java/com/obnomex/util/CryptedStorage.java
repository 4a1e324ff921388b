/*
 * Holds int-keyed strings in memory and persists them to one AES-encrypted file. The file is a
 * 16-byte random IV followed by the CBC ciphertext of a count and then (int key, modified-UTF-8
 * string) pairs written by DataOutputStream. loadFrom replaces the whole map only after a full
 * decrypt and parse succeed, so a failed read leaves the current values untouched. Setters change
 * only memory until save runs.
 */
package com.obnomex.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Int-keyed string values kept in a file encrypted with AES (CBC, a random IV at the file's start).
 */
public class CryptedStorage {

    private final String mFilePath;
    private final byte[] mKey;
    private Map<Integer, String> mValues = new HashMap<>();

    public CryptedStorage(String filePath, byte[] key) {
        mFilePath = filePath;
        mKey = key;
    }

    public boolean load() {
        return loadFrom(mFilePath);
    }

    /** Reads the values from another storage file written with the same key; false when there is none. */
    public synchronized boolean loadFrom(String filePath) {
        if (filePath == null) {
            return false;
        }
        try {
            File file = new File(filePath);
            // The whole file is read into memory; a missing file, one shorter than 16 bytes, a
            // wrong key or bad padding all raise an exception and so return false.
            byte[] data = new byte[(int) file.length()];
            DataInputStream fin = new DataInputStream(new FileInputStream(file));
            try {
                fin.readFully(data);
            } finally {
                fin.close();
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV that save wrote; the rest is ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mKey, "AES"), new IvParameterSpec(data, 0, 16));
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                    cipher.doFinal(data, 16, data.length - 16)));
            Map<Integer, String> values = new HashMap<>();
            // A count of zero or less yields an empty map; a truncated stream throws and the load
            // returns false.
            for (int n = in.readInt(); n > 0; n--) {
                values.put(in.readInt(), in.readUTF());
            }
            mValues = values;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Writes all values to the storage file (a temporary file first, then renamed). */
    public synchronized boolean save() {
        try {
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(plain);
            out.writeInt(mValues.size());
            for (Map.Entry<Integer, String> e : mValues.entrySet()) {
                out.writeInt(e.getKey());
                out.writeUTF(e.getValue());
            }
            // A fresh IV on every save, so saving the same values twice gives different files.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mKey, "AES"), new IvParameterSpec(iv));
            File file = new File(mFilePath);
            // Writing to a side file first leaves the old storage file whole if writing fails
            // midway; the result is whatever renameTo reports.
            File tmp = new File(mFilePath + ".tmp");
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                fos.write(iv);
                fos.write(cipher.doFinal(plain.toByteArray()));
            } finally {
                fos.close();
            }
            return tmp.renameTo(file);
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized String getString(int id, String def) {
        String v = mValues.get(id);
        return v != null ? v : def;
    }

    /**
     * Any stored text other than "true" (ignoring case) reads as false; only a missing id gives
     * def.
     */
    public boolean getBool(int id, boolean def) {
        String v = getString(id, null);
        return v != null ? Boolean.parseBoolean(v) : def;
    }

    public synchronized void setString(int id, String value) {
        mValues.put(id, value);
    }

    public void setBool(int id, boolean value) {
        setString(id, Boolean.toString(value));
    }
}
