// Replacement of the maker's common library: the outcome of a background job (contact sync state).
package com.contus.flycommons

sealed class Result<out T> {
    class Success<out T>(val data: T) : Result<T>()
    class Error(val exception: Exception) : Result<Nothing>()
}
