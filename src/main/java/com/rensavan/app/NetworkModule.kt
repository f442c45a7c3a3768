package com.rensavan.app

import java.net.Inet4Address
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient

/** The app's one shared OkHttp client. */
object NetworkModule {
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}

/** The shared client under the name screens use, and a resolver that keeps IPv4 addresses only. */
object HttpClientProvider {
    val client: OkHttpClient get() = NetworkModule.client

    @JvmName("sharedClient")
    fun getClient(): OkHttpClient = NetworkModule.client

    val ipv4Dns = object : Dns {
        override fun lookup(hostname: String) = Dns.SYSTEM.lookup(hostname).filterIsInstance<Inet4Address>()
    }
}

/** The shared client under its catalogue name. */
object NetworkClient {
    val valhallaClient: OkHttpClient get() = NetworkModule.client
}
