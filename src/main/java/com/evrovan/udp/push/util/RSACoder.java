/*
 * Provides RSA encryption and decryption with PKCS#1 padding, taking keys as X.509-encoded public
 * key bytes or PKCS#8-encoded private key bytes. Public-key encryption splits the input into
 * chunks, encrypts each one, Base64-encodes it and joins the pieces with "|". Private-key
 * decryption reverses this: it splits on "|", decrypts each piece and concatenates the plain bytes
 * into a String. A static block fills the shared PUBLIC_KEY field at class load, and encryption
 * derives its chunk size from that field. Failures print stack traces only when Constants.DEBUG is
 * set, and callers receive null, an empty string or a partial string.
 */
package com.evrovan.udp.push.util;

import com.evrovan.udp.push.common.Constants;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RSACoder {

    /**
     * 加密算法RSA
     */
    public static final String KEY_ALGORITHM = "RSA";

    /**
     * 公钥
     */
    public static byte[] PUBLIC_KEY = null;

    /**
     * 私钥
     */
    public static byte[] PRIVATE_KEY = null;

    /**
     * Joins the Base64 blocks in encryptData output, and decryptData escapes it with a backslash
     * when splitting because String.split takes a regex in which "|" means alternation.
     */
    public static final String SEPARATOR = "|";

    /**
     * 加密Key. Used to encrypt raw data to cipher.
     */
    private final static String ENCRYPT_KEY = "MIGfMA0GCSkKFKq7MVHEATWVD3LZIJKBsYOZhPS+PyK1NXcCTCHXt7bYG04ES9gBFlKP9ztLTmAfjiw5SjFm8qS2QfhEGz7ta3L/tfgkcVatb1N1L5BmNxVipMBVtr4ZQav7EZStvGEeRucpm6Mkenb1yyRzTMVxBGzIuX/O2CwVsRAltux8WHmekIe5Yd+t4KQTGFr4IthYmM4M4yZARYXC";

    static {
        // Runs once at class load, before any method here, so PUBLIC_KEY is set by the time
        // encryptData reads its length.
        PUBLIC_KEY = Base64.decode(ENCRYPT_KEY);
    }

    /**
     * 使用公钥加密
     * @param data 加密内容
     * @param publicKey 公钥key
     */
    public static String encryptByPublicKey(byte[] data, byte[] publicKey) {
        // Empty input returns null here, so encryptData never receives a zero-length array.
        if(data == null || data.length == 0 || publicKey == null) {
            return null;
        }

        try {
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey);
            PublicKey pubKey = keyFactory.generatePublic(x509KeySpec);
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            return encryptData(cipher, data);
        } catch(NoSuchAlgorithmException e) {
            if(Constants.DEBUG) e.printStackTrace();
        } catch(InvalidKeyException e) {
            if(Constants.DEBUG) e.printStackTrace();
        } catch(InvalidKeySpecException e) {
            if(Constants.DEBUG) e.printStackTrace();
        } catch(NoSuchPaddingException e) {
            if(Constants.DEBUG) e.printStackTrace();
        }

        // Reached only when key parsing or cipher setup fails, so the caller gets null instead of
        // an exception.
        return null;
    }

    private static String encryptData(Cipher cipher, byte[] data) {
        String eData = "";

        try {
            int inputLen = data.length;
            // Chunk size is two thirds of the byte length of the static PUBLIC_KEY, not of the key
            // passed to encryptByPublicKey; for a 162-byte encoded key this is 2*162/3 = 108.
            int MAX_ENCRYPT_BLOCK = 2 * PUBLIC_KEY.length / 3;
            int maxCounter = inputLen / MAX_ENCRYPT_BLOCK;
            // Input shorter than one chunk is encrypted in a single call and returned without any
            // separator.
            if(inputLen < MAX_ENCRYPT_BLOCK) {
                byte[] tempBytes = cipher.doFinal(data);
                return Base64.encode(tempBytes);
            }
            // Runs maxCounter+1 times; with 250 bytes and a 108-byte chunk, maxCounter is 2 and
            // the chunks are 108, 108 and 250-216 = 34 bytes.
            for(int i = 0, len = MAX_ENCRYPT_BLOCK; i <= maxCounter; i++) {
                if(i == maxCounter) {
                    len = inputLen - MAX_ENCRYPT_BLOCK * maxCounter;
                    // When the input is an exact multiple of the chunk, for example 216 bytes, the
                    // last length is 0 and the loop stops without an empty block; exactly 108
                    // bytes therefore yields one block.
                    if(len == 0) {
                        break;
                    }
                }
                byte[] tempData = new byte[len];
                for(int j = 0; j < len; j++) {
                    tempData[j] = data[i * MAX_ENCRYPT_BLOCK + j];
                }
                byte[] tempBytes = cipher.doFinal(tempData);
                eData = eData + (Base64.encode(tempBytes) + SEPARATOR);
            }
            
        } catch (IllegalBlockSizeException e) {
            if(Constants.DEBUG) e.printStackTrace();
        } catch (BadPaddingException e) {
            if(Constants.DEBUG) e.printStackTrace();
        }
        
        // Removes the separator left after the last block; if a cipher error occurs mid-loop, the
        // blocks finished so far are still returned.
        return eData.equals("") ? "" : eData.substring(0, eData.length()-1);
    }

    /**
     * 使用私钥解密
     * @param data 待解密内容
     * @param privateKey 私钥KEY
     */
    public static String decryptByPrivateKey(String data, byte[] privateKey) {

        if(data == null || privateKey == null) {
            return null;
        }

        try {
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(privateKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            PrivateKey priKey = keyFactory.generatePrivate(pkcs8KeySpec);
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, priKey);
            return decryptData(cipher, data);
        } catch(NoSuchAlgorithmException e) {
            if(Constants.DEBUG) e.printStackTrace();
        } catch(InvalidKeyException e) {
            if(Constants.DEBUG) e.printStackTrace();
        } catch(InvalidKeySpecException e) {
            if(Constants.DEBUG) e.printStackTrace();
        } catch(NoSuchPaddingException e) {
            if(Constants.DEBUG) e.printStackTrace();
        }

        return null;
    }

    private static String decryptData(Cipher cipher, String data) {
        // Each piece is expected to be one Base64 block as written by encryptData.
        String[] indata = data.split("\\" + SEPARATOR);
        
        String dData = "";
        // The decrypted total is shorter than its Base64 cipher text, so data.length() bytes hold it.
        ByteBuffer bb = ByteBuffer.allocate(data.length());
        
        try {
            int decryptDataLength = 0;
            for(int i=0; i<indata.length; i++) {
                // Each block is decrypted with its own doFinal call, matching the separate calls
                // made per chunk during encryption.
                byte[] decryptData = cipher.doFinal(Base64.decode(indata[i]));
                decryptDataLength += decryptData.length;
                bb.put(decryptData);
            }
            // Rewinds the buffer to the start so that get reads back exactly the bytes that were
            // put.
            bb.position(0);
            byte[] deData = new byte[decryptDataLength];
            bb.get(deData, 0, decryptDataLength);//bb里的数据放到deData
            // Uses the platform default charset, so text round-trips only if the encrypting side
            // used a matching encoding.
            dData += new String(deData);
        } catch (IllegalBlockSizeException e) {
            if(Constants.DEBUG) e.printStackTrace();
        } catch (BadPaddingException e) {
            if(Constants.DEBUG) e.printStackTrace();
        }
        // The string is built only after every block succeeds, so a failing block gives an empty
        // string rather than a partial one.
        return dData;
    }

    /**
     * 用于公钥解密
     */
    public static byte[] decryptByPublicKey(byte[] data, byte[] publicKey) {
        if(data == null || publicKey == null) {
            return null;
        }

        try {
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey);
            PublicKey pubKey = keyFactory.generatePublic(x509KeySpec);
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, pubKey);

            // Decrypts the whole array in one call with no splitting on separators, so input
            // longer than one RSA block throws IllegalBlockSizeException, which is caught, and the
            // method returns null.
            return cipher.doFinal(data);
        } catch(NoSuchAlgorithmException e) {
            if(Constants.DEBUG) e.printStackTrace();
        } catch(InvalidKeyException e) {
            if(Constants.DEBUG) e.printStackTrace();
        } catch(InvalidKeySpecException e) {
            if(Constants.DEBUG) e.printStackTrace();
        } catch(NoSuchPaddingException e) {
            if(Constants.DEBUG) e.printStackTrace();
        } catch(BadPaddingException e) {
            if(Constants.DEBUG) e.printStackTrace();
        } catch(IllegalBlockSizeException e) {
            if(Constants.DEBUG) e.printStackTrace();
        }

        return null;
    }
}
