// Stand-in for RxHttp's request builder (RxHttp is not served by any registry here). It sends the
// request through OkHttp on the io scheduler and parses the answer with the given Parser. Relative
// paths go to HttpConstant.BASE_URL, or to HttpConstant.API_URL after setDomainToApiIfAbsent().
package rxhttp.wrapper.param

import com.example.netpas.http.HttpConstant
import com.google.gson.Gson
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import okhttp3.Headers.Companion.toHeaders
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import rxhttp.RxHttpPlugins
import rxhttp.wrapper.parse.Parser

abstract class Param<P : Param<P>> {
    protected val headers = LinkedHashMap<String, String>()

    @Suppress("UNCHECKED_CAST")
    fun addHeader(key: String, value: String): P = apply { headers[key] = value } as P
}

class RxHttp private constructor(private val method: String, private val path: String) : Param<RxHttp>() {
    private val params = LinkedHashMap<String, Any?>()
    private val files = LinkedHashMap<String, File>()
    private var domain: String? = null

    fun addAll(map: Map<String, Any?>) = apply { params.putAll(map) }

    fun addFile(key: String, file: File) = apply { files[key] = file }

    fun setDomainToApiIfAbsent() = apply { if (!path.startsWith("http")) domain = HttpConstant.API_URL }

    fun <T : Any> asParser(parser: Parser<T>): Observable<T> = Observable.fromCallable {
        RxHttpPlugins.onParamAssembly?.invoke(this)
        RxHttpPlugins.client.newCall(request()).execute().use { parser.onParse(it) }
    }.subscribeOn(Schedulers.io())

    private fun request(): Request {
        val url = (if (path.startsWith("http")) path else (domain ?: HttpConstant.BASE_URL) + path).toHttpUrl()
        val builder = Request.Builder().headers(headers.toHeaders())
        return when (method) {
            "GET" -> builder.url(url.newBuilder().apply {
                params.forEach { (k, v) -> addQueryParameter(k, v?.toString()) }
            }.build())
            "JSON" -> builder.url(url).post(Gson().toJson(params).toRequestBody("application/json".toMediaType()))
            else -> builder.url(url).post(MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                params.forEach { (k, v) -> addFormDataPart(k, v.toString()) }
                files.forEach { (k, f) -> addFormDataPart(k, f.name, f.asRequestBody()) }
            }.build())
        }.build()
    }

    companion object {
        fun get(path: String) = RxHttp("GET", path)

        fun postJson(path: String) = RxHttp("JSON", path)

        fun postForm(path: String) = RxHttp("FORM", path)
    }
}
