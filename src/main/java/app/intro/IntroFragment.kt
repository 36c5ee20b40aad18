/*
 * Shows a splash image, GIF or Lottie animation picked from stored intro info, then checks the
 * device before the app starts. If any check fails, or a frida mapping appears in process memory,
 * a blocking notice dialog is shown. The checks look for su files, the output of `which su`,
 * test-keys build tags and root paths. If all checks pass, the fragment either launches
 * `RefreshCoroutine` or first sends the user through `PermissionActivity`. `proceed` runs four
 * suspend steps in a fixed order: API key check, intro media update, theme update and first-launch
 * setup. They share the `_pref_app` preferences, `hasServiceNotice` and the drawable cache used by
 * `showLoadedMedia`.
 */
package app.intro

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import config.AppConfig
import app.marketing.MarketingPopupManager
import util.NoticeListener
import dialog.NoticeDialog
import app.storage.prefs.AppPreferences
import extension.AppSingleton
import kr.co.fenlera.base.R
import app.network.HttpRequester
import app.exception.SuspendFailure
import ui.ToastHolder
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.fenlera.base.core.PermissionActivity
import kr.co.fenlera.base.core.WMainActivity
import kr.co.fenlera.base.core.theme.CommonMkTheme
import kr.co.fenlera.base.core.theme.ThemeFactory
import kr.co.fenlera.common.http.ApiFormApp
import org.json.JSONObject
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

class IntroFragment : BaseActivityFragment() {
    /**
     * Set in onViewCreated before the first showLoadedMedia call. While it is null,
     * showLoadedMedia does nothing.
     */
    var splashContainer: ViewGroup? = null
    /**
     * Holds the first drawable that decoded from an intro file, so later calls to
     * loadIntroDrawable return the same instance and skip the random part choice. Black fallbacks
     * are never stored, so a failed load is retried on the next call.
     */
    var cachedDrawable: Drawable? = null
    var hasServiceNotice = false

