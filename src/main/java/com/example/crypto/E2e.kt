package com.example.crypto

import android.util.Base64
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Client-side end-to-end encryption: AES-256-GCM with caller-supplied AAD, so a blob only opens
 * with the same key and the same AAD.
 *
 * New uploads use the versioned envelope `v2.` (adds a length prefix + padding to at least 512 bytes
 * that hides plaintext size); legacy `v1.` blobs are still decrypted.
 */
object E2e {

    /**
     * A 32-byte key encodes to 43 characters and a 16-byte token to 22, which match the link
     * patterns.
     */
    private const val B64_FLAGS = Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE

    private val rng = SecureRandom()

    // In the web links the token and key sit in the URL fragment.
    private val APP_LINK = Regex("^medconfirm://pair\\?(?:.*&)?c=([A-Za-z0-9_-]{16,64})\\.([A-Za-z0-9_-]{43})(?:&.*)?$")
    private val WEB_LINK = Regex("^https?://[^#\\s]+/p#([A-Za-z0-9_-]{16,64})\\.([A-Za-z0-9_-]{43})$")
    // Setup links: parallel to APP_LINK/WEB_LINK but on the `setup` path and the `s` fragment marker,
    // so a setup link is rejected by the single-pair parser, and vice versa.
    private val SETUP_APP_LINK = Regex("^medconfirm://setup\\?(?:.*&)?c=([A-Za-z0-9_-]{16,64})\\.([A-Za-z0-9_-]{43})(?:&.*)?$")
    private val SETUP_WEB_LINK = Regex("^https?://[^#\\s]+/s#([A-Za-z0-9_-]{16,64})\\.([A-Za-z0-9_-]{43})$")

    /** The output of a parsed pairing link/QR: a capability token and the pairing key. */
    class Pairing(val token: String, val key: ByteArray)

    fun randomKey(): ByteArray = ByteArray(32).also { rng.nextBytes(it) }

    fun randomToken(): String = b64(ByteArray(16).also { rng.nextBytes(it) })

    fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, B64_FLAGS)

    /**
     * Malformed input returns null instead of throwing.
     */
    fun unb64(text: String): ByteArray? = try {
        Base64.decode(text, B64_FLAGS)
    } catch (e: IllegalArgumentException) {
        null
    }

    fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** Length-prefix + pad to the smallest 512 * 2^k that holds (len + 4). Hides true size. */
    private fun pad(plain: ByteArray): ByteArray {
        var size = 512
        // The smallest bucket is 512 bytes and doubles until it fits. A 508-byte plaintext fills
        // 512 exactly, while 600 bytes (604 with the prefix) goes to 1024.
        while (size < plain.size + 4) size *= 2
        val out = ByteArray(size)
        out[0] = (plain.size ushr 24).toByte()
        out[1] = (plain.size ushr 16).toByte()
        out[2] = (plain.size ushr 8).toByte()
        out[3] = plain.size.toByte()
        plain.copyInto(out, 4)
        return out
    }

    private fun unpad(padded: ByteArray): ByteArray? {
        if (padded.size < 4) return null
        val n = ((padded[0].toInt() and 0xff) shl 24) or
            ((padded[1].toInt() and 0xff) shl 16) or
            ((padded[2].toInt() and 0xff) shl 8) or
            (padded[3].toInt() and 0xff)
        // This also rejects a negative length, which happens when the top bit of the prefix is
        // set.
        if (n !in 0..(padded.size - 4)) return null
        return padded.copyOfRange(4, 4 + n)
    }

    fun encrypt(key: ByteArray, plain: String, aad: String): String {
        // Each call draws a fresh 12-byte nonce, because GCM must never reuse a nonce under the
        // same key.
        val nonce = ByteArray(12).also { rng.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        // Padding happens before encryption, so the ciphertext length reveals only the size
        // bucket.
        val ct = cipher.doFinal(pad(plain.toByteArray(Charsets.UTF_8)))
        return "v2." + b64(nonce + ct)
    }

    /** Decrypts a v2 blob (current), a legacy v1 blob (read-only back-compat), or returns null. */
    fun decrypt(key: ByteArray, blob: String, aad: String): String? {
        val padded: Boolean
        val payload: ByteArray
        when {
            blob.startsWith("v2.") -> { padded = true; payload = unb64(blob.substring(3)) ?: return null }
            blob.startsWith("v1.") -> { padded = false; payload = unb64(blob.substring(3)) ?: return null }
            else -> return null
        }
        // Anything shorter than a nonce plus a tag cannot authenticate, so it is rejected before
        // touching the cipher.
        if (payload.size < 28) return null // 12 nonce + 16 tag minimum
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, payload.copyOfRange(0, 12)),
            )
            cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
            // The bytes after the nonce are the ciphertext followed by the 16-byte tag.
            val plain = cipher.doFinal(payload, 12, payload.size - 12)
            // If unpad fails, decrypt returns null rather than garbled text.
            String((if (padded) unpad(plain) ?: return null else plain), Charsets.UTF_8)
        } catch (e: GeneralSecurityException) {
            null // wrong key, tampered, or AAD mismatch
        }
    }

    /** Event id: "d-" + 16 hex chars of sha256(medicationId|day|time). */
    fun eventId(medicationId: String, day: String, time: String): String =
        "d-" + sha256Hex("$medicationId|$day|$time").take(16)

    private const val B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    /** 32-byte key -> 52 base32 chars grouped in fours. */
    fun recoveryText(key: ByteArray): String {
        val sb = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in key) {
            buffer = (buffer shl 8) or (b.toInt() and 0xff)
            bits += 8
            while (bits >= 5) {
                // 256 bits give 51 full 5-bit groups plus 1 leftover bit.
                sb.append(B32[(buffer shr (bits - 5)) and 31])
                bits -= 5
            }
            // Only the unconsumed bits are kept, so the Int buffer never overflows.
            buffer = buffer and ((1 shl bits) - 1)
        }
        // The last bit is padded with four zero bits, making 52 characters.
        if (bits > 0) sb.append(B32[(buffer shl (5 - bits)) and 31])
        return sb.toString().chunked(4).joinToString("-")
    }

    /** Recovery text -> 32-byte key, or null if it does not decode to exactly 32 bytes. */
    fun parseRecovery(text: String): ByteArray? {
        // Lowercase input is accepted, and hyphens, spaces and any other character are ignored.
        val clean = text.uppercase().filter { it in B32 }
        if (clean.length != 52) return null
        val out = ByteArray(32)
        var buffer = 0
        var bits = 0
        var idx = 0
        for (c in clean) {
            buffer = (buffer shl 5) or B32.indexOf(c)
            bits += 5
            if (bits >= 8) {
                // 52 characters give 260 bits, so exactly 32 bytes come out and the trailing 4
                // bits are dropped.
                if (idx < 32) out[idx++] = ((buffer shr (bits - 8)) and 0xff).toByte()
                bits -= 8
                buffer = buffer and ((1 shl bits) - 1)
            }
        }
        return if (idx == 32) out else null
    }

    /** Canonical form: mc1|<token>|<key-b64>. */
    fun pairingPayload(token: String, key: ByteArray): String = "mc1|$token|${b64(key)}"

    /** Link form: <origin>/p#<token>.<key-b64>. */
    fun pairingLink(origin: String, token: String, key: ByteArray): String =
        "${origin.trimEnd('/')}/p#$token.${b64(key)}"

    /** Accepts the setup app-link or web-link form. Returns null if not a valid setup link. */
    fun parseSetup(text: String): Pairing? {
        val m = SETUP_APP_LINK.matchEntire(text.trim()) ?: SETUP_WEB_LINK.matchEntire(text.trim())
            ?: return null
        val key = unb64(m.groupValues[2]) ?: return null
        if (key.size != 32) return null
        return Pairing(m.groupValues[1], key)
    }

    /** Accepts canonical, app-link, or web-link form. Returns null if not a valid pairing. */
    fun parsePairing(text: String): Pairing? {
        val t = text.trim()
        val parts = when {
            // Splitting drops the "mc1" tag, so any extra "|" makes the count wrong and the input
            // is rejected.
            t.startsWith("mc1|") -> t.split("|").drop(1)
            else -> {
                val m = APP_LINK.matchEntire(t) ?: WEB_LINK.matchEntire(t) ?: return null
                listOf(m.groupValues[1], m.groupValues[2])
            }
        }
        if (parts.size != 2) return null
        val key = unb64(parts[1]) ?: return null
        if (key.size != 32) return null
        // The link patterns already limit token length, but the canonical form needs this check.
        if (parts[0].length !in 16..64) return null
        return Pairing(parts[0], key)
    }
}
