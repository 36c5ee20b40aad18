/*
 * Connects a WebFragment's WebView to Android UI, permissions and activity results. Popup windows
 * open in a new WWebView hosted by a SubNaviWebFragment, and the shared fragment.isOpenNewWindow
 * flag allows only one popup at a time; onCreateWindow sets it and onCloseWindow clears it.
 * JavaScript alert and confirm calls are shown as AlertDialogs. Geolocation, camera and microphone
 * requests are checked against Android runtime permissions and go through
 * fragment.launchPermission when they are missing. File chooser requests go either to a
 * camera-plus-gallery chooser or to the WebView's default intent, with results delivered through
 * fragment.launchActivityResult.
 */
package app.bridge

import android.Manifest
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Message
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.intro.CallbackTask
import app.intro.SubNaviWebFragment
import app.intro.TransportBackendAdapter
import config.AppConfig
import kr.co.fenlera.base.R
import kr.co.fenlera.base.core.WWebView
import kr.co.fenlera.base.core.fragments.WebFragment
import util.MimeUtils
import java.text.SimpleDateFormat
import java.util.Date

class WebChromeHandler(val fragment: WebFragment) : WebChromeClient() {

    //Properties
    var progressBar: ProgressBar? = null
    /**
     * Content URI of the file the camera should write to. Each launchCamera call overwrites it, so
     * it only ever refers to the most recent capture target.
     */
    var cameraUri: Uri? = null

    fun launchCamera(callback: CallbackTask) {
        val captureIntent = android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
        val dir = java.io.File(fragment.requireContext().cacheDir, "camera")
        if (!dir.exists()) { dir.mkdir() }
        // The name has one-second resolution, so two launches within the same second reuse the
        // same file name.
        val file = java.io.File(dir, "camera_" + SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + ".jpg")

        // 임시파일 생성
        val authority = "${AppConfig.instance.getConfigValue("app.id")}.provider"
        // The authority is the configured app.id plus ".provider". It must match a declared
        // FileProvider, otherwise getUriForFile throws IllegalArgumentException.
        cameraUri = FileProvider.getUriForFile(fragment.requireActivity(), authority, file)
        captureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, cameraUri)

        // 갤러리 intent 생성
        val galleryIntent = Intent(Intent.ACTION_PICK)
        galleryIntent.type = "vnd.android.cursor.dir/image"
        galleryIntent.data = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        // 갤러리 & 카메라 intent 결합
        val chooserIntent = Intent.createChooser(galleryIntent, "사진을 가져올 방법을 선택하세요.")
        // The gallery pick is the chooser's main intent, and the camera capture is added as an
        // extra initial choice, so both appear in one list.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(captureIntent))

