package kr.co.fenlera.base.core

import android.os.Bundle
import android.view.View
import app.ui.BaseActivity
import kr.co.fenlera.base.R

/** The permission notice of the first launch: confirm answers RESULT_OK; back leaves it cancelled. */
class PermissionActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission)
        findViewById<View>(R.id.permission_confirm).setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }
    }
}
