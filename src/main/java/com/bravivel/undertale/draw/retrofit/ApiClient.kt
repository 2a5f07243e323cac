/*
 * Builds a single shared Retrofit for BASE_URL on first use, converting JSON bodies with Gson, and
 * getClient returns that same instance every time.
 */
package com.bravivel.undertale.draw.retrofit

import android.os.Handler
import android.os.Looper

import com.bravivel.undertale.draw.BASE_URL

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * Callbacks run on the main thread, since they touch views and toasts.
     */
    private val retrofit: Retrofit by lazy {
        // Kotlin's lazy is synchronized by default, so concurrent first calls still build only one
        // instance.
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
    }

    fun getClient() = retrofit
}
