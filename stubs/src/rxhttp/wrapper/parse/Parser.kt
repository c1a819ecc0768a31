// Stand-in for RxHttp's parsers: Parser turns a response into a value; TypeParser captures the type
// argument that an anonymous subclass gives it.
package rxhttp.wrapper.parse

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.Response

interface Parser<T> {
    fun onParse(response: Response): T
}

abstract class TypeParser<T> : Parser<T> {
    protected val types: Array<Type> = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments
}
