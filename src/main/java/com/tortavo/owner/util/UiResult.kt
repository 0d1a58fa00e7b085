package com.tortavo.owner.util

import com.google.gson.Gson
import com.tortavo.owner.data.model.ApiError
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import retrofit2.Response

/**
 * Runs a network call and maps the outcome onto [UiResult].
 *
 * - 2xx → [UiResult.Success] carrying the response body (or Unit for empty bodies).
 * - non-2xx → [UiResult.Error] carrying the server's message where the error body provides one.
 * - unknown host → [UiResult.Error] with a readable "no internet" message.
 * - timeout → [UiResult.Error] with a readable "timed out" message.
 * - anything else → [UiResult.Error] with the exception's own message.
 *
 * No exception escapes this function except cancellation, which reaches the cancelled caller.
 */
suspend fun <T : Any> safeApiCall(
    onResponse: ((Response<T>) -> Unit)? = null,
    block: suspend () -> Response<T>
): UiResult<T> {
    return try {
        val response = block()
        // Runs before the success check, so it also sees error responses; anything it throws
        // becomes an Error.
        onResponse?.invoke(response)
        if (response.isSuccessful) {
            // An empty body (such as a 204) yields Unit through an unchecked cast, so only a
            // Unit-typed call can rely on this value.
            @Suppress("UNCHECKED_CAST")
            UiResult.Success(response.body() ?: Unit as T)
        } else {
            // The error body is read here, only once.
            val serverMessage = parseErrorBody(response.errorBody()?.string())
            UiResult.Error(
                serverMessage ?: "Something went wrong (${response.code()}). Please try again."
            )
        }
    } catch (e: UnknownHostException) {
        UiResult.Error("No internet connection. Please check your network and try again.")
    } catch (e: SocketTimeoutException) {
        UiResult.Error("The request timed out. Please try again.")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        UiResult.Error(e.message ?: "Unexpected error. Please try again.")
    }
}

/** Pulls a human-readable message out of a validation/error JSON body. */
private fun parseErrorBody(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    return try {
        val error = Gson().fromJson(raw, ApiError::class.java)
        // The first message of the first field error wins over the top-level message.
        error.errors?.values?.firstOrNull()?.firstOrNull() ?: error.message
    } catch (e: Exception) {
        null
    }
}

/** The outcome of a repository call: its data, or a message to show. */
sealed class UiResult<out T> {
    data class Success<out T>(val data: T) : UiResult<T>()
    data class Error(val message: String) : UiResult<Nothing>()
}
