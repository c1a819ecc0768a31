/*
 * Subclasses fix T. The body is read once as a JSON object, its code is compared as text, and data
 * is decoded by Gson into the first type argument.
 */
package com.example.netpas.http

import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.Response
import rxhttp.wrapper.exception.ParseException
import rxhttp.wrapper.parse.TypeParser

/**
 * 解析后端的 {"code":…, "msg":…, "data":…}：code 为 200 时返回 data，否则抛出带 code 的 ParseException
 */
abstract class ResponseParser<T> : TypeParser<T>() {

    @Suppress("UNCHECKED_CAST")
    override fun onParse(response: Response): T {
        val body = JsonParser.parseString(response.body!!.string()).asJsonObject
        // Reading the code as a string lets both the number 200 and the text "200" pass.
        val code = body["code"].asString
        if (code != "200") throw ParseException(code, body["msg"]?.asString)
        val data = body["data"]
        // String results are special-cased: a missing or JSON null data gives an empty string, and
        // anything else gives its plain text without quotes.
        if (types[0] == String::class.java) return (if (data == null || data.isJsonNull) "" else data.asString) as T
        return Gson().fromJson(data, types[0])
    }
}
