package com.google.zxing.client.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import app.ui.BaseActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer

/**
 * The scanner the JS bridge's scanner opens: the device's camera app takes a picture and the barcode or QR code in
 * it is decoded. Finishes with RESULT_OK and the extras "text" and "format"; cancelled when there is no code.
 */
class CaptureActivity : BaseActivity() {
    private val camera = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { picture ->
        val code = picture?.let { decode(it) }
        if (code != null) {
            setResult(RESULT_OK, Intent().putExtra("text", code.text).putExtra("format", code.barcodeFormat.name))
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        // The camera app is refused to an app that declares the camera permission without holding it
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            camera.launch(null)
        } else {
            permissionResultCallback = ActivityResultCallback { granted ->
                if (granted[Manifest.permission.CAMERA] == true) camera.launch(null) else finish()
            }
            permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
        }
    }

    private fun decode(picture: Bitmap): Result? {
        val pixels = IntArray(picture.width * picture.height)
        picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
        val source = RGBLuminanceSource(picture.width, picture.height, pixels)
        return try {
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: ReaderException) {
            null
        }
    }
}
