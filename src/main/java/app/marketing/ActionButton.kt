package app.marketing

import android.view.View

/** A consent button's action, as MarketingPopupManager builds it. */
typealias ActionButton = View.OnClickListener
