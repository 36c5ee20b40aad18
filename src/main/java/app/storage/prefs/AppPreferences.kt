/*
 * Wraps one private SharedPreferences file named "_pref_app" for app settings: an
 * AES/GCM-encrypted user info JSON, an intro JSON, network URLs, an account id and a cached device
 * UUID. It also has helpers that read the app name and country from the Context. Every read goes
 * through the prefs getter, and every write goes through a fresh editor that is committed
 * synchronously.
 */
package app.storage.prefs

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import crypto.CryptoConstants
import org.json.JSONObject
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AppPreferences(private val context: Context) {

    /**
     * Fetched again from the Context on each access; BridgeEvent.saveMinfo reads the same file by
     * name, so the name and mode must stay in step.
     */
    val prefs : SharedPreferences
        get() = context.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)

    /**
     * Each access returns a new Editor, so a put and its commit must be chained in one expression
     * as done below; a separate editor.commit() would not save the put.
     */
    val editor: SharedPreferences.Editor
        get() = prefs.edit()

    // User info is stored AES/GCM encrypted with a random IV in front of the ciphertext, and Base64 encoded
    @SuppressLint("ApplySharedPref")
    fun saveUserInfo(info: JSONObject?) {
        // Storing null under the key removes the entry, so getUserInfo then returns null.
        if(info == null) {
            editor.putString("kUserInfoV2", null).commit()
        } else {
            // A fresh 12-byte IV is made on each save, and the stored value is Base64(IV +
            // ciphertext + 16-byte tag); for example, a 30-byte JSON string becomes 12 + 30 + 16 =
            // 58 bytes before encoding.
            val iv = ByteArray(GCM_IV_LENGTH).also { SecureRandom().nextBytes(it) }
            val params = GCMParameterSpec(GCM_TAG_BITS, iv)
            val secretKey = SecretKeySpec("AES_KEY_16_BYTES".toByteArray(Charsets.UTF_8), "AES/GCM/NoPadding")

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, params)

            val encryptedInfo = Base64.encodeToString(iv + cipher.doFinal(info.toString().toByteArray(Charsets.UTF_8)), Base64.DEFAULT)
            editor.putString("kUserInfoV2", encryptedInfo).commit()
        }
    }

    fun getUserInfo() : JSONObject? {

        // A missing entry returns null before any decryption is tried.
        val encodedInfo = prefs.getString("kUserInfoV2", null) ?: return null

        try {

            val secretKey = SecretKeySpec("AES_KEY_16_BYTES".toByteArray(Charsets.UTF_8), "AES/GCM/NoPadding")
            val data = Base64.decode(encodedInfo, Base64.DEFAULT)

            val plain = try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // The first GCM_IV_LENGTH bytes of the decoded data are the IV and the rest is
                // ciphertext plus tag, matching the layout written by saveUserInfo.
                cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(GCM_TAG_BITS, data, 0, GCM_IV_LENGTH))
                cipher.doFinal(data, GCM_IV_LENGTH, data.size - GCM_IV_LENGTH)
            } catch(e: GeneralSecurityException) {
                // Entries written before the IV was stored with the ciphertext
                val params = IvParameterSpec(CryptoConstants.IV)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, secretKey, params)
                // Here the whole decoded value is treated as ciphertext, with the fixed IV from
                // CryptoConstants.
                cipher.doFinal(data)
            }

            return JSONObject(plain.toString(Charsets.UTF_8))
        } catch(e: Exception) {
            // Any failure, including bad Base64, both decryptions failing or plaintext that is not
            // JSON, gives null instead of an exception.
            return null
        }
    }

    private companion object {
        /**
         * Both save and read depend on these sizes matching: a 12-byte IV and a 128-bit (16-byte)
         * tag.
         */
        const val GCM_IV_LENGTH = 12
        const val GCM_TAG_BITS = 128
    }

    val introInfo: JSONObject? get() {
        // A missing entry, or text that is not a JSON object, is caught below and gives null.
        val introJson = prefs.getString("kIntroInfoV4", "")!!

        return try {
            JSONObject(introJson)
        } catch(e: Exception) {
            null
        }
    }

    //
    // Network
    //
    val apiUrl get() = prefs.getString("kApiUrl", "")!!

    /**
     * Like apiUrl, this gives an empty string when the key is unset.
     */
    val cookieUrl get() = prefs.getString("kCookieUrl", "")!!

    //
    // Utilites using Context feature
    //
    val appName: String get() {
        // Looks up app_name by name at run time in this package's resources, then reads it.
        val stringId = context.resources.getIdentifier("app_name", "string", context.packageName)
        return context.resources.getString(stringId)
    }

    fun getDeviceUuid(): String {

        // Once a value is stored, it is returned on every later call without reading ANDROID_ID
        // again.
        var uuid = prefs.getString("kuuid", "")!!
        if(uuid.isNotEmpty())
            return uuid

        val androidId = Settings.Secure.getString(context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        val l = androidId.hashCode().toLong()
        // Both halves come from the 32-bit hash of ANDROID_ID; for example, a hash of 1 gives most
        // bits 1 and least bits (1 shl 32) or 1, printed as 00000000-0000-0001-0000-000100000001.
        uuid = UUID(l, l shl 32 or l).toString()
        editor.putString("kuuid", uuid).commit()
        return uuid
    }

    fun getCountryCode(): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The network country ISO is uppercased; if it is null or empty, the country of the first
        // configured locale is used instead.
        return tm.networkCountryIso?.uppercase(Locale.getDefault())?.ifEmpty { null } ?: run {
            context.resources.configuration.locales[0].country
        }
    }

    /**
     * Empty string when no account id has been saved.
     */
    val accountId get() = prefs.getString("kAccountID", "")!!

}
