package com.valtevia.jarvis

/** 带错误码的接口异常 */
class ApiException(val code: Int, msg: String) : Exception(msg)
