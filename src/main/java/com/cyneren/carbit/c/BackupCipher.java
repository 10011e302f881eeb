/*
 * Turns text into one Base64 string and back with AES-GCM, under one key derived the same way on
 * every install. encrypt draws a fresh random IV for each call and puts it in front of the
 * ciphertext; decrypt splits it off again. The GCM tag makes any altered or foreign input fail,
 * and decrypt reports that as null rather than throwing.
 */
package com.cyneren.carbit.c;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the settings backups with AES-GCM under the app's own key, so that a backup can be
 * restored on any install of the app and any other text is rejected.
 */
public class BackupCipher {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static final String KEY_SOURCE = "com.cyneren.carbit.settings-backup";

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public BackupCipher() {
        try {
            // SHA-256 yields 32 bytes, so this is a 256-bit AES key, identical on every install.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SOURCE.getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text encrypted, as one line of Base64: the IV, then the ciphertext. */
    public String encrypt(String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV on every call, because reusing an IV under this single fixed key
            // would break GCM.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            // doFinal appends the 16-byte tag, so 3 bytes of text become 19 here, 31 with the IV,
            // and 44 Base64 characters.
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text back, or null when it is not something this cipher encrypted. */
    public String decrypt(String text) {
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            // Input no longer than the IV holds no ciphertext at all; a remainder shorter than the
            // tag fails later in doFinal instead.
            if (in.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return null;
        }
    }
}
