/*
 * Retrofit interface for the app server's REST endpoints, written as suspend calls that return
 * Response, so callers check isSuccessful and code themselves rather than catching HTTP errors.
 * Paths are relative to the client's base URL. Register, login, me, reset and setup redeem return
 * LoginResponse, whose token the caller installs. The E2E endpoints move only opaque blobs, hashes
 * and ids. Caregivers read through e2eSync and write through e2ePutAccount, e2ePutPatient and
 * e2ePutPairing, while a paired device uses e2ePair, e2eDeviceSync and e2eDeviceEvent.
 */
package com.example.medconfirm.network

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface ApiService {
    @GET("api/status")
    suspend fun checkUserStatus(): Response<StatusResponse>

    @POST("api/register")
    suspend fun register(@Body request: RegisterRequest): Response<LoginResponse>

    @POST("api/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @GET("api/pricing")
    suspend fun pricing(): Response<PricingResponse>

    // Admin endpoints.
    @GET("api/admin/overview")
    suspend fun adminOverview(): Response<AdminOverview>

    @GET("api/admin/users")
    suspend fun adminUsers(): Response<List<AdminUserRow>>

    // Current session's account.
    @GET("api/me")
    suspend fun me(): Response<LoginResponse>

    /**
     * The body is read as a raw ResponseBody; the caller only checks the status.
     */
    @POST("api/reset/request")
    suspend fun requestResetCode(@Body request: ResetCodeRequest): Response<ResponseBody>

    @POST("api/reset")
    suspend fun resetPassword(@Body request: ResetRequest): Response<LoginResponse>

    // ── E2E sync ──
    @GET("api/e2e/sync")
    suspend fun e2eSync(): Response<E2eSyncResponse>

    // Redeem a setup/pair code.
    @POST("api/setup/redeem")
    suspend fun setupRedeem(@Body body: PairTokenBody): Response<LoginResponse>

    // Device E2E endpoints.
    @GET("api/e2e/device/sync")
    suspend fun e2eDeviceSync(): Response<E2eDeviceResponse>

    @POST("api/e2e/pair")
    suspend fun e2ePair(@Body body: PairTokenBody): Response<E2eDeviceResponse>

    /**
     * Callers treat a 400 here like success and drop the queued event, since a retry would not
     * help.
     */
    @POST("api/e2e/device/event")
    suspend fun e2eDeviceEvent(@Body body: EventBody): Response<SyncPutResponse>

    // E2E writes.
    @PUT("api/e2e/account")
    suspend fun e2ePutAccount(@Body body: BlobBody): Response<SyncPutResponse>

    @PUT("api/e2e/patient/{pid}")
    suspend fun e2ePutPatient(@Path("pid") pid: String, @Body body: BlobBody): Response<SyncPutResponse>

    @PUT("api/e2e/patient/{pid}/pairing")
    suspend fun e2ePutPairing(@Path("pid") pid: String, @Body body: HashBody): Response<SyncPutResponse>

    // Push token registration.
    @POST("api/push/register")
    suspend fun pushRegister(@Body body: PushTokenBody): Response<Unit>
}
