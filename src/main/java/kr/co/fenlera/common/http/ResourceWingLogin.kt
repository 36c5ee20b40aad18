package kr.co.fenlera.common.http

import app.api.ApiRequest

/** The shop's member login, posted to the shop's exec page. */
class ResourceWingLogin(apiUrl: String) : ApiRequest("$apiUrl/main/exec.php")
