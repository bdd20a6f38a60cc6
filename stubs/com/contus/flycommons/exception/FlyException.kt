// Replacement of the maker's common library: the SDK's error type, with an error code.
package com.contus.flycommons.exception

class FlyException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    constructor(message: String?, errorCode: Int) : this(message, null, errorCode)
}
