/*
 * Hosts the app's main screen: onCreate starts with an intro fragment and registers a push
 * broadcast receiver, a permission launcher and a back handler. Later intents are routed into the
 * web root fragment's web view. Deep links with the app's own scheme become addresses under the
 * stored API base. Intent extras of type load_page and notification links are loaded only when
 * isShopPage accepts them, while notice and alarm notifications are passed on to WNofiActivity.
 * The receiver registered in onCreate is unregistered in onDestroy.
 */
package kr.co.fenlera.base.core

import android.app.ComponentCaller
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentFactory
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import extension.AppSingleton
import app.intro.IntroFragment
import app.storage.prefs.AppPreferences
import app.intro.TransportBackendAdapter
import app.ui.UpdateCheckFunction
import kotlinx.coroutines.launch
import kr.co.fenlera.base.core.fragments.WebRootFragment
import kr.co.fenlera.base.core.theme.CommonMkTheme
import kr.co.fenlera.base.core.theme.ThemeFactory
import kr.co.fenlera.base.R
import app.ui.BaseActivity
import app.ui.NotificationCoroutine
import app.ui.PushReceiver
import app.ui.InstallStateListener

class WMainActivity : BaseActivity()
{
    /**
     * Time in milliseconds of the last back press that showed the exit hint; because it starts at
     * 0, the first press always shows the hint rather than finishing.
     */
    private var lastBackPressTime: Long = 0

    var currentTheme: CommonMkTheme? = null
    var onPermissionsAnswered: Runnable? = null
    lateinit var permissionLaucher: ActivityResultLauncher<Array<String>>
    val requiredPermissions = arrayOf<String>()

    private val debugAction = "kr.co.fenlera.ACTION.DEBUGGING"

    /**
     * Created on first access rather than when the activity is constructed.
     */
    val appUpdateManager: AppUpdateManager by lazy {
        AppUpdateManagerFactory.create(this)
    }
    
    @JvmField val intentSenderLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { }


    private val pushReceiver = PushReceiver(this)

    /**
     * 외부 딥링크/인텐트로 인해 이미 실행 중인 액티비티가 호출될 경우 처리
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Three steps run in order: a deep link is loaded first, then an explicit load_page extra,
        // then any notification bundle, so when several apply the last loadPage call made wins.
        intent?.let { newIntent ->
            val uri = handleDeepLink(newIntent)
            uri?.let {
                findWebRootFragment()?.webView?.loadPage(it)
            }

            val type = newIntent.getStringExtra("type")
            val page = newIntent.getStringExtra("page")

            if(page != null && "load_page" == type && isShopPage(page)) {
                findWebRootFragment()?.webView?.loadPage(page)
            }

            handleNotificationIntent(newIntent)
        }
    }

    override fun onNewIntent(intent: Intent, caller: ComponentCaller) {
        super.onNewIntent(intent, caller)
        
        AppSingleton.getInstance().onIntent(this, intent)
    }

    fun findIntroFragment(): IntroFragment? {

        return supportFragmentManager.fragments.find { it is IntroFragment } as? IntroFragment
    }

    /**
     * supportFragmentManager의 fragments 중에 WebRootFragment 를 찾아서, 찾은
     * WebRootFragment 를 리턴합니다.
     */
    fun findWebRootFragment(): WebRootFragment? {

        return supportFragmentManager.fragments.find { it is WebRootFragment } as? WebRootFragment
    }

    /**
     * 구글 플레이 업데잇을 체크하고, 업데잇이 가능한 경우에는 업데잇을 콜합니다.
     */
    fun checkForAppUpdate() {
        // The web root fragment's go() runs before the update check and is skipped when no such
        // fragment is attached.
        findWebRootFragment()?.go()

        val appUpdateManager = appUpdateManager
        val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdateManager.appUpdateInfo

        // The lookup is asynchronous; only its success path gets a listener here, built through
        // TransportBackendAdapter.
        appUpdateInfoTask.addOnSuccessListener(TransportBackendAdapter(UpdateCheckFunction(this, 1), 2))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 테마 생성 (상태바/네비바 디자인 담당)
        currentTheme = ThemeFactory.createTheme(this)

        // Receiver 등록: 브로드캐스트 수신을 위한 인텐트 필터 설정
        val filter = IntentFilter("kr.co.fenlera.magic.PUSH").apply {
            addAction(debugAction)
        }

        // From Android 13 a runtime-registered receiver must declare whether it is exported; it is
        // exported here so push or debug broadcasts from outside the app reach it, and older
        // versions take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(pushReceiver, filter, RECEIVER_EXPORTED)
        } else {
            registerReceiver(pushReceiver, filter)
        }

        // Fragment 인스턴스 생성 및 초기 프래그먼트 로드 (조건 없이 실행)
        val fragment = FragmentFactory().instantiate(
            classLoader,
            IntroFragment::class.java.name
        )

        // 인트로 프래그먼트로 캐스팅
        val initialFragment = fragment as IntroFragment

        // The intro fragment is added without being put on the back stack, so with no other
        // entries a back press goes to the double-press exit logic instead of removing it.
        supportFragmentManager.beginTransaction().apply {
            add(R.id.main_fragment, initialFragment)
        }.commit()

