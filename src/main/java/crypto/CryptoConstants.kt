package crypto

import android.util.Base64

object CryptoConstants {
    /** The fixed IV of user info entries written before the IV was stored with the ciphertext. */
    val IV = "wisa-magic-app-1".toByteArray(Charsets.UTF_8)

    /** The form ids take in request headers: URL-safe Base64 of the UTF-8 text. */
    fun encode(text: String): String =
        Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP)
}
