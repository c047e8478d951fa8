package com.galdalio.clash.util

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/CBC/PKCS5Padding with 16-character ASCII key and IV strings.
 * Request parameters are sent as hex of encrypt(..); encrypted response bodies arrive as Base64.
 */
object AESUtil {
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"

    // Session key pair, set at splash from the engine
    var KEY2: String = ""
    var IV2: String = ""

    fun encrypt(content: String?): ByteArray? {
        // Null content gives null, not an empty cipher text.
        if (content == null) return null
        return RegisterEncrypt(content, KEY2, IV2)
    }

    fun RegisterEncrypt(content: String, key: String, iv: String): ByteArray? {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // init throws unless the key is 16, 24 or 32 bytes and the IV exactly 16 bytes.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(Charsets.US_ASCII), "AES"),
            IvParameterSpec(iv.toByteArray(Charsets.US_ASCII)))
        // PKCS5 padding always adds 1 to 16 bytes. A 5-byte UTF-8 text gives 16 bytes; a 16-byte
        // text gives 32.
        return cipher.doFinal(content.toByteArray(Charsets.UTF_8))
    }

    /** Decrypts a Base64 body with KEY2/IV2; throws on failure. */
    fun decrypt(content: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(KEY2.toByteArray(Charsets.US_ASCII), "AES"),
            IvParameterSpec(IV2.toByteArray(Charsets.US_ASCII)))
        // doFinal throws on a wrong key or IV or a corrupt body, and Base64.decode throws on
        // malformed input.
        return String(cipher.doFinal(Base64.decode(content, Base64.DEFAULT)), Charsets.UTF_8)
    }

    /** Lowercase hex; null gives "". */
    fun byteArrayToHexStr(bytes: ByteArray?): String {
        if (bytes == null) return ""
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking with 0xff turns a negative byte such as -1 into 255, printed "ff" rather
            // than "ffffffff".
            sb.append(String.format("%02x", b.toInt() and 0xff))
        }
        return sb.toString()
    }

    /** Lowercase hex digest (MD5/SHA1/SHA256) of each signing certificate of [packageName]; empty on error. */
    fun getSingInfo(context: Context, packageName: String, type: String): List<String> {
        val list = ArrayList<String>()
        try {
            @Suppress("DEPRECATION")
            val info = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            // MessageDigest names the SHA algorithms with a hyphen, so "MD5" passes through
            // unchanged.
            val algorithm = when (type) {
                "SHA1" -> "SHA-1"
                "SHA256" -> "SHA-256"
                else -> type
            }
            @Suppress("DEPRECATION")
            info.signatures?.forEach {
                // A fresh MessageDigest for each certificate, so no state carries over between
                // digests.
                list.add(byteArrayToHexStr(MessageDigest.getInstance(algorithm).digest(it.toByteArray())))
            }
        } catch (e: Exception) {
            // A missing package or an unknown algorithm leaves the list empty instead of throwing.
            e.printStackTrace()
        }
        return list
    }
}
