/*
 * Extension functions that enqueue OkHttp or Retrofit calls asynchronously and post their outcome
 * to one of two callbacks through a Handler on the main Looper. The OkHttp variants parse the body
 * themselves with Gson, either into the reified type or into a BaseBean envelope. The envelope's
 * code must equal Toolkit.getSuccessfulCode() before its data is handed over. The Retrofit
 * variants receive bodies already converted by Retrofit. Transport failures map to Error.SERVER,
 * HTTP errors pass through the status code and message, and a null receiver makes each call a
 * no-op in which neither callback runs.
 */
package com.lordavex.toolkit.api

import android.os.Handler
import android.os.Looper

import com.lordavex.toolkit.Toolkit
import com.lordavex.toolkit.enumeration.Error
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers

import retrofit2.Response

/**
 * T is reified so TypeToken<T> captures the real type at each inlined call site. The lambdas are
 * crossinline because they run inside the anonymous Callback rather than directly in this
 * function.
 */
inline fun<reified T: Any> Call?.call(crossinline onFailure: (Int, String) -> Unit = {_, _ ->},
                                      crossinline onSuccessful: (T) -> Unit = {}){
    // A null Call returns silently, so the caller gets neither onFailure nor onSuccessful.
    this ?: return
    // OkHttp runs its callbacks on a background thread, so results are posted here to let callers
    // touch UI.
    val handler = Handler(Looper.getMainLooper())
    enqueue(object : Callback{
        override fun onFailure(call: Call, e: IOException) {
            handler.post {
                onFailure(Error.SERVER.code, Error.SERVER.msg)
            }
        }

        override fun onResponse(call: Call, response: okhttp3.Response) {
            try {
                if (response.isSuccessful){
                    // A missing body becomes an empty string. Gson returns null for empty input,
                    // which ends in the Error.NULL branch below.
                    val body = response.body?.string() ?: ""
                    // A String result is passed through as the raw body instead of being parsed
                    val data: T? = if (T::class.java == String::class.java){
                        // T is String in this branch, so the raw text matches the requested type.
                        body as T
                    }else{
                        // Malformed JSON throws here and is reported by the catch block as
                        // Error.PARSING with the exception's message.
                        Gson().fromJson<T>(
                            body,
                            object : TypeToken<T>(){}.type
                        )
                    }
                    if (data == null){
                        handler.post {
                            onFailure(Error.NULL.code, Error.NULL.msg)
                        }
                    }else{
                        handler.post {
                            onSuccessful(data)
                        }
                    }
                }else{
                    // The unread body is closed before reporting. The status code and message stay
                    // readable on the closed response.
                    response.close()
                    handler.post {
                        onFailure(response.code, response.message)
                    }
                }
            }catch (e: Exception){
                handler.post {
                    onFailure(Error.PARSING.code, e.message ?: Error.PARSING.msg)
                }
            }
        }
    })
}

/**
 * Retrofit has already converted the body with its configured converter, so T does not need to be
 * reified here.
 */
inline fun<T> retrofit2.Call<T>?.call(crossinline onFailure: (Int, String) -> Unit = {_, _ ->},
                            crossinline onSuccessful: (T) -> Unit = {}){
    this ?: return
    val handler = Handler(Looper.getMainLooper())
    enqueue(object : retrofit2.Callback<T>{
        override fun onFailure(call: retrofit2.Call<T>, t: Throwable) {
            handler.post {
                // Retrofit also routes conversion exceptions to onFailure, so those arrive as
                // Error.SERVER. A null throwable message becomes an empty string.
                onFailure(Error.SERVER.code, t.message ?: "")
            }
        }

        override fun onResponse(call: retrofit2.Call<T>, response: Response<T>) {
            val data = response.body()
            if (!response.isSuccessful){
                handler.post {
                    onFailure(response.code(), response.message())
                }
            }else {
                // A successful response with no body, such as a 204, is reported as Error.NULL
                // instead of reaching onSuccessful.
                if (data == null){
                    handler.post {
                        onFailure(Error.NULL.code, Error.NULL.msg)
                    }
                    return
                }
                handler.post {
                    onSuccessful(data)
                }
            }
        }
    })
}

/**
 * Parses the body as a BaseBean envelope. Success requires both an HTTP success status and an
 * envelope code equal to Toolkit.getSuccessfulCode().
 */
