package cl

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

// Under Robolectric: OkHttp looks for Android on the class path, which only the sandbox can load.
@RunWith(RobolectricTestRunner::class)
class AwaitTest {
    interface Service {
        @GET("item")
        fun item(): Call<Map<String, String>>
    }

    private val server = MockWebServer()

    private fun service(): Service = Retrofit.Builder().baseUrl(server.url("/"))
        .addConverterFactory(GsonConverterFactory.create()).build().create(Service::class.java)

    @After
    fun stop() = server.shutdown()

    @Test
    fun awaitHelpersReadBodiesAndErrors() = runBlocking {
        server.enqueue(MockResponse().setBody("{\"name\":\"lamp\"}"))
        assertEquals("lamp", service().item().a()["name"])

        server.enqueue(MockResponse().setResponseCode(204))
        assertNull(service().item().b())

        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals(500, service().item().c().code())

        server.enqueue(MockResponse().setResponseCode(404))
        try {
            service().item().a()
            fail("a 404 throws")
        } catch (e: HttpException) {
            assertEquals(404, e.code())
        }
    }
}
