// Stand-in for RxHttp's ParseException: the backend's error code and message.
package rxhttp.wrapper.exception

import java.io.IOException

class ParseException(val errorCode: String, message: String?) : IOException(message)
