// Stand-in for RxHttp's RxHttpPlugins (RxHttp is not served by any registry here): holds the
// OkHttpClient every request uses and the hook that each request passes through before it is sent.
package rxhttp

import okhttp3.OkHttpClient
import rxhttp.wrapper.param.Param

object RxHttpPlugins {
    lateinit var client: OkHttpClient
    var onParamAssembly: ((Param<*>) -> Unit)? = null

    fun init(client: OkHttpClient) = apply { this.client = client }

    /**
     * Ignored here, while RxHttp turns on request logging with it.
     */
    fun setDebug(debug: Boolean) = this

    fun setOnParamAssembly(assembly: (Param<*>) -> Unit) = apply { onParamAssembly = assembly }
}
