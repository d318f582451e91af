package com.stripe.jvmcore.client

import okhttp3.OkHttpClient

/** Hands out the HTTP client that the SDK's network calls share. */
interface OkHttpClientProvider {
    fun get(): OkHttpClient
}
