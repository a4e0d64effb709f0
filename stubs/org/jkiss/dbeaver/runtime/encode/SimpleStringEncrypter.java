/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.runtime.encode;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.CRC32;

/**
 * Keeps stored secrets out of plain sight; it is not a protection. The UTF-8 bytes are XORed with
 * the bytes of KEY, their CRC-32 is appended, and the result is Base64. decrypt fails on text that
 * was not made by encrypt.
 */
public class SimpleStringEncrypter {

    public static final SimpleStringEncrypter INSTANCE = new SimpleStringEncrypter();

    private static final byte[] KEY = "stand-in key".getBytes(StandardCharsets.US_ASCII);

    private SimpleStringEncrypter() {
    }

    public String encrypt(String password) throws EncryptionException {
        if (password == null) {
            throw new EncryptionException("Null value");
        }
        byte[] plain = password.getBytes(StandardCharsets.UTF_8);
        ByteBuffer out = ByteBuffer.allocate(plain.length + Integer.BYTES);
        for (int i = 0; i < plain.length; i++) {
            out.put((byte) (plain[i] ^ KEY[i % KEY.length]));
        }
        out.putInt(crc(plain));
        return Base64.getEncoder().encodeToString(out.array());
    }

    public String decrypt(String encrypted) throws EncryptionException {
        byte[] data;
        try {
            data = Base64.getDecoder().decode(encrypted);
        } catch (IllegalArgumentException e) {
            throw new EncryptionException("Not an encrypted value", e);
        }
        if (data.length < Integer.BYTES) {
            throw new EncryptionException("Not an encrypted value");
        }
        byte[] plain = new byte[data.length - Integer.BYTES];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
        }
        if (crc(plain) != ByteBuffer.wrap(data, plain.length, Integer.BYTES).getInt()) {
            throw new EncryptionException("Not an encrypted value");
        }
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(plain)).toString();
        } catch (CharacterCodingException e) {
            throw new EncryptionException("Not an encrypted value", e);
        }
    }

    private static int crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return (int) crc.getValue();
    }
}
