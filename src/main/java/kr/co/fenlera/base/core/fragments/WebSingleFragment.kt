package kr.co.fenlera.base.core.fragments

/** The web view of the notice screen; PostAction starts it. */
class WebSingleFragment : WebFragment()
