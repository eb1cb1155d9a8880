package com.soldeto.streambox

import org.json.JSONObject

class ApiException(val status: Int, message: String, val payload: JSONObject?) : Exception(message)
