/*
 * Checks ApiClient, the toUrl extension and the call, callBase and callHead extensions against a
 * local MockWebServer under Robolectric. Before each test, start points Toolkit.initClient at the
 * server root with header A=1 and success code 0, and empties the cookie store, which ApiClient
 * holds statically. Responses are queued first and served in order. Synchronous requests use
 * execute(), and server.takeRequest() reads them back in the same order. Asynchronous callbacks
 * are read back through outcome, which pumps the main looper until one of them fires.
 */
package com.lordavex.toolkit.api

import android.os.Looper
import com.lordavex.toolkit.Toolkit
import com.lordavex.toolkit.enumeration.Error
import okhttp3.Cookie
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.http.GET
import retrofit2.http.HEAD
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Payload that the JSON bodies below, with keys name and n, are parsed into.
 */
data class Item(val name: String, val n: Int)

/**
 * Retrofit paths here are relative, so they resolve against the base URL that getService uses;
 * base expects the code/data/message envelope, and head has no body, so only headers come back.
 */
interface Service {
    @GET("item")
    fun item(): retrofit2.Call<Item>

    @GET("base")
    fun base(): retrofit2.Call<BaseBean<Item>>

    @HEAD("head")
    fun head(): retrofit2.Call<Void>
}

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val server = MockWebServer()
    /**
     * Server root with a trailing slash, so base + "g" requests the path /g.
     */
    private lateinit var base: String

    @Before
    fun start() {
        server.start()
        base = server.url("/").toString()
        // timeOut = 1 is shorter than the three-second body delay used later, and successfulCode =
        // 0 is the code that the envelope tests send for success.
        Toolkit.initClient(base, timeOut = 1, headers = mapOf("A" to "1"), successfulCode = 0)
        // Cookies live in ApiClient across test instances, so each test starts with none.
        ApiClient.setCookies(listOf())
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Each call queues exactly one response, consumed by the next request the server sees.
     */
    private fun reply(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /** The outcome that a callback of ApiCall posted to the main looper: (code, message) or the data. */
    private fun <T> outcome(request: ((Int, String) -> Unit, (T) -> Unit) -> Unit): Any? {
        var result: Any? = null
        // Failure stores a Pair and success stores the data itself, so callers tell the two apart
        // by type.
        request({ code, msg -> result = code to msg }, { result = it })
        // Gives up after five seconds and returns null if neither callback ran.
        val end = System.currentTimeMillis() + 5000
        while (result == null && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            // Callbacks are posted to the main looper, which Robolectric only runs when idled; the
            // sleep gives the network thread time to finish.
            shadowOf(Looper.getMainLooper()).idle()
        }
        return result
    }

    @Test
    fun requestsThrowBeforeInitClient() {
        // Nulling the lateinit backing fields makes Kotlin throw
        // UninitializedPropertyAccessException on read, which puts ApiClient back to its state
        // before initClient; the test expects every entry point, toUrl included, to throw that
        // way.
        for (name in listOf("client", "headers")) {
            ApiClient::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        ApiClient::class.java.getDeclaredField("baseUrl").apply { isAccessible = true }.set(null, "")
        val calls = listOf({ ApiClient.get(base) }, { ApiClient.postForm(base) }, { ApiClient.postJson(base) },
            { ApiClient.postJsonOfString(base) }, { ApiClient.postMultipart(base, listOf()) }, { "p".toUrl() },
            { ApiClient.getService(Service::class.java) })
        for (call in calls) assertThrows(UninitializedPropertyAccessException::class.java) { call() }
    }

    @Test
    fun initClientSetsBaseUrlTimeOutHeadersAndCode() {
        Toolkit.initClient(base + "api/", timeOut = 1, headers = mapOf("A" to "1"), successfulCode = 7)
        assertEquals(7, Toolkit.getSuccessfulCode())
        // toUrl appends a relative path to the base URL, and null yields the base URL unchanged.
        assertEquals(base + "api/p", "p".toUrl())
        assertEquals(base + "api/", null.toUrl())
        reply("fast")
        assertEquals("fast", outcome<String> { f, s -> ApiClient.get("p".toUrl()).call(f, s) })
        val request = server.takeRequest()
        assertEquals("/api/p", request.path)
        assertEquals("1", request.getHeader("A"))
        // The three-second body delay exceeds the one-second timeout, so the failure callback
        // receives Error.SERVER.
        server.enqueue(MockResponse().setBody("late").setBodyDelay(3, TimeUnit.SECONDS))
        assertEquals(Error.SERVER.code to Error.SERVER.msg, outcome<String> { f, s -> ApiClient.get(base).call(f, s) })
    }

    @Test
    fun requestsCarryParamsBodiesAndStoredHeaders() {
        // One response for each of the six requests below; the takeRequest calls that follow read
        // them in the same order.
        repeat(6) { reply("ok") }
        ApiClient.get(base + "g", mapOf("a" to 1, "b" to "x")).execute()
        // setHeaders replaces the stored headers, so the next request carries B but no longer A.
        ApiClient.setHeaders(mapOf("B" to "2"))
        ApiClient.get(base + "g").execute()
        // addHeaders merges into the stored headers: the form request carries both B and C.
        ApiClient.addHeaders(mapOf("C" to "3"))
        // The form body encodes the space in "x y" as %20.
        ApiClient.postForm(base + "f", mapOf("a" to 1, "b" to "x y")).execute()
        ApiClient.postJson(base + "j", mapOf("a" to 1)).execute()
        // release drops the stored headers, so the JSON-string request carries neither B nor C.
        ApiClient.release()
        ApiClient.postJsonOfString(base + "s", "[1]").execute()
        val dir = File(System.getProperty("java.io.tmpdir"), "api-test").apply { mkdirs() }
        val files = listOf(File(dir, "a.png").apply { writeText("png") }, File(dir, "b.txt").apply { writeText("txt") })
        ApiClient.postMultipart(base + "m", files.map { it.path }, mapOf("k" to "v")).execute()

        val get = server.takeRequest()
        assertEquals("/g?a=1&b=x", get.path)
        assertEquals("1", get.getHeader("A"))
        val plain = server.takeRequest()
        assertEquals("/g", plain.path)
        assertEquals(listOf(null, "2"), listOf(plain.getHeader("A"), plain.getHeader("B")))
        val form = server.takeRequest()
        assertEquals("a=1&b=x%20y", form.body.readUtf8())
        assertEquals("application/x-www-form-urlencoded", form.getHeader("Content-Type"))
        assertEquals(listOf("2", "3"), listOf(form.getHeader("B"), form.getHeader("C")))
        val json = server.takeRequest()
        assertEquals("{\"a\":1}", json.body.readUtf8())
        assertEquals("application/json; charset=utf-8", json.getHeader("Content-Type"))
        val string = server.takeRequest()
        assertEquals("[1]", string.body.readUtf8())
        assertEquals(listOf(null, null), listOf(string.getHeader("B"), string.getHeader("C")))
        val multipart = server.takeRequest().body.readUtf8()
        for (part in listOf("name=\"file0\"; filename=\"a.png\"\r\nContent-Type: image/png", "png",
                "name=\"file1\"; filename=\"b.txt\"\r\nContent-Type: */*", "name=\"k\"", "v")) {
            assertTrue(part, multipart.contains(part))
        }
        reply("ok")
        // Params are appended after the existing q=0 with query encoding: & becomes %26, = becomes
        // %3D and the space becomes +.
        ApiClient.get(base + "g?q=0", mapOf("b" to "x&y=z w")).execute()
        assertEquals("/g?q=0&b=x%26y%3Dz+w", server.takeRequest().path)
    }

    @Test
    fun cookiesAreStoredAndSentWhereTheyMatch() {
        // Both login responses set s with Path=/a; the second replaces the first because name,
        // domain and path match, so a/x later sends s=2.
        for (value in listOf("1", "2")) server.enqueue(MockResponse().addHeader("Set-Cookie", "s=$value; Path=/a"))
        repeat(2) { reply("ok") }
        // Max-Age=0 on the logout response removes the cookie, so the final a/x request sends
        // none.
        server.enqueue(MockResponse().addHeader("Set-Cookie", "s=; Path=/a; Max-Age=0"))
        reply("ok")
        for (path in listOf("a/login", "a/login", "a/x", "b", "a/logout", "a/x")) ApiClient.get(base + path).execute()
        repeat(2) { server.takeRequest() }
        assertEquals("s=2", server.takeRequest().getHeader("Cookie"))
        // /b does not match Path=/a, so this request carries no cookie.
        assertNull(server.takeRequest().getHeader("Cookie"))
        server.takeRequest()
        assertNull(server.takeRequest().getHeader("Cookie"))

        val url = base.toHttpUrl()
        // Host-only cookies for the server's host, so they are sent to it.
        val cookie = { name: String -> Cookie.Builder().name(name).value("v").hostOnlyDomain(url.host).build() }
        ApiClient.setCookies(listOf(cookie("t")))
        ApiClient.addCookies(listOf(cookie("u")))
        (ApiClient.getCookies() as MutableList).clear()
        assertEquals(listOf("t", "u"), ApiClient.getCookies().map { it.name })
        // 8 threads × 500 distinct names gives 4000 cookies, plus t and u makes 4002; names never
        // repeat, so a lost concurrent update would show as a lower count.
        val threads = (1..8).map { t -> Thread { repeat(500) { ApiClient.addCookies(listOf(cookie("$t-$it"))); ApiClient.getCookies() } } }
        threads.forEach { it.start() }
        threads.forEach { it.join() }
        assertEquals(4002, ApiClient.getCookies().size)
        // release empties the cookie store as well as the headers.
        ApiClient.release()
        assertEquals(listOf<Cookie>(), ApiClient.getCookies())
    }

    @Test
    fun getServiceUsesTheStoredClientAndBaseUrl() {
        repeat(2) { reply("{\"name\":\"a\",\"n\":1}") }
        // The cookie is added before getService, and the request still carries it, so the Retrofit
        // client shares ApiClient's cookie store.
        ApiClient.addCookies(listOf(Cookie.Builder().name("c").value("1").hostOnlyDomain(base.toHttpUrl().host).build()))
        assertEquals(Item("a", 1), ApiClient.getService(Service::class.java).item().execute().body())
        // An explicit base URL overrides the stored one, giving /other/item.
        ApiClient.getService(Service::class.java, base + "other/").item().execute()
        val stored = server.takeRequest()
        assertEquals("/item", stored.path)
        assertEquals("c=1", stored.getHeader("Cookie"))
        assertEquals("/other/item", server.takeRequest().path)
    }

    @Test
    fun okHttpCallHandsOnTheBodyOrTheError() {
        reply("raw")
        // With a String target the raw body is handed on unparsed.
        assertEquals("raw", outcome<String> { f, s -> ApiClient.get(base).call(f, s) })
        reply("[{\"name\":\"a\",\"n\":1}]")
        assertEquals(listOf(Item("a", 1)), outcome<List<Item>> { f, s -> ApiClient.get(base).call(f, s) })
        reply("gone", 404)
        // An HTTP error reports the status code with MockWebServer's reason phrase, not the body.
        assertEquals(404 to "Client Error", outcome<Item> { f, s -> ApiClient.get(base).call(f, s) })
        reply("")
        assertEquals(Error.NULL.code to Error.NULL.msg, outcome<Item> { f, s -> ApiClient.get(base).call(f, s) })
        reply("{oops")
        // Malformed JSON gives Error.PARSING; only the code is compared.
        assertEquals(Error.PARSING.code, (outcome<Item> { f, s -> ApiClient.get(base).call(f, s) } as Pair<*, *>).first)
        var called = false
        (null as okhttp3.Call?).call<String>({ _, _ -> called = true }) { called = true }
        assertTrue(!called && server.requestCount == 5)
    }

    @Test
    fun okHttpCallBaseUnwrapsTheEnvelope() {
        // code 0 equals the successfulCode set in start, so data is unwrapped and handed on.
        reply("{\"code\":0,\"data\":{\"name\":\"a\",\"n\":1}}")
        assertEquals(Item("a", 1), outcome<Item> { f, s -> ApiClient.get(base).callBase(f, s) })
        reply("{\"code\":5,\"message\":\"no\"}")
        assertEquals(5 to "no", outcome<Item> { f, s -> ApiClient.get(base).callBase(f, s) })
        // Success code with no data: an Item target reports Error.PARSING, while a String target
        // (next case) receives "".
        reply("{\"code\":0}")
        assertEquals(Error.PARSING.code to Error.PARSING.msg, outcome<Item> { f, s -> ApiClient.get(base).callBase(f, s) })
        reply("{\"code\":0}")
        assertEquals("", outcome<String> { f, s -> ApiClient.get(base).callBase(f, s) })
    }

    @Test
    fun retrofitCallsHandOnDataHeadersOrErrors() {
        val service = ApiClient.getService(Service::class.java)
        reply("{\"name\":\"a\",\"n\":1}")
        assertEquals(Item("a", 1), outcome<Item> { f, s -> service.item().call(f, s) })
        reply("", 500)
        assertEquals(500 to "Server Error", outcome<Item> { f, s -> service.item().call(f, s) })
        // A 204 response has no body, so Retrofit yields null and the callback receives
        // Error.NULL.
        server.enqueue(MockResponse().setResponseCode(204))
        assertEquals(Error.NULL.code to Error.NULL.msg, outcome<Item> { f, s -> service.item().call(f, s) })

        reply("{\"code\":0,\"data\":{\"name\":\"b\",\"n\":2}}")
        assertEquals(Item("b", 2), outcome<Item> { f, s -> service.base().callBase(f, s) })
        reply("{\"code\":3,\"message\":\"no\"}")
        assertEquals(3 to "no", outcome<Item> { f, s -> service.base().callBase(f, s) })
        reply("{\"code\":0}")
        // Through Retrofit, a missing data field reports Error.NULL, whereas the OkHttp callBase
        // above reports Error.PARSING.
        assertEquals(Error.NULL.code to Error.NULL.msg, outcome<Item> { f, s -> service.base().callBase(f, s) })

        server.enqueue(MockResponse().addHeader("X", "y"))
        assertEquals("y", outcome<Headers> { f, s -> service.head().callHead(f, s) }.let { (it as Headers)["X"] })
        server.enqueue(MockResponse().setResponseCode(403))
        assertEquals(403 to "Client Error", outcome<Headers> { f, s -> service.head().callHead(f, s) })

        // With the server down, the connection fails and the failure callback carries
        // Error.SERVER.
        server.shutdown()
        assertEquals(Error.SERVER.code, (outcome<Item> { f, s -> service.item().call(f, s) } as Pair<*, *>).first)
    }
}