    /**
     * hasServiceNotice is true only when appInfo has a non-empty accountId. It makes requests
     * non-quiet and decides how proceed reacts to errors.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appInfo = appInfo
        if (appInfo != null && appInfo.accountId.isNotEmpty()) {
            hasServiceNotice = true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates through the fragment context instead of the passed inflater. It does not attach
        // to the container, so the fragment manager can add the view itself.
        return LayoutInflater.from(requireContext()).inflate(R.layout.view_intro, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        splashContainer = view.findViewById(R.id.wisa_intro_splash)
        // Must run after splashContainer is assigned on the line above, or the media step would
        // return early.
        showLoadedMedia()
        // Returns only when no activity is attached. A non-null activity of another type makes
        // this cast throw.
        val activity = activity as WMainActivity? ?: return
        if (AppConfig.instance == null) {
            AppConfig.instance = AppConfig(4, false)
        }
        val appConfig = AppConfig.instance!!
        // The su file scan is skipped when the config value app.testBinary is "YES". The frida and
        // later root checks still run.
        if (appConfig.getConfigValue("app.testBinary") != "YES") {
            val suPaths = arrayOf(
                "/system/bin/su",
                "/system/xbin/su",
                "/system/app/SuperUser.apk",
                "/data/data/com.noshufou.android.su"
            )
            // Walks all four fixed paths. The first one that exists shows the dialog and returns,
            // so no later check, coroutine or permission screen runs.
            for (i in 0..3) {
                val businessFile = File(suPaths[i])
                if (businessFile.exists()) {
                    val noticeDialog = NoticeDialog(activity)
                    noticeDialog.title = "루트 권한 접근 알림"
                    val message = "이 앱은 루트 권한으로 접근 할 수 없습니다.\n앱을 종료합니다."
                    noticeDialog.message = message
                    noticeDialog.buttonText = "확인"
                    noticeDialog.listener = NoticeListener(0)
                    // A non-cancelable dialog cannot be dismissed with back, so only its listener
                    // decides what happens next.
                    noticeDialog.setCancelable(false)
                    noticeDialog.show()
                    return
                }
            }
        }
        val pid = android.os.Process.myPid()
        // an injected frida agent shows up in the process memory map
        val frida = try {
            // Reads the whole memory map of this process as one string. If reading fails, the
            // result counts as not found.
            val byteArray = Files.readAllBytes(Paths.get("/proc/$pid/maps"))
            val charset = Charset.defaultCharset()
            val content = String(byteArray, charset)
            content.contains("frida")
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
        if (!frida) {
            // Runs `which su` and treats any first output line as a su binary found. If exec or
            // reading throws, suFound stays false and the process is destroyed if it was started.
            var process = null as Process?
            var suFound = false
            try {
                val arrayOfString = arrayOf("/system/xbin/which", "su")
                process = Runtime.getRuntime().exec(arrayOfString)
                val inputStreamReader = InputStreamReader(process!!.inputStream)
                val line = BufferedReader(inputStreamReader).readLine()
                process!!.destroy()
                suFound = line != null
            } catch (e: Exception) {
                if (process != null) {
                    process!!.destroy()
                }
            }
            // Every condition must hold to continue: no which output, no test-keys in Build.TAGS,
            // and no busybox, su or magisk entry from existsInRootPaths. If any fails, or frida
            // was found, control falls through to the tamper dialog below.
            if (!suFound && (Build.TAGS == null || !Build.TAGS.contains("test-keys")) && !MarketingPopupManager.existsInRootPaths("busybox") && !MarketingPopupManager.existsInRootPaths("su") && !MarketingPopupManager.existsInRootPaths("magisk")) {
                val prefs = activity.getSharedPreferences("_pref_app", 0)
                // kConfirmPermission is written true only at the end of a successful
                // checkApiKeyAndSave. Once it is set, the permission screen is skipped on later
                // launches.
                val kConfirmPermission = prefs.getBoolean("kConfirmPermission", false)
                if (kConfirmPermission) {
                    val lifecycleScope = activity.lifecycleScope
                    // Launched in the activity's lifecycle scope, not the fragment's, so the
                    // coroutine is tied to the activity.
                    lifecycleScope.launch(block = RefreshCoroutine(this))
                    return
                }
                val intent = Intent(activity, PermissionActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                // On a first run, PermissionActivity opens without a transition animation, and its
                // result goes to CallbackTask.
                launchActivityResult(intent, CallbackTask(0, activity, this))
                return
            }
        }
        // Reached when frida was found or any root condition failed. It uses NoticeListener(1),
        // while the su file dialog uses NoticeListener(0).
        val noticeDialog = NoticeDialog(activity)
        noticeDialog.title = "앱 위변조 알림"
        val message = "현재 설치된 앱은 임의로 조작하여\n재배포한 앱으로 해당 앱을 삭제 후,\n공식 마켓을 통해 재설치하여 주시기 바랍니다."
        noticeDialog.message = message
        noticeDialog.buttonText = "확인"
        noticeDialog.listener = NoticeListener(1)
        noticeDialog.setCancelable(false)
        noticeDialog.show()
    }

    fun showLoadedMedia() {
        val container = splashContainer ?: return
        // The "loaded" tag is set only after a media view is made visible. A black fallback leaves
        // the tag unset, so a later call, such as the one after an intro update, can try again.
        if (container.tag != null) return
        // Assumes child 0 is the still image, child 1 the GIF and child 2 the Lottie view. A
        // missing child or one of another type gives null, and that view is skipped.
        val imageView = container.getChildAt(0) as? ImageView
        val gifView = container.getChildAt(1) as? GifImageView
        val lottieView = container.getChildAt(2) as? LottieAnimationView
        // All three views are hidden first, so at most one of them becomes visible below.
        if (imageView != null) {
            imageView.visibility = View.GONE
        }
        if (gifView != null) {
            gifView.visibility = View.GONE
        }
        if (lottieView != null) {
            lottieView.visibility = View.GONE
        }
        val drawable = loadIntroDrawable()
        // A ColorDrawable means no usable intro file. None of the branches runs, so all views stay
        // hidden and the tag stays unset.
        if (drawable is GifDrawable) {
            if (gifView != null) {
                // A GifDrawable result is cached, so this second call returns the same instance.
                gifView.setImageDrawable(loadIntroDrawable())
            }
            if (gifView != null) {
                gifView.visibility = View.VISIBLE
            }
            container.tag = "loaded"
        } else if (drawable !is ColorDrawable) {
            if (drawable is LottieDrawable) {
                // The configured background color is applied only to the Lottie and still-image
                // views, never to the GIF view.
                val backgroundColor = getBackgroundColor()
                if (backgroundColor != null && lottieView != null) {
                    lottieView.setBackgroundColor(backgroundColor)
                }
                if (lottieView != null) {
                    lottieView.setImageDrawable(loadIntroDrawable())
                }
                if (lottieView != null) {
                    lottieView.visibility = View.VISIBLE
                }
                if (lottieView != null) {
                    lottieView.addLottieOnCompositionLoadedListener(CompositionLoadedListener(lottieView))
                }
                container.tag = "loaded"
            } else {
                val backgroundColor = getBackgroundColor()
                if (backgroundColor != null && imageView != null) {
                    imageView.setBackgroundColor(backgroundColor)
                }
                if (imageView != null) {
                    imageView.setImageDrawable(loadIntroDrawable())
                }
                if (imageView != null) {
                    imageView.visibility = View.VISIBLE
                }
                container.tag = "loaded"
            }
        }
    }

    fun loadIntroDrawable(): Drawable {
        val drawable = cachedDrawable
        if (drawable != null) return drawable
        val appInfo = this.appInfo
        val introInfo = if (appInfo != null) appInfo.introInfo else null
        if (introInfo != null) {
            // Picks a random part when there are several. For example, 3 parts give index 0, 1 or
            // 2. An empty array gives index 0, optJSONObject returns null and the result is black.
            val parts = introInfo.optJSONArray("part") ?: return ColorDrawable(Color.BLACK)
            val partIndex = if (parts.length() > 1) {
                val random = Random()
                val length = parts.length()
                random.nextInt(length)
            } else 0
            val part = parts.optJSONObject(partIndex) ?: return ColorDrawable(Color.BLACK)
            val filePath = part.optString("file")
            // optString returns an empty string when "file" is absent, and that case goes to
            // black.
            val fileExists = filePath.isNotEmpty()
            if (!fileExists) return ColorDrawable(Color.BLACK)
            val file = File(filePath)
            val exists = file.exists()
            if (!exists) return ColorDrawable(Color.BLACK)
            // "gif" gives a GifDrawable and "json" a Lottie animation. Any other type is decoded
            // as an image file. A failed decode of any type ends in the black fallback.
            val fileType = part.optString("fileType")
            val isGif = fileType == "gif"
            if (isGif) {
                // A GIF that fails to open returns black without caching, so the next call
                // retries.
                val gifDrawable = try { GifDrawable(file.absolutePath) } catch (e: IOException) { return ColorDrawable(Color.BLACK) }
                cachedDrawable = gifDrawable
            } else {
                if (fileType == "json") {
                    val jsonInputSync = file.inputStream()
                    val absolutePath = file.absolutePath
                    // value is null when the JSON is not a valid Lottie composition, and that case
                    // goes to black.
                    val composition = LottieCompositionFactory.fromJsonInputStreamSync(jsonInputSync, absolutePath).value ?: return ColorDrawable(Color.BLACK)
                    val lottieDrawable = LottieDrawable()
                    lottieDrawable.setComposition(composition)
                    // Playback starts here, before the drawable is attached to any view.
                    lottieDrawable.playAnimation()
                    cachedDrawable = lottieDrawable
                } else {
                    cachedDrawable = Drawable.createFromPath(file.absolutePath)
                }
            }
            // createFromPath returns null for a file it cannot decode. In that case nothing is
            // cached and the result is black.
            return cachedDrawable ?: ColorDrawable(Color.BLACK)
        }
        return ColorDrawable(Color.BLACK)
    }

    fun getBackgroundColor(): Int? {
        val appInfo = this.appInfo
        val introInfo = if (appInfo != null) appInfo.introInfo else null
        if (introInfo != null) {
            val bgColorString = introInfo.optString("bg_color")
            // parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB". For example, "#FF0000"
            // gives 0xFFFF0000. A missing bg_color reads as an empty string and makes parseColor
            // throw, which gives null.
            return try {
                Color.parseColor(bgColorString)
            } catch (e: Exception) {
                null
            }
        }
        return null
    }

    suspend fun checkApiKeyAndSave() {
        val activity = activity as WMainActivity? ?: return
        val requester = HttpRequester(activity)
        requester.quiet = !hasServiceNotice
        val formApp = ApiFormApp(activity)
        formApp.setParams(mapOf("mode" to "check_apikey"))
        // Each field below is read with optString. A missing key is stored as an empty string. The
        // cookie URL is the only value not stored when it reads "null".
        val resp = requester.request(formApp) as JSONObject
        val kCookieUrl = resp.optString("cookie_url")
        if (kCookieUrl != "null") {
            activity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE).edit().putString("kCookieUrl", kCookieUrl).commit()
        }
        val kApiUrl = resp.optString("site_url")
        activity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE).edit().putString("kApiUrl", kApiUrl).commit()
        val kGcmId = resp.optString("gcm_id")
        activity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE).edit().putString("kGcmId", kGcmId).commit()
        val kSolutionType = resp.optString("solution_type")
        activity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE).edit().putString("kSolutionType", kSolutionType).commit()
        val kTrackId = resp.optString("tracker_id")
        activity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE).edit().putString("kTrackID", kTrackId).commit()
        val kAccountId = resp.optString("account_id")
        activity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE).edit().putString("kAccountID", kAccountId).commit()
        val kUrlParam = resp.optString("url_param")
        activity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE).edit().putString("kUrlParam", kUrlParam).commit()
        val kMarketingUrl = resp.optString("marketing_url")
        activity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE).edit().putString("kMarketingPopupUrl", kMarketingUrl).commit()
        // Written last, so it is set only when the request succeeded and every value above was
        // committed. onViewCreated checks this flag.
        activity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE).edit().putBoolean("kConfirmPermission", true).commit()
    }

    suspend fun fetchIntroInfo() {
        val activity = activity as WMainActivity? ?: return
        val requester = HttpRequester(activity)
        val quiet = !hasServiceNotice
        requester.quiet = quiet
        val keyValue = Pair("mode", "get_intro")
        val params = mapOf(keyValue)
        val formApp = ApiFormApp(activity)
        formApp.setParams(params)
        val resp = requester.request(formApp) as JSONObject
        val versionStr = resp.optString("version")
        // A missing or non-numeric version becomes 0. Then the check below never finds an update.
        val newVersion = versionStr.toIntOrNull() ?: 0
        var oldVersion = 0
        val appInfo = this.appInfo
        val introInfo = if (appInfo != null) appInfo.introInfo else null
        // oldVersion keeps the stored version only if every part's file still exists on disk. For
        // example, stored version 5 with the second of two files missing leaves 0, so server
        // version 5 triggers a download. With both files present, nothing is downloaded.
        if (introInfo != null) {
            val parts = introInfo.optJSONArray("part")
            if (parts != null) {
                if (parts.length() != 0) {
                    var i = 0
                    while (true) {
                        if (i >= parts.length()) {
                            oldVersion = introInfo.optInt("version")
                            break
                        }
                        val part = parts.optJSONObject(i)
                        // A null part becomes an empty path. That path does not exist, so the loop
                        // stops and oldVersion stays 0.
                        val filePath = if (part != null) part.optString("file") else null
                        val file = filePath ?: ""
                        val exists = File(file).exists()
                        if (!exists) break
                        else i = i + 1
                    }
                }
            }
        }
        val needUpdate = newVersion > oldVersion
        if (needUpdate) {
            try {
                val prefs = AppPreferences(activity)
                val loader = IntroImageLoader(resp, activity, this, newVersion)
                // IntroImageLoader runs on the IO dispatcher. Its JSON result is stored under
                // kIntroInfoV4.
                val result: JSONObject? = withContext(Dispatchers.IO, loader)
                val json = result.toString()
                val introKey = "kIntroInfoV4"
                prefs.editor.putString(introKey, json).commit()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // This changes the display only when no media view was shown yet. Once the tag is
            // "loaded", showLoadedMedia returns at once.
            showLoadedMedia()
        }
    }

    suspend fun fetchTheme() {
        val activity = activity as WMainActivity? ?: return
        val requester = HttpRequester(activity)
        val quiet = !hasServiceNotice
        requester.quiet = quiet
        val keyValue = Pair("mode", "get_theme")
        // Sends every theme name in CommonMkTheme.ABLE_THEME as one comma-joined value.
        val keyValue2 = Pair("able_theme", CommonMkTheme.ABLE_THEME.joinToString(","))
        val keyValues = arrayOf(keyValue, keyValue2)
        val params = mapOf(*keyValues)
        val formApp = ApiFormApp(activity)
        formApp.setParams(params)
        val resp = requester.request(formApp) as JSONObject
        val versionStr = resp.optString("version")
        val newVersion = versionStr.toIntOrNull() ?: 0
        val appInfo = this.appInfo!!
        val prefs = appInfo.prefs
        val prefsKey = "kThemeInfoV2"
        val defaultTheme = ""
        val storedStr = prefs.getString(prefsKey, defaultTheme)!!
        // An empty or malformed stored theme gives null, and its version counts as 0. Any positive
        // server version then replaces it.
        val storedJson = try {
            JSONObject(storedStr)
        } catch (e: Exception) {
            null
        }
        var storedVersion = 0
        if (storedJson != null) {
            val storedVersionStr = storedJson.optString("version")
            storedVersion = storedVersionStr.toIntOrNull() ?: 0
        }
        val needUpdate = newVersion > storedVersion
        if (needUpdate) {
            activity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE).edit().putString("kThemeInfoV2", resp.toString()).commit()
        }
        // The theme is rebuilt from preferences whether or not a new one was saved.
        activity.currentTheme = ThemeFactory.createTheme(activity)
    }

    suspend fun runFirstLaunchSetup() {
        val activity = activity as WMainActivity? ?: return
        val prefs = activity.getSharedPreferences("_pref_app", 0)
        // The flag defaults to true, so a fresh install takes the first-launch branch.
        val kFirstProcessV2 = prefs.getBoolean("kFirstProcessV2", true)
        if (!kFirstProcessV2) {
            registerPushKey()
            activity.checkForAppUpdate()
        } else {
            val sdkVersion = Build.VERSION.SDK_INT
            val needNotifPermission = sdkVersion >= Build.VERSION_CODES.TIRAMISU
            val permission = "android.permission.POST_NOTIFICATIONS"
            // Below Android 13, or with notification permission already granted, the marketing
            // popup is fetched. Otherwise push registration runs, the first-launch flag is
            // cleared, the update check runs and push consent is recorded as "N".
            if (!needNotifPermission || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                val popupCallback = PopupCallback(0, activity, this)
                MarketingPopupManager.fetchMarketingPopup(activity, true, popupCallback)
            } else {
                registerPushKey()
                val prefsEdit = activity.getSharedPreferences("_pref_app", 0).edit()
                prefsEdit.putBoolean("kFirstProcessV2", false).commit()
                activity.checkForAppUpdate()
                MarketingPopupManager.setPushAgree(activity, "N")
            }
        }
        // Creates the singleton under a class lock, so concurrent callers get a single instance.
        synchronized(AppSingleton::class.java) {
            if (AppSingleton.instance == null) {
                AppSingleton.instance = AppSingleton()
            }
        }
        val singleton = AppSingleton.instance!!
        val iterator = singleton.listeners.iterator()
        if (iterator.hasNext()) {
            // registered modules have no first-launch step
            iterator.next()!!
        }
    }

    suspend fun registerPushKey() {
        val activity = activity as WMainActivity? ?: return
        val prefs = activity.getSharedPreferences("_pref_app", 0)
        val gcmKey = prefs.getString("kGCM_KEY", "")!!
        val gcmKeyValid = gcmKey.isNotEmpty()
        // Without a stored push key, no request is sent and kPushKeyOK2 is left unchanged.
        if (!gcmKeyValid) return
        try {
            val requester = HttpRequester(activity)
            // This request is never quiet, unlike the other requests here, which follow
            // hasServiceNotice.
            val quiet = false
            requester.quiet = quiet
            val formApp = ApiFormApp(activity)
            val keyValue1 = Pair("mode", "add_token")
            val tokenPrefs = activity.getSharedPreferences("_pref_app", 0)
            val token = tokenPrefs.getString("kGCM_KEY", "")!!
            val keyValue2 = Pair("token", token)
            val keyValues = arrayOf(keyValue1, keyValue2)
            val params = mapOf(*keyValues)
            formApp.setParams(params)
            requester.request(formApp)
        } catch (e: SuspendFailure) {
            return
        }
        val editPrefs = activity.getSharedPreferences("_pref_app", 0).edit()
        val putPushKey = editPrefs.putBoolean("kPushKeyOK2", true)
        putPushKey.commit()
    }

    suspend fun proceed() {
        // The steps run in sequence. A SuspendFailure from any step skips all the steps after it.
        // Other exception types are not caught here.
        try {
            checkApiKeyAndSave()
            fetchIntroInfo()
            fetchTheme()
            runFirstLaunchSetup()
        } catch (e: SuspendFailure) {
            val hasNotice = hasServiceNotice
            if (hasNotice) {
                // With a service notice, code 9993 shows the error message in a long toast,
                // replacing any earlier toast, then closes the activity. Any other code only
                // starts the update check.
                val isTarget = e.code == 9993
                if (isTarget) {
                    val activity = activity ?: return
                    val lastToast = ToastHolder.toast
                    if (lastToast != null) {
                        lastToast.cancel()
                    }
                    val message = e.message
                    val duration = Toast.LENGTH_LONG
                    val toast = Toast.makeText(activity, message, duration)
                    toast.show()
                    ToastHolder.toast = toast
                    activity.finish()
                } else {
                    val activity = activity
                    if (activity is WMainActivity) {
                        activity.checkForAppUpdate()
                    }
                }
            } else {
                // Without a service notice, any SuspendFailure closes the activity without a
                // message.
                val activity = activity ?: return
                activity.finish()
            }
        }
    }
}
