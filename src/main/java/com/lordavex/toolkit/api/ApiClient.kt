package com.lordavex.toolkit.api

import android.util.Log
import com.lordavex.toolkit.util.getMime
import com.google.gson.Gson
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 简易http请求框架
 */
object ApiClient {
    /**
     * 初始化
     * @param baseUrl 固定地址，一般为服务器地址
     * @param timeOut 超时时间（秒）
     * @param headers 标头
     */
    internal fun init(baseUrl: String,
             timeOut:Long=30,
             headers: Map<String, String> = mapOf()
    ) {
        // A getService call without an explicit baseUrl reads this value when it runs, so later
        // services use it.
        this.baseUrl = baseUrl
        client = OkHttpClient.Builder().cookieJar(cookieJar)
            .addInterceptor(httpLoggingInterceptor)
            .connectTimeout(timeOut, TimeUnit.SECONDS)
            .readTimeout(timeOut, TimeUnit.SECONDS)
            .writeTimeout(timeOut, TimeUnit.SECONDS)
            .build()
        // A copy is taken so addHeaders never changes the caller's map.
        this.headers = headers.toMutableMap()
    }

    /**
     * 释放资源
     */
    @Synchronized
    fun release(){
        // The client stays built and headers stay initialized but empty, so requests still work
        // afterwards, just without headers or cookies.
        cookies.clear()
        headers.clear()
    }

    /**
     * 修改请求标头，带标头
     * @param headers 请求标头
     */
    fun setHeaders(headers: Map<String, String>) {
        this.headers = headers.toMutableMap()
    }

    /**
     * 添加请求标头，带标头
     * @param headers 请求标头
     */
    fun addHeaders(headers: Map<String, String>) {
        this.headers.putAll(headers)
    }

    /**
     * 获取cookies
     * @return cookies集合
     */
    @Synchronized
    fun getCookies(): List<Cookie> {
        // Returns a copy, so callers cannot change the stored cookies.
        val list = mutableListOf<Cookie>()
        for (cookie in cookies) {
            list.add(cookie)
        }
        return list
    }

    /**
     * 设置cookies，会替换全部cookie
     */
    @Synchronized
    fun setCookies(cookies: Collection<Cookie>) {
        this.cookies = cookies.toMutableList()
    }

    /**
     * 添加cookies
     */
    @Synchronized
    fun addCookies(cookies: Collection<Cookie>) {
        this.cookies.addAll(cookies)
    }

    /**
     * 获取一个retrofit的服务，用以请求服务端数据
     * @param clazz 服务端服务接口的class对象
     * @param baseUrl 服务地址，默认使用初始化的地址
     * @return clazz接口的实现类
     */
    fun <T> getService(clazz: Class<T>, baseUrl: String = this.baseUrl): T {
        // Only the client is checked here because Retrofit services do not use the stored headers.
        if (!this::client.isInitialized) throw exception
        return Retrofit.Builder().client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(baseUrl)
            .build().create(clazz)
    }

