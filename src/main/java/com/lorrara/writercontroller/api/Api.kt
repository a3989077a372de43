/*
 * Declares the Retrofit endpoints for logging in, binding and unbinding writers and TV screens,
 * listing shops, menus and devices, and reporting status, hardware and ROM versions. Every method
 * returns an RxJava Observable that emits the parsed response body. Every annotation holds an
 * absolute URL, so these calls reach several hosts whatever base URL the Retrofit builder has.
 */
package com.lorrara.writercontroller.api

import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface Api {
    @POST("https://cafeteria.example/users/login")
    fun login(@Body params: LoginRequest): Observable<LoginResponse>

    /**
     * The shopId argument fills the restaurantID path segment, and the body carries only the
     * writer's uuid.
     */
    @POST("https://baseinfo.example/admin/restaurant/{restaurantID}/devices/addEPlateWriter")
    fun bindWriter(
            @Path("restaurantID") shopId: Int,
            @Body params: BindWriterRequest
    ): Observable<Response>

    @POST("https://baseinfo.example/devices/v2/bindScreen")
    fun bindTv(@Body params: BindTvRequest): Observable<Response>

    @GET("https://baseinfo.example/admin/restaurant/{restaurantID}/ePlateMenu")
    fun queryDishMenu(@Path("restaurantID") shopId: Int): Observable<MenuResponse>

    @GET("https://baseinfo.example/me/cardWriter/plansAndShop")
    fun queryShops(): Observable<ShopsResponse>

    @GET("https://baseinfo.example/admin/restaurant/{restaurantID}/devices?")
    fun queryWriters(
            @Path("restaurantID") shopId: Int,
            @Query("type") type: String
    ): Observable<DeviceResponse>

    @GET("https://baseinfo.example/devices/boundDevice")
    fun queryTvs(
            @Query("cafeteriaID") cafeteriaId: Int,
            @Query("type") type: String
    ): Observable<DeviceResponse>

    /**
     * pathSuffix is appended directly after removeEPlateWriter, so the default empty string sends
     * the request to the plain removeEPlateWriter path.
     */
    @POST("https://baseinfo.example/admin/restaurant/{restaurantID}/devices/removeEPlateWriter{pathSuffix}")
    fun unbind(
            @Path("restaurantID") shopId: Int,
            @Body params: BindWriterRequest,
            @Path("pathSuffix") pathSuffix: String = ""
    ): Observable<Response>

    @POST("https://baseinfo.example/devices/v2/releaseDeviceBinding")
    fun delete(@Body params: RemoveRequest): Observable<Response>

    @POST("https://baseinfo.example/devices/updateStatus")
    fun reportStatus(@Body params: StatusRequest): Observable<Response>

    @POST("https://baseinfo.example/me/cardWriter/updateRestaurantHardwareVersion")
    fun updateDmHardwareVersion(@Body request: UpdateHardwareVersionRequest): Observable<Response>

    /**
     * Both query values have defaults, so checkRomUpdate() with no arguments asks about this app's
     * bin files.
     */
    @GET("https://updater.example/android-updater/v1/version/check")
    fun checkRomUpdate(
            @Query("app") appName: String = "com.lorrara.writercontroller",
            @Query("fileType") fileType: String = "bin"
    ): Observable<RomInfoResponse>

    @POST("https://baseinfo.example/devices/updateROMVersion")
    fun reportRomInfo(@Body params: RomUpdateRequest): Observable<Response>
}