        // 권한 요청 런처 등록
        permissionLaucher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { TransportBackendAdapter(this, 13).onActivityResult(it) }

        // 뒤로가기 핸들러 등록
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPress(this@WMainActivity)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterReceiver throws when the receiver is not registered; the catch keeps onDestroy
        // from failing in that case.
        try {
            unregisterReceiver(pushReceiver)
        } catch (e: Exception) {

        }
        try {
            appUpdateManager.unregisterListener(InstallStateListener(this))
        } catch (e: Exception) {

        }
    }

    override fun onResume() {
        super.onResume()
        // Forwards the activity's current intent to AppSingleton on every resume, not only when a
        // new intent arrives.
        AppSingleton.getInstance().onIntent(this, intent)
        // 테마 재적용
        currentTheme?.applyBarStyle()
    }

    /**
     * Returns an address only for a URI whose scheme equals the app_schema string, otherwise null.
     * For host page the whole query string is appended to the kApiUrl preference, so query a=1&b=2
     * gives kApiUrl/a=1&b=2. For host wisaapp only the page query parameter is appended, so
     * page=item gives kApiUrl/item, and a missing parameter leaves kApiUrl/. Any other host
     * returns null.
     */
    fun handleDeepLink(intent: Intent): String? {
        val data = intent.data
        val host = data?.host

        data?.let {
            val scheme = this@WMainActivity.getResources().getString(R.string.app_schema)

            if (scheme.equals(it.scheme)) {

                if (host == "page") {
                    val pref = this.getSharedPreferences("_pref_app", MODE_PRIVATE);
                    val server = pref.getString("kApiUrl", "")!!
                    return "$server/${it.query}"
                } else if (host == "wisaapp") {
                    val server = it.getQueryParameter("page")
                    val pref = this.getSharedPreferences("_pref_app", MODE_PRIVATE);
                    val page = pref.getString("kApiUrl", "")!!
                    return "$page/${server ?: ""}"
                }
            }
        }

        return null
    }


    /**
     * An intent's page is loaded only on the shop's site, as loadPage would load it: a path on it, or an
     * http(s) address of the same host. Another app can send such an intent to this activity.
     */
    private fun isShopPage(page: String): Boolean {
        if (page.startsWith("http://") || page.startsWith("https://")) {
            return Uri.parse(page).host == Uri.parse(AppPreferences(this).apiUrl).host
        }
        return !page.startsWith("javascript")
    }

    /**
     * Returns early when the intent carries no notification bundle. The type extra picks the
     * action and unknown types are ignored. The direct type both loads the link and then loads
     * whatever address NotificationCoroutine produces.
     */
    fun handleNotificationIntent(intent: Intent) {
        val type = intent.getStringExtra("type")
        val bundle = intent.getBundleExtra("notification");
        if (null == bundle) { return }

        type?.let {
            when (it) {
                "individual" -> {
                    val link = bundle?.getString("link");
                    if (!link.isNullOrEmpty() && isShopPage(link)) {
                        findWebRootFragment()?.webView?.loadPage(link)
                    }
                }

                "direct" -> {
                    val link = bundle?.getString("link");
                    val extra = bundle
                    if (!link.isNullOrEmpty() && isShopPage(link)) {
                        findWebRootFragment()?.webView?.loadPage(link)
                    }

                    // Runs in lifecycleScope, so the wait is cancelled if the activity is
                    // destroyed; a null result leaves the page loaded above in place.
                    lifecycleScope.launch {
                        val post = NotificationCoroutine(this@WMainActivity, extra).invoke().await()
                        if (null != post) {
                            findWebRootFragment()?.webView?.loadPage(post)
                        }
                    }
                }

                "notice", "alarm" -> {
                    // 일반 공지/확인 알림 처리
                    val intent: Intent = Intent(this@WMainActivity, WNofiActivity::class.java)
                    intent.putExtra("link", bundle?.getString("link"))
                    intent.putExtra("type", type)
                    // push_seq is forwarded and ends up in the extras WNofiActivity hands to its
                    // page load.
                    intent.putExtra("push_seq", bundle?.getString("push_seq"))
                    this@WMainActivity.startActivity(intent)
                }
            }
        }
    }


    companion object {
        /**
         * Pops the fragment back stack when it has entries. Otherwise a press more than 5000 ms
         * after the last hint shows the hint again, and a press within that window finishes. E.g.
         * hint at 0 ms, then a press at 3000 ms finishes; a press at 6000 ms instead shows a new
         * hint and restarts the window.
         */
        fun handleBackPress(activity: WMainActivity) {
            // Fragment Controller 접근
            val backStackEntryCount = activity.supportFragmentManager.backStackEntryCount

            if (backStackEntryCount== 0) {
                // 두 번 눌러 종료
                val currentTime = System.currentTimeMillis()
                if (currentTime - activity.lastBackPressTime > 5000) {
                    activity.currentTheme?.menuSnackbar(activity, "뒤로 버튼을 한번더 누르시면 종료됩니다.")
                    activity.lastBackPressTime = currentTime
                } else {
                    activity.finish()
                }
            } else {
                activity.supportFragmentManager.popBackStack()
            }

        }
    }
}