    /**
     * 传统的get请求
     * @param params 参数集合，拼接到url上
     * @return call对象，可执行异步或同步请求
     */
    fun get(url: String, params: Map<String, Any> = mapOf()): Call {
        if (!this::client.isInitialized || !this::headers.isInitialized) throw exception
        // The URL gets "?", or "&" when it already has a query, and every pair gets "&", so the
        // last character is dropped afterwards. For example, {a=1,b=2} gives "u?a=1&b=2&", which
        // becomes "u?a=1&b=2", and no params turn "u?" into "u". Keys and values are URL-encoded.
        val sb=StringBuilder(url)
        sb.append(if (url.contains("?")) "&" else "?")
        for ((key, value) in params) {
            sb.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value.toString(), "UTF-8")).append("&")
        }
        //去掉末尾多余的"&"或"?"
        val request = Request.Builder().url(sb.substring(0 until sb.lastIndex)).get()
        // addHeader appends rather than replaces, so a name already on the builder would be sent
        // twice.
        for ((key, value) in headers) {
            request.addHeader(key, value)
        }
        return client.newCall(request.build())
    }

    /**
     * 表单提交post
     * @param params 参数集合，带有表单
     * @return call对象，可执行异步或同步请求
     */
    fun postForm(url: String, params: Map<String, Any> = mapOf()): Call {
        if (!this::client.isInitialized || !this::headers.isInitialized) throw exception
        val form = FormBody.Builder()
        for ((key, value) in params) {
            form.add(key, value.toString())
        }
        val request = Request.Builder().url(url).post(form.build())
        for ((key, value) in headers) {
            request.addHeader(key, value)
        }
        return client.newCall(request.build())
    }

    /**
     * json提交post
     * @param params 参数集合，会转换为json
     * @return call对象，可执行异步或同步请求
     */
    fun postJson(url: String, params: Map<String, Any> = mapOf()): Call {
        return postJsonOfString(url, Gson().toJson(params))
    }

    /**
     * json字符串提交post
     * @param params 参数，字符串
     * @return call对象，可执行异步或同步请求
     */
    fun postJsonOfString(url: String, params: String = ""): Call {
        if (!this::client.isInitialized || !this::headers.isInitialized) throw exception
        val request = Request.Builder().url(url)
            .post(
                params.toRequestBody("application/json".toMediaType())
            )
        for ((key, value) in headers) {
            request.addHeader(key, value)
        }
        return client.newCall(request.build())
    }

    /**
     * 多表单参数提交
     * @param path 单一文件路径
     * @param params 参数集合，带有表单
     * @return call对象，可执行异步或同步请求
     */
    fun postMultipart(url: String,
                      path:String,
                      params: Map<String,Any> = mapOf()):Call{
        return postMultipart(url,listOf(path),params)
    }

    /**
     * 多表单参数提交
     * @param paths 多文件路径
     * @param params 参数集合，带有表单
     * @return call对象，可执行异步或同步请求
     */
    fun postMultipart(
        url: String,
        paths: List<String>,
        params: Map<String, Any> = mapOf()): Call {
        if (!this::client.isInitialized || !this::headers.isInitialized) throw exception
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        paths.forEachIndexed { index, path ->
            val file = File(path)
            // Files become parts named file0, file1 and so on, in list order, with the MIME type
            // taken from the file name.
            body.addFormDataPart("file${index}", file.name,
                file.asRequestBody(file.name.getMime().toMediaType())
            )
        }
        for ((key, value) in params) {
            body.addFormDataPart(key, value.toString())
        }
        val request = Request.Builder().url(url).post(body.build())
        for ((key, value) in headers) {
            request.addHeader(key, value)
        }
        return client.newCall(request.build())
    }

    //okhttp客户端
    private lateinit var client:OkHttpClient
    //标头
    private lateinit var headers:MutableMap<String,String>
    //未初始化时抛出的异常
    internal val exception=UninitializedPropertyAccessException("ApiClient未初始化")
    //日志
    private val httpLoggingInterceptor = HttpLoggingInterceptor {
        // BODY level logs every header and full bodies, so credential headers are redacted below.
        Log.i("ApiClient",it)
    }.setLevel(HttpLoggingInterceptor.Level.BODY).apply {
        //日志中隐藏凭据类标头
        redactHeader("Authorization")
        redactHeader("Cookie")
        redactHeader("Set-Cookie")
    }

    //静态地址
    internal var baseUrl = ""
    //cookie集合，每次请求都会自动带上
    private var cookies = mutableListOf<Cookie>()
    //cookie管理器，每次都会自动获取和带上cookies
    private val cookieJar=object :CookieJar{
        override fun loadForRequest(url: HttpUrl): MutableList<Cookie> {
            // Only cookies whose domain, path and secure flag match the request URL are sent.
            return synchronized(ApiClient) { cookies.filter { it.matches(url) }.toMutableList() }
        }

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            if (cookies.isEmpty()) return
            // Entries with the name, domain and path of an incoming cookie are replaced by it, and
            // an already expired one only removes its entry.
            synchronized(ApiClient) {
                ApiClient.cookies.removeAll { old -> cookies.any { it.name == old.name && it.domain == old.domain && it.path == old.path } }
                ApiClient.cookies.addAll(cookies.filter { it.expiresAt > System.currentTimeMillis() })
            }
        }

    }
}
