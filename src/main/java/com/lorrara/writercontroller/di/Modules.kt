/*
 * Sets up the Koin dependency graph: shared preferences, disposables, list layout managers, one
 * Api client and the screen presenters. The preferences helper and the Api are singletons built
 * when Koin starts, and the rest are created anew on each request. Requests from the Api pass
 * through four OkHttp interceptors in the order they are added.
 */
package com.lorrara.writercontroller.di

import androidx.recyclerview.widget.LinearLayoutManager
import com.lorrara.writercontroller.admin.ShopListPresenter
import com.lorrara.writercontroller.admin.TvListPresenter
import com.lorrara.writercontroller.admin.WriterPresenter
import com.lorrara.writercontroller.api.Api
import com.lorrara.writercontroller.common.ClientAuthInterceptor
import com.lorrara.writercontroller.common.PrefHelper
import com.lorrara.writercontroller.common.TokenExpireListener
import com.lorrara.writercontroller.common.TokenInterceptor
import com.lorrara.writercontroller.init.BindDevicePresenter
import com.lorrara.writercontroller.login.LoginPresenter
import io.reactivex.disposables.CompositeDisposable
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Seconds, applied to the connect, write and read timeouts alike.
 */
private const val TIMEOUT_DURATION = 30L

val appModules = module {
    // Built at startup, so it exists before the network module below asks for it through get().
    single(createOnStart = true) { PrefHelper(androidContext()) }
    factory { CompositeDisposable() }
    // A new instance per request, since one layout manager can serve only one RecyclerView.
    factory { LinearLayoutManager(androidContext(), LinearLayoutManager.VERTICAL, false) }

    // 公共组件
    single(createOnStart = true) {
        val loggingInterceptor =
            HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE)
        val clientInterceptor = ClientAuthInterceptor(get())
        // The Application class must implement TokenExpireListener, or this cast fails when the
        // module is created at startup.
        val tokenListener = androidApplication() as TokenExpireListener
        val tokenInterceptor = TokenInterceptor(get(), tokenListener)
        // OkHttp runs these interceptors in order, so the logging, client-auth and token
        // interceptors all see the URL after ServerSetting.rewrite.
        val client = OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_DURATION, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_DURATION, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_DURATION, TimeUnit.SECONDS)
            .addInterceptor { it.proceed(it.request().newBuilder().url(com.lorrara.api.ServerSetting.rewrite(it.request().url().toString())).build()) }
            .addInterceptor(loggingInterceptor)
            .addInterceptor(clientInterceptor)
            .addInterceptor(tokenInterceptor)
            .build()
        // createAsync makes each Rx call run through OkHttp's asynchronous enqueue.
        Retrofit.Builder()
            .client(client)
            .baseUrl("https://service.example")
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
            .build()
            .create(Api::class.java)
    }

    factory { LoginPresenter() }

    factory { ShopListPresenter() }

    // A factory like the other presenters: each bind screen gets its own, so destroy() ends only
    // that screen's requests.
    factory { BindDevicePresenter() }

    factory { WriterPresenter() }

    factory { TvListPresenter() }
}