inline fun<reified T: Any> Call?.callBase(crossinline onFailure: (Int, String) -> Unit = {_, _ ->},
                                      crossinline onSuccessful: (T) -> Unit = {}){
    this ?: return
    val handler = Handler(Looper.getMainLooper())
    enqueue(object : Callback{
        override fun onFailure(call: Call, e: IOException) {
            handler.post {
                onFailure(Error.SERVER.code, Error.SERVER.msg)
            }
        }

        override fun onResponse(call: Call, response: okhttp3.Response) {
            try {
                if (response.isSuccessful){
                    val bean = Gson().fromJson<BaseBean<T>>(
                        response.body?.string() ?: "",
                        object : TypeToken<BaseBean<T>>(){}.type
                    )
                    // An empty body parses to a null bean and is reported as Error.PARSING, unlike
                    // call, which uses Error.NULL for the same case.
                    if (bean == null){
                        handler.post {
                            onFailure(Error.PARSING.code, Error.PARSING.msg)
                        }
                        return
                    }
                    // For example, if the success code is 200 and an HTTP 200 response carries an
                    // envelope code of 401, the caller receives onFailure(401, message).
                    if (bean.code != Toolkit.getSuccessfulCode()){
                        handler.post {
                            onFailure(bean.code, bean.message)
                        }
                        return
                    }
                    // A missing String payload is delivered as an empty string
                    if (T::class.java.name == String::class.java.name){
                        handler.post {
                            onSuccessful(bean.data ?: "" as T)
                        }
                    }else if (bean.data == null){
                        handler.post {
                            onFailure(Error.PARSING.code, Error.PARSING.msg)
                        }
                    }else {
                        handler.post {
                            onSuccessful(bean.data!!)
                        }
                    }
                }else{
                    response.close()
                    handler.post {
                        onFailure(response.code, response.message)
                    }
                }
            }catch (e: Exception){
                handler.post {
                    onFailure(Error.PARSING.code, e.message ?: Error.PARSING.msg)
                }
            }
        }
    })
}

/**
 * Retrofit envelope variant. Unlike the OkHttp callBase, both a null body and a null payload are
 * reported as Error.NULL.
 */
inline fun<T> retrofit2.Call<BaseBean<T>>?.callBase(crossinline onFailure: (Int, String) -> Unit = {_, _ ->},
                                             crossinline onSuccessful: (T) -> Unit = {}){
    this ?: return
    val handler = Handler(Looper.getMainLooper())
    enqueue(object : retrofit2.Callback<BaseBean<T>>{
        override fun onFailure(call: retrofit2.Call<BaseBean<T>>, t: Throwable) {
            handler.post {
                onFailure(Error.SERVER.code, t.message ?: "")
            }
        }

        override fun onResponse(call: retrofit2.Call<BaseBean<T>>, response: Response<BaseBean<T>>) {
            val data = response.body()
            if (!response.isSuccessful){
                handler.post {
                    onFailure(response.code(), response.message())
                }
            }else {
                if (data == null){
                    handler.post {
                        onFailure(Error.NULL.code, Error.NULL.msg)
                    }
                    return
                }
                // The envelope code is checked before data, so a failing code is reported even
                // when data is present.
                if (data.code != Toolkit.getSuccessfulCode()){
                    handler.post {
                        onFailure(data.code, data.message)
                    }
                    return
                }
                if (data.data == null){
                    handler.post {
                        onFailure(Error.NULL.code, Error.NULL.msg)
                    }
                    return
                }
                handler.post {
                    onSuccessful(data.data!!)
                }
            }
        }
    })
}

/**
 * Delivers only the response headers on success and ignores the body, whatever T is.
 */
inline fun<T> retrofit2.Call<T>?.callHead(crossinline onFailure: (Int, String) -> Unit = {_, _ ->},
                            crossinline onSuccessful: (Headers) -> Unit = {}){
    this ?: return
    val handler = Handler(Looper.getMainLooper())
    enqueue(object : retrofit2.Callback<T>{
        override fun onFailure(call: retrofit2.Call<T>, t: Throwable) {
            handler.post {
                onFailure(Error.SERVER.code, t.message ?: "")
            }
        }

        override fun onResponse(call: retrofit2.Call<T>, response: Response<T>) {
            // Any non-successful status goes to onFailure with the HTTP code, and no headers are
            // delivered.
            if(response.isSuccessful) {
                handler.post {
                    onSuccessful(response.headers())
                }
            }
            else{
                handler.post {
                    onFailure(response.code(), response.message())
                }
            }
        }
    })
}

/**
 * Throws ApiClient.exception while no base URL is set. A null receiver yields the base URL alone.
 * No separator is inserted, so a base of "api/" with "user" gives "api/user", and slashes are left
 * to the caller.
 */
fun String?.toUrl(): String {
    if (ApiClient.baseUrl.isEmpty()){
        throw ApiClient.exception
    }
    return ApiClient.baseUrl + (this ?: "")
}