        // 띄우기
        fragment.launchActivityResult(chooserIntent, callback)
    }

    override fun onCloseWindow(window: WebView) {
        Log.d("TAG", "onCloseWindow: ")
        super.onCloseWindow(window)
        // This removes the popup fragment. Any exception is swallowed, for example a back-stack
        // change after state has been saved.
        try {
            fragment.parentFragmentManager.popBackStack()
        } catch (err: Exception) { }
        // The popup keeps a link to the fragment that opened it. Clearing that fragment's flag
        // lets it open a new popup again, and nulling the link lets it be released.
        if (fragment is SubNaviWebFragment && fragment.fragment != null) {
            fragment.fragment?.isOpenNewWindow = false
            fragment.fragment = null
        }
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        Log.d("TAG", "onCreateWindow: ")
        // While a popup is open, returning false tells the WebView that no new window was created.
        if(fragment.isOpenNewWindow) return false
        fragment.isOpenNewWindow = true

        val context = fragment.requireContext()
        val newWebView = WWebView(context)
        //새 창을 나타내는 하나의 나비게이션 윈도우 생성
        val tag = SubNaviWebFragment::class.java.simpleName
        val subNaviFragment = SubNaviWebFragment().also {
            it.fragment = fragment
            it.webView = newWebView
        }
        // commitAllowingStateLoss lets the popup be added even after the activity has saved its
        // state. In that case the transaction is not restored after recreation.
        fragment.parentFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.window_enter, 0, 0, R.anim.window_exit)
            .add(R.id.main_fragment, subNaviFragment, tag)
            .addToBackStack(tag)
            .commitAllowingStateLoss()
        (resultMsg.obj as WebView.WebViewTransport?)?.let {
            // Handing the new WebView back through the transport and sending the message makes
            // WebView load the popup's content into it.
            it.webView = newWebView
            resultMsg.sendToTarget()
            return true
        } ?: return false
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        callback: GeolocationPermissions.Callback
    ) {
        super.onGeolocationPermissionsShowPrompt(origin, callback)
        val context = fragment.context
        // If the fragment is detached, the callback is never invoked and the page gets no answer.
        if (context != null) {
            val ok1 = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            val ok2 = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            if (ok1 == PackageManager.PERMISSION_GRANTED && ok2 == PackageManager.PERMISSION_GRANTED) {   //Grant Permission
                // Allows this origin without retaining the decision, so the page asks again on its
                // next request.
                callback.invoke(origin, true, false)
            } else {    //Request Permission from Android
                fragment.launchPermission(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ), CallbackTask(4, callback, origin)
                )
            }
        }
    }

    /**
     * Returning true tells WebView that the app handles the alert. The title is looked up by the
     * resource name "app_name" at runtime. Because the dialog cannot be cancelled, it only closes
     * through OK.
     */
    override fun onJsAlert(
        view: WebView,
        url: String,
        message: String,
        result: JsResult
    ): Boolean {
        AlertDialog.Builder(fragment.requireContext())
            .setTitle(view.context.resources.getString(view.context.resources.getIdentifier("app_name","string", view.context.packageName)))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, DialogClickListener(result, 2))
            .setCancelable(false)
            .create()
            .show()
        return true
    }

    override fun onJsConfirm(
        view: WebView,
        url: String,
        message: String,
        result: JsResult
    ): Boolean {
        // Both buttons wrap the same JsResult, each with its own code. Cancelling by back press is
        // disabled, so the dialog closes only through one of these two buttons.
        AlertDialog.Builder(fragment.context)
            .setTitle(view.context.resources.getString(view.context.resources.getIdentifier("app_name","string", view.context.packageName)))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, DialogClickListener(result, 0))
            .setNegativeButton(android.R.string.cancel, DialogClickListener(result, 1))
            .setCancelable(false)
            .create()
            .show()
        return true
    }

    /**
     * Maps WebRTC video and audio resources to CAMERA and RECORD_AUDIO. If everything is already
     * granted, or neither resource was requested, all requested resources are granted immediately,
     * including any other kinds.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        val hasVideo = request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        val hasAudio = request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)

        if (hasVideo || hasAudio) {
            val neededPermissions: MutableList<String> = java.util.ArrayList()
            if (hasVideo) {
                neededPermissions.add(Manifest.permission.CAMERA)
            }
            if (hasAudio) {
                neededPermissions.add(Manifest.permission.RECORD_AUDIO)
            }

            // The first permission found missing triggers a request for the whole list. For
            // example, if camera is granted but mic is not, both CAMERA and RECORD_AUDIO are
            // requested. The PermissionRequest is then handed on, not granted here.
            for (permission in neededPermissions) {
                val granted = ContextCompat.checkSelfPermission(
                    fragment.requireContext(),
                    permission
                ) == PackageManager.PERMISSION_GRANTED
                if (granted) continue
                fragment.launchPermission(neededPermissions.toTypedArray(), TransportBackendAdapter(request, 12))
                return
            }
        }
        request.grant(request.resources)
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // The lookup is lazy because the fragment view may not exist yet. It stays null and is
        // retried on later calls.
        if(progressBar == null) {
            progressBar = fragment.view?.findViewById(R.id.wisa_webview_progress)
        }
        progressBar?.apply {
            // When a new page starts, for example progress falls from 100 to 10, the bar restarts
            // from 0 instead of animating backwards.
            if(newProgress < this.progress) {
                this.progress = 0
            }
            // Each call starts a fresh 500 ms animation, and earlier animators are not cancelled.
            ObjectAnimator.ofInt(this, "progress", newProgress).apply {
                duration = 500
                start()
            }
        }
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        super.onShowCustomView(view, callback)
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {

        // 웹뷰에서 요청한 accept type 중 마지막 값을 구함
        var value1 = ""
        for (v in fileChooserParams.acceptTypes) {
            value1 = v
        }
        // 콜백 처리
        val callback = CallbackTask(5, this, filePathCallback)

        // mime-type 판정 처리
        val isImage = MimeUtils.matchesType("image", value1)
        // For images, the camera chooser is used when CAMERA is granted. Otherwise the permission
        // is requested, and the result is checked again in the lambda. If it is still denied, the
        // WebView's default picker intent is used.
        if(isImage) {
            // 퍼미션 검사
            val ok1 = ContextCompat.checkSelfPermission(fragment.requireActivity(), Manifest.permission.CAMERA)
            if(ok1 != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                fragment.launchPermission(
                    arrayOf(
                        Manifest.permission.CAMERA,
                    )
                ) {
                    // 퍼미션 결과에 따라 카메라 또는 기본 파일 선택기를 띄움
                    if (ContextCompat.checkSelfPermission(fragment.requireActivity(), Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                        launchCamera(callback)
                    } else {
                        fragment.launchActivityResult(fileChooserParams.createIntent(), callback)
                    }
                }
            }
            else {
                launchCamera(callback)
            }
        } else {
            val intent = fileChooserParams.createIntent()
            fragment.launchActivityResult(intent, callback)
        }
        // Returning true commits the app to delivering a result through filePathCallback, which
        // happens via the CallbackTask.
        return true
    }
}
