/*
 * Describes the backend's REST endpoints as a Retrofit service interface and adds Kotlin extension
 * helpers that build its protobuf request messages from plain arguments. Each interface method
 * maps to one HTTP call. Path segments come from @Path parameters, optional filters come from
 * nullable @Query parameters, and bodies are pbandk message objects. Calls with a response message
 * return RxJava Single, and calls where only success matters return Completable. The extension
 * functions are meant as the usual entry point: each fills a request message, turns absent
 * optional text into empty strings, converts java.util.Date through the private toTimestamp
 * helper, and hands off to the matching interface method. Nothing here holds state, so calls can
 * be made in any order.
 */
package pro.lanvario.sdk.internal.api

import io.reactivex.Completable
import io.reactivex.Single
import java.util.Date
import okhttp3.ResponseBody
import pbandk.wkt.Timestamp
import pro.lanvario.commons.model.proto.AcceptRoomInvitationRequest
import pro.lanvario.commons.model.proto.AcceptRoomInvitationResponse
import pro.lanvario.commons.model.proto.AppPlatform
import pro.lanvario.commons.model.proto.ArElement
import pro.lanvario.commons.model.proto.ArtifactFile
import pro.lanvario.commons.model.proto.AvailabilityStatus
import pro.lanvario.commons.model.proto.CancelRoomInvitationRequest
import pro.lanvario.commons.model.proto.CancelRoomInvitationResponse
import pro.lanvario.commons.model.proto.CreateAppRequest
import pro.lanvario.commons.model.proto.CreateAppResponse
import pro.lanvario.commons.model.proto.CreateCompanyRequest
import pro.lanvario.commons.model.proto.CreateCompanyResponse
import pro.lanvario.commons.model.proto.CreateMeshRequest
import pro.lanvario.commons.model.proto.CreateMeshResponse
import pro.lanvario.commons.model.proto.CreateRoomInvitationRequest
import pro.lanvario.commons.model.proto.CreateRoomInvitationResponse
import pro.lanvario.commons.model.proto.CreateRoomRequest
import pro.lanvario.commons.model.proto.CreateRoomResponse
import pro.lanvario.commons.model.proto.CreateRoomShareTokenRequest
import pro.lanvario.commons.model.proto.CreateRoomShareTokenResponse
import pro.lanvario.commons.model.proto.CreateRoomTokenRequest
import pro.lanvario.commons.model.proto.CreateRoomTokenResponse
import pro.lanvario.commons.model.proto.CreateSignedDownloadUrlRequest
import pro.lanvario.commons.model.proto.CreateSignedDownloadUrlResponse
import pro.lanvario.commons.model.proto.CreateSignedUploadUrlRequest
import pro.lanvario.commons.model.proto.CreateSignedUploadUrlResponse
import pro.lanvario.commons.model.proto.CreateStreemshotRequest
import pro.lanvario.commons.model.proto.CreateStreemshotResponse
import pro.lanvario.commons.model.proto.CreateStreemshotRevisionRequest
import pro.lanvario.commons.model.proto.CreateStreemshotRevisionResponse
import pro.lanvario.commons.model.proto.CreateUserTokensRequest
import pro.lanvario.commons.model.proto.CreateUserTokensResponse
import pro.lanvario.commons.model.proto.CreateUserVoipTokenRequest
import pro.lanvario.commons.model.proto.DeliveryType
import pro.lanvario.commons.model.proto.Device
import pro.lanvario.commons.model.proto.FulfillMeshRequest
import pro.lanvario.commons.model.proto.FulfillMeshResponse
import pro.lanvario.commons.model.proto.FulfillStreemshotRequest
import pro.lanvario.commons.model.proto.FulfillStreemshotResponse
import pro.lanvario.commons.model.proto.GetAppResponse
import pro.lanvario.commons.model.proto.GetCompanyLoginConfigurationResponse
import pro.lanvario.commons.model.proto.GetCompanyResponse
import pro.lanvario.commons.model.proto.GetCountriesResponse
import pro.lanvario.commons.model.proto.GetCurrentCompanyResponse
import pro.lanvario.commons.model.proto.GetCurrentInvitationResponse
import pro.lanvario.commons.model.proto.GetGpsPositionResponse
import pro.lanvario.commons.model.proto.GetMeshResponse
import pro.lanvario.commons.model.proto.GetOrCreateUserResponse
import pro.lanvario.commons.model.proto.GetRoomCallLogEntryResponse
import pro.lanvario.commons.model.proto.GetRoomInvitationResponse
import pro.lanvario.commons.model.proto.GetRoomShareTokenResponse
import pro.lanvario.commons.model.proto.GetStreemshotResponse
import pro.lanvario.commons.model.proto.GetUserAvailabilityResponse
import pro.lanvario.commons.model.proto.GetUserByExternalUserIdResponse
import pro.lanvario.commons.model.proto.GetUserCallLogEntryResponse
import pro.lanvario.commons.model.proto.GetUserCallLogResponse
import pro.lanvario.commons.model.proto.GetUserResponse
import pro.lanvario.commons.model.proto.GetUserTermsStatusResponse
import pro.lanvario.commons.model.proto.IdentifyUserRequest
import pro.lanvario.commons.model.proto.IdentifyUserResponse
import pro.lanvario.commons.model.proto.LeaveRoomRequest
import pro.lanvario.commons.model.proto.LeaveRoomResponse
import pro.lanvario.commons.model.proto.ListAppsResponse
import pro.lanvario.commons.model.proto.ListCompanyPublicSettingsResponse
import pro.lanvario.commons.model.proto.ListMeshesResponse
import pro.lanvario.commons.model.proto.ListRecentlyIdentifiedUsersResponse
import pro.lanvario.commons.model.proto.ListRecordingsResponse
import pro.lanvario.commons.model.proto.ListRoomArtifactsResponse
import pro.lanvario.commons.model.proto.ListRoomParticipantsResponse
import pro.lanvario.commons.model.proto.ListRoomShareTokensRequest.Expires
import pro.lanvario.commons.model.proto.ListRoomShareTokensResponse
import pro.lanvario.commons.model.proto.ListRoomsResponse
import pro.lanvario.commons.model.proto.ListStreemshotsResponse
import pro.lanvario.commons.model.proto.ListUserInvitationsResponse
import pro.lanvario.commons.model.proto.Point
import pro.lanvario.commons.model.proto.Pose
import pro.lanvario.commons.model.proto.RejectRoomInvitationRequest
import pro.lanvario.commons.model.proto.RejectRoomInvitationResponse
import pro.lanvario.commons.model.proto.RoomInvitation.Status
import pro.lanvario.commons.model.proto.SaveUserTermsStatusRequest
import pro.lanvario.commons.model.proto.SaveUserTermsStatusResponse
import pro.lanvario.commons.model.proto.SendInvitationRequest
import pro.lanvario.commons.model.proto.SendInvitationResponse
import pro.lanvario.commons.model.proto.UpdateAppIosVoipCredentialsRequest
import pro.lanvario.commons.model.proto.UpdateCompanyLoginConfigurationRequest
import pro.lanvario.commons.model.proto.UpdateCompanyLoginConfigurationResponse
import pro.lanvario.commons.model.proto.UpdateCompanyRequest
import pro.lanvario.commons.model.proto.UpdateCompanyResponse
import pro.lanvario.commons.model.proto.UpdateDeviceRequest
import pro.lanvario.commons.model.proto.UpdateDeviceResponse
import pro.lanvario.commons.model.proto.UpdateStreemshotNoteRequest
import pro.lanvario.commons.model.proto.UpdateStreemshotNoteResponse
import pro.lanvario.commons.model.proto.UpdateUserAvailabilityRequest
import pro.lanvario.commons.model.proto.UploadType
import pro.lanvario.commons.model.proto.VideoCodec
import pro.lanvario.sdk.internal.extensions.MILLIS_PER_SECOND
import pro.lanvario.sdk.internal.extensions.NANOS_PER_MILLISECOND
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit generates the implementation. Every path starts with a slash, so Retrofit resolves it
 * against the host root of the base URL, not against any path the base URL carries. Because Kotlin
 * prefers a member over an extension with the same signature, each helper below keeps a parameter
 * list different from the member it wraps.
 */
interface LanvarioApi {

    /**
     * Takes no identifier, so the server must work out which company is meant from the request
     * itself.
     */
    @GET("/v1/companies/current")
    fun getCurrentCompany(): Single<GetCurrentCompanyResponse>

    /**
     * Usually called through the createCompany(code, name) helper, which fills this request from
     * two strings.
     */
    @POST("/v1/companies")
    fun createCompany(@Body request: CreateCompanyRequest): Single<CreateCompanyResponse>

    /**
     * The single path value may be either a company code or a sid; Retrofit URL-encodes it before
     * it is placed in the path.
     */
    @GET("/v1/companies/{company_code_or_sid}")
    fun getCompany(@Path("company_code_or_sid") companyCodeOrSid: String): Single<GetCompanyResponse>

    /**
     * PATCH carries only the fields set in the request; the helper below passes name and active
     * through even when they are null.
     */
    @PATCH("/v1/companies/{company_code_or_sid}")
    fun updateCompany(
        @Path("company_code_or_sid") companyCodeOrSid: String,
        @Body request: UpdateCompanyRequest
    ): Single<UpdateCompanyResponse>

    /**
     * Read counterpart of updateCompanyLoginConfiguration, addressed by the same code-or-sid
     * segment.
     */
    @GET("/v1/companies/{company_code_or_sid}/login-configuration")
    fun getCompanyLoginConfiguration(@Path("company_code_or_sid") companyCodeOrSid: String): Single<GetCompanyLoginConfigurationResponse>

    /**
     * PUT replaces the configuration as a whole; the helper supplies DO_NOTHING as the default
     * password-grant choice.
     */
    @PUT("/v1/companies/{company_code_or_sid}/login-configuration")
    fun updateCompanyLoginConfiguration(
        @Path("company_code_or_sid") companyCodeOrSid: String,
        @Body request: UpdateCompanyLoginConfigurationRequest
    ): Single<UpdateCompanyLoginConfigurationResponse>

    /**
     * Uses PUT on the user's external-id URL, so repeating the call with the same pair addresses
     * the same user resource rather than adding a second one. The GET below reads the same path
     * without creating anything.
     */
    @PUT("/v1/companies/{company_code_or_sid}/users/{external_user_id}")
    fun getOrCreateUser(
        @Path("company_code_or_sid") companyCodeOrSid: String,
        @Path("external_user_id") externalUserId: String
    ): Single<GetOrCreateUserResponse>

    /**
     * Same path as getOrCreateUser but with GET, so it only reads.
     */
    @GET("/v1/companies/{company_code_or_sid}/users/{external_user_id}")
    fun getUserByExternalUserId(
        @Path("company_code_or_sid") companyCodeOrSid: String,
        @Path("external_user_id") externalUserId: String
    ): Single<GetUserByExternalUserIdResponse>

    /**
     * Company lookup by code or sid, like getCompany, but returns the public settings list.
     */
    @GET("/v1/companies/{company_code_or_sid}/public-settings")
    fun getCompanyPublicSettings(@Path("company_code_or_sid") companyCodeOrSid: String): Single<ListCompanyPublicSettingsResponse>

    /**
     * Paging follows the pattern used across this interface: a null pageSize or pageToken is left
     * out of the query string, and the token from a previous response fetches the next page.
     */
    @GET("/v1/apps")
    fun listApps(
            @Query("page_size") pageSize: Int? = null,
            @Query("page_token") pageToken: String? = null
    ): Single<ListAppsResponse>

    @POST("/v1/apps")
    fun createApp(@Body request: CreateAppRequest): Single<CreateAppResponse>

    /**
     * Single lookup by app sid, the value returned when an app is created.
     */
    @GET("/v1/apps/{app_sid}")
    fun getApp(@Path("app_sid") appSid: String): Single<GetAppResponse>

    /**
     * Returns Completable, so any response body is ignored and only success or failure reaches the
     * caller.
     */
    @PUT("/v1/apps/{app_sid}/ios-voip-credentials")
    fun updateAppIosVoipCredentials(
        @Path("app_sid") appSid: String,
        @Body request: UpdateAppIosVoipCredentialsRequest
    ): Completable

    /**
     * The updateDevice(device) helper takes the sid for this path from the device itself.
     */
    @PUT("/v1/devices/{device_sid}")
    fun updateDevice(
            @Path("device_sid") deviceSid: String,
            @Body request: UpdateDeviceRequest
    ): Single<UpdateDeviceResponse>

    /**
     * isExpert is required and always sent; only the paging values may be left out.
     */
    @GET("/v1/users/recently-identified")
    fun listRecentlyIdentifiedUsers(
        @Query("is_expert") isExpert: Boolean,
        @Query("page_size") pageSize: Int? = null,
        @Query("page_token") pageToken: String? = null
    ): Single<ListRecentlyIdentifiedUsersResponse>

    @GET("/v1/users/{user_sid}")
    fun getUser(@Path("user_sid") userSid: String): Single<GetUserResponse>

    /**
     * Identifying a user is a PUT on the user resource itself, the same URL that getUser reads.
     */
    @PUT("/v1/users/{user_sid}")
    fun identifyUser(
        @Path("user_sid") userSid: String,
        @Body request: IdentifyUserRequest
    ): Single<IdentifyUserResponse>

    /**
     * Every filter is optional: a null deviceSid or status is left out of the query, so the server
     * receives no value for that filter.
     */
    @GET("/v1/users/{user_sid}/invitations")
    fun listUserInvitations(
        @Path("user_sid") userSid: String,
        @Query("device_sid") deviceSid: String? = null,
        @Query("status") status: Status? = null,
        @Query("page_size") pageSize: Int? = null,
        @Query("page_token") pageToken: String? = null
    ): Single<ListUserInvitationsResponse>

    @GET("/v1/users/{user_sid}/availability")
    fun getUserAvailability(@Path("user_sid") userSid: String): Single<GetUserAvailabilityResponse>

    /**
     * Completable like the other availability-style writes; the helper wraps a bare
     * AvailabilityStatus into the request.
     */
    @PUT("/v1/users/{user_sid}/availability")
    fun updateUserAvailability(
            @Path("user_sid") userSid: String,
            @Body request: UpdateUserAvailabilityRequest
    ): Completable

    /**
     * Registers a push token for one device of the user; the helper takes the device sid and token
     * as strings.
     */
    @POST("/v1/users/{user_sid}/voip-tokens")
    fun createUserVoipToken(@Path("user_sid") userSid: String, @Body request: CreateUserVoipTokenRequest): Completable

    /**
     * Paged list of call-log entries; getUserCallLogEntry reads one of them by room sid.
     */
    @GET("/v1/users/{user_sid}/call-log")
    fun getUserCallLog(
        @Path("user_sid") userSid: String,
        @Query("page_size") pageSize: Int? = null,
        @Query("page_token") pageToken: String? = null
    ): Single<GetUserCallLogResponse>

    /**
     * An entry in a user's call log is keyed by the room sid of the call.
     */
    @GET("/v1/users/{user_sid}/call-log/{room_sid}")
    fun getUserCallLogEntry(
            @Path("user_sid") userSid: String,
            @Path("room_sid") roomSid: String
    ): Single<GetUserCallLogEntryResponse>

    /**
     * POST with a request body; the createUserTokens(userSid) helper sends a request with every
     * field at its default value.
     */
    @POST("/v1/users/{user_sid}/tokens")
    fun createUserTokens(
        @Path("user_sid") userSid: String,
        @Body request: CreateUserTokensRequest
    ): Single<CreateUserTokensResponse>

    @GET("/v1/users/{user_sid}/terms-status")
    fun getUserTermsStatus(@Path("user_sid") userSid: String): Single<GetUserTermsStatusResponse>

    /**
     * PATCH on the same path that getUserTermsStatus reads; the helper repeats the user sid inside
     * the body.
     */
    @PATCH("/v1/users/{user_sid}/terms-status")
    fun saveUserTermsStatus(
        @Path("user_sid") userSid: String,
        @Body request: SaveUserTermsStatusRequest
    ): Single<SaveUserTermsStatusResponse>

    @GET("/v1/countries")
    fun getCountries(): Single<GetCountriesResponse>

    /**
     * Unlike the other list calls, referenceId and twilioRoomSid are non-null, so callers must
     * always pass both; the creator, company and paging values are left out when null.
     */
    @GET("/v1/rooms")
    fun listRooms(
            @Query("created_by_user_sid") createdByUserSid: String? = null,
            @Query("company_sid") companySid: String? = null,
            @Query("reference_id") referenceId: String,
            @Query("twilio_room_sid") twilioRoomSid: String,
            @Query("page_size") pageSize: Int? = null,
            @Query("page_token") pageToken: String? = null
    ): Single<ListRoomsResponse>

    /**
     * The createRoom helper fills this request and sends a null referenceId as an empty string.
     */
    @POST("/v1/rooms")
    fun createRoom(@Body request: CreateRoomRequest): Single<CreateRoomResponse>

    @GET("/v1/rooms/{room_sid}/participants")
    fun listRoomParticipants(
            @Path("room_sid") roomSid: String,
            @Query("page_size") pageSize: Int? = null,
            @Query("page_token") pageToken: String? = null
    ): Single<ListRoomParticipantsResponse>

    /**
     * Both the room and the participant are path segments, so each token is issued for one user in
     * one room.
     */
    @POST("/v1/rooms/{room_sid}/participants/{user_sid}/tokens")
    fun createRoomToken(
            @Path("room_sid") roomSid: String,
            @Path("user_sid") userSid: String,
            @Body request: CreateRoomTokenRequest
    ): Single<CreateRoomTokenResponse>

    /**
     * The leaveRoom(roomSid, userSid) helper sends a request with every field at its default
     * value, so both ids travel only in the path.
     */
    @POST("/v1/rooms/{room_sid}/participants/{user_sid}/leave")
    fun leaveRoom(
            @Path("room_sid") roomSid: String,
            @Path("user_sid") userSid: String,
            @Body request: LeaveRoomRequest
    ): Single<LeaveRoomResponse>

    /**
     * includeExpired and expires are optional filters that are left out when null; Expires is the
     * enum nested in ListRoomShareTokensRequest.
     */
    @GET("/v1/rooms/{room_sid}/share-tokens")
    fun listRoomShareTokens(
            @Path("room_sid") roomSid: String,
            @Query("include_expired") includeExpired: Boolean? = null,
            @Query("expires") expires: Expires? = null,
            @Query("page_size") pageSize: Int? = null,
            @Query("page_token") pageToken: String? = null
    ): Single<ListRoomShareTokensResponse>

    /**
     * The helper converts an optional Date expiry into a protobuf Timestamp for this body.
     */
    @POST("/v1/rooms/{room_sid}/share-tokens")
    fun createRoomShareToken(
            @Path("room_sid") roomSid: String,
            @Body request: CreateRoomShareTokenRequest
    ): Single<CreateRoomShareTokenResponse>

    @GET("/v1/rooms/{room_sid}/share-tokens/{token_sid}")
    fun getRoomShareToken(
            @Path("room_sid") roomSid: String,
            @Path("token_sid") tokenSid: String
    ): Single<GetRoomShareTokenResponse>

    /**
     * Revocation is an HTTP DELETE on the token's own URL and only reports success or failure.
     */
    @DELETE("/v1/rooms/{room_sid}/share-tokens/{token_sid}")
    fun revokeRoomShareToken(
            @Path("room_sid") roomSid: String,
            @Path("token_sid") tokenSid: String
    ): Completable

    /**
     * Room-side view of the same call-log data that getUserCallLogEntry returns per user.
     */
    @GET("/v1/rooms/{room_sid}/call-log-entry")
    fun getRoomCallLogEntry(@Path("room_sid") roomSid: String): Single<GetRoomCallLogEntryResponse>

    /**
     * Paged like the other room sub-collections, with a null page size or token left out.
     */
    @GET("/v1/rooms/{room_sid}/artifacts")
    fun listRoomArtifacts(
            @Path("room_sid") roomSid: String,
            @Query("page_size") pageSize: Int? = null,
            @Query("page_token") pageToken: String? = null
    ): Single<ListRoomArtifactsResponse>

    @GET("/v1/rooms/{room_sid}/streemshots")
    fun listStreemshots(
            @Path("room_sid") roomSid: String,
            @Query("page_size") pageSize: Int? = null,
            @Query("page_token") pageToken: String? = null
    ): Single<ListStreemshotsResponse>

    @GET("/v1/rooms/{room_sid}/streemshots/{streemshot_sid}")
    fun getStreemshot(
        @Path("room_sid") roomSid: String,
        @Path("streemshot_sid") streemshotSid: String
    ): Single<GetStreemshotResponse>

    /**
     * Streemshots, meshes and recordings are all deleted with a DELETE on their own room-scoped
     * URL, returning Completable.
     */
    @DELETE("/v1/rooms/{room_sid}/streemshots/{streemshot_sid}")
    fun deleteStreemshot(@Path("room_sid") roomSid: String, @Path("streemshot_sid") streemshotSid: String): Completable

    /**
     * The client picks the streemshot sid and sends it in the path; PUT on /request records who
     * asked for the capture and from whom.
     */
    @PUT("/v1/rooms/{room_sid}/streemshots/{streemshot_sid}/request")
    fun createStreemshot(
        @Path("room_sid") roomSid: String,
        @Path("streemshot_sid") streemshotSid: String,
        @Body request: CreateStreemshotRequest
    ): Single<CreateStreemshotResponse>

    /**
     * Second step after createStreemshot: PUT on /fulfill on the same sid records the captured
     * result.
     */
    @PUT("/v1/rooms/{room_sid}/streemshots/{streemshot_sid}/fulfill")
    fun fulfillStreemshot(
        @Path("room_sid") roomSid: String,
        @Path("streemshot_sid") streemshotSid: String,
        @Body request: FulfillStreemshotRequest
    ): Single<FulfillStreemshotResponse>

    /**
     * The note is replaced with a PUT; the helper sends text and author together.
     */
    @PUT("/v1/rooms/{room_sid}/streemshots/{streemshot_sid}/note")
    fun updateStreemshotNote(
        @Path("room_sid") roomSid: String,
        @Path("streemshot_sid") streemshotSid: String,
        @Body request: UpdateStreemshotNoteRequest
    ): Single<UpdateStreemshotNoteResponse>

    /**
     * POST adds a revision under an existing streemshot without overwriting the earlier ones.
     */
    @POST("/v1/rooms/{room_sid}/streemshots/{streemshot_sid}/revisions")
    fun createStreemshotRevision(
            @Path("room_sid") roomSid: String,
            @Path("streemshot_sid") streemshotSid: String,
            @Body request: CreateStreemshotRevisionRequest
    ): Single<CreateStreemshotRevisionResponse>

    /**
     * Paged list of the room's meshes; getMesh reads one of them.
     */
    @GET("/v1/rooms/{room_sid}/meshes")
    fun listMeshes(
            @Path("room_sid") roomSid: String,
            @Query("page_size") pageSize: Int? = null,
            @Query("page_token") pageToken: String? = null
    ): Single<ListMeshesResponse>

    @GET("/v1/rooms/{room_sid}/meshes/{mesh_sid}")
    fun getMesh(@Path("room_sid") roomSid: String, @Path("mesh_sid") meshSid: String): Single<GetMeshResponse>

    /**
     * Same request-then-fulfill pattern as streemshots; the createMesh helper calls this method.
     */
    @PUT("/v1/rooms/{room_sid}/meshes/{mesh_sid}/request")
    fun requestMesh(
            @Path("room_sid") roomSid: String,
            @Path("mesh_sid") meshSid: String,
            @Body request: CreateMeshRequest
    ): Single<CreateMeshResponse>

    /**
     * The fulfillMesh(roomSid, meshSid) helper sends a request with every field at its default
     * value.
     */
    @PUT("/v1/rooms/{room_sid}/meshes/{mesh_sid}/fulfill")
    fun fulfillMesh(
            @Path("room_sid") roomSid: String,
            @Path("mesh_sid") meshSid: String,
            @Body request: FulfillMeshRequest
    ): Single<FulfillMeshResponse>

    @DELETE("/v1/rooms/{room_sid}/meshes/{mesh_sid}")
    fun deleteMesh(@Path("room_sid") roomSid: String, @Path("mesh_sid") meshSid: String): Completable

    /**
     * Paged list of the room's recordings; deleteRecording removes one by sid.
     */
    @GET("/v1/rooms/{room_sid}/recordings")
    fun listRecordings(
            @Path("room_sid") roomSid: String,
            @Query("page_size") pageSize: Int? = null,
            @Query("page_token") pageToken: String? = null
    ): Single<ListRecordingsResponse>

    @DELETE("/v1/rooms/{room_sid}/recordings/{recording_sid}")
    fun deleteRecording(
            @Path("room_sid") roomSid: String,
            @Path("recording_sid") recordingSid: String
    ): Completable

    /**
     * No list call appears here for GPS positions; each one is read by its own sid within a room.
     */
    @GET("/v1/rooms/{room_sid}/gps-positions/{gps_position_sid}")
    fun getGpsPosition(
            @Path("room_sid") roomSid: String,
            @Path("gps_position_sid") gpsPositionSid: String
    ): Single<GetGpsPositionResponse>

    /**
     * The helper names the inviting user and device and the invited user; the room comes from the
     * path.
     */
    @POST("/v1/rooms/{room_sid}/invitations")
    fun createRoomInvitation(
            @Path("room_sid") roomSid: String,
            @Body request: CreateRoomInvitationRequest
    ): Single<CreateRoomInvitationResponse>

    /**
     * Reads one invitation; accept, reject and cancel below each POST to a sub-path of this URL.
     */
    @GET("/v1/rooms/{room_sid}/invitations/{invitation_sid}")
    fun getRoomInvitation(
            @Path("room_sid") roomSid: String,
            @Path("invitation_sid") invitationSid: String
    ): Single<GetRoomInvitationResponse>

    /**
     * Accept, reject and cancel are POST actions on sub-paths of the invitation, each with a body
     * that names the acting user.
     */
    @POST("/v1/rooms/{room_sid}/invitations/{invitation_sid}/accept")
    fun acceptRoomInvitation(
            @Path("room_sid") roomSid: String,
            @Path("invitation_sid") invitationSid: String,
            @Body request: AcceptRoomInvitationRequest
    ): Single<AcceptRoomInvitationResponse>

    @POST("/v1/rooms/{room_sid}/invitations/{invitation_sid}/reject")
    fun rejectRoomInvitation(
            @Path("room_sid") roomSid: String,
            @Path("invitation_sid") invitationSid: String,
            @Body request: RejectRoomInvitationRequest
    ): Single<RejectRoomInvitationResponse>

    @POST("/v1/rooms/{room_sid}/invitations/{invitation_sid}/cancel")
    fun cancelRoomInvitation(
            @Path("room_sid") roomSid: String,
            @Path("invitation_sid") invitationSid: String,
            @Body request: CancelRoomInvitationRequest
    ): Single<CancelRoomInvitationResponse>

    /**
     * Returns a signed URL for an upload; the createSignedUploadUrl helper fills the request
     * positionally.
     */
    @POST("/v1/uploads/signed-url")
    fun createSignedUploadUrl(@Body request: CreateSignedUploadUrlRequest): Single<CreateSignedUploadUrlResponse>

    /**
     * Returns the raw ResponseBody instead of a converted message. Each path value is URL-encoded
     * by Retrofit, so a filename that contains a slash stays inside one segment and does not add a
     * path level.
     */
    @GET("/v1/uploads/{type}/{company_code}/{room_sid}/{artifact_sid}/{filename}")
    fun redirectToAssetUrl(
    @Path("type") type: String,
    @Path("company_code") companyCode: String,
    @Path("room_sid") roomSid: String,
    @Path("artifact_sid") artifactSid: String,
    @Path("filename") filename: String
    ): Single<ResponseBody>

    /**
     * Counterpart of the upload endpoint; the helper named createSignedDownloadUrls calls this
     * method.
     */
    @POST("/v1/downloads/signed-url")
    fun createSignedDownloadUrl(@Body request: CreateSignedDownloadUrlRequest): Single<CreateSignedDownloadUrlResponse>

    /**
     * Takes no parameters, so the server must identify the invitation from the request itself.
     */
    @GET("/v1/invitations/current")
    fun getCurrentInvitation(): Single<GetCurrentInvitationResponse>

    /**
     * Body-only POST; the sendInvitation helper builds the request with positional arguments.
     */
    @POST("/v1/invitations/send")
    fun sendInvitation(@Body request: SendInvitationRequest): Single<SendInvitationResponse>
}


/**
 * Wraps the two strings into a CreateCompanyRequest; the different parameter list keeps this
 * helper from clashing with the member createCompany(request).
 */
fun LanvarioApi.createCompany(code: String, name: String): Single<CreateCompanyResponse> {
    return createCompany(
        CreateCompanyRequest(
            code = code,
            name = name
        )
    )
}

/**
 * Passes name and active through as given, nulls included, so the request can carry an absent
 * value for either field.
 */
fun LanvarioApi.updateCompany(
    companyCodeOrSid: String,
    name: String?,
    active: Boolean?
): Single<UpdateCompanyResponse> {
    return updateCompany(
        companyCodeOrSid = companyCodeOrSid,
        request = UpdateCompanyRequest(
            name = name,
            active = active
        )
    )
}

/**
 * If the caller omits passwordGrant, the request carries DO_NOTHING.
 */
fun LanvarioApi.updateCompanyLoginConfiguration(
    companyCodeOrSid: String,
    oidcIssuer: String,
    passwordGrant: UpdateCompanyLoginConfigurationRequest.PasswordGrant = UpdateCompanyLoginConfigurationRequest.PasswordGrant.DO_NOTHING
): Single<UpdateCompanyLoginConfigurationResponse> {
    return updateCompanyLoginConfiguration(
        companyCodeOrSid = companyCodeOrSid,
        request = UpdateCompanyLoginConfigurationRequest(
            oidcIssuer = oidcIssuer,
            passwordGrant = passwordGrant
        )
    )
}

/**
 * allowMultiCompanyLogin is false unless the caller sets it, and the other three fields are
 * required.
 */
fun LanvarioApi.createApp(
    companySid: String,
    platform: AppPlatform,
    platformAppId: String,
    allowMultiCompanyLogin: Boolean = false
) : Single<CreateAppResponse> {
    return createApp(
        CreateAppRequest(
            companySid = companySid,
            platform = platform,
            platformAppId = platformAppId,
            allowMultiCompanyLogin = allowMultiCompanyLogin
        )
    )
}

/**
 * Both credential strings go into the request body and never into the URL.
 */
fun LanvarioApi.updateAppIosVoipCredentials(
    appSid: String,
    sslCertificate: String,
    privateKey: String
) : Completable {
    return updateAppIosVoipCredentials(
        appSid = appSid,
        request = UpdateAppIosVoipCredentialsRequest(
            sslCertificate = sslCertificate,
            privateKey = privateKey
        )
    )
}

/**
 * Reads the path sid from device.sid and also sends the whole device in the body, so the URL and
 * the payload always refer to the same device.
 */
fun LanvarioApi.updateDevice(
    device: Device
) : Single<UpdateDeviceResponse> {
    return updateDevice(
        deviceSid = device.sid,
        request = UpdateDeviceRequest(
            device = device
        )
    )
}

/**
 * The user and device sids and the expert flag are required; the four profile fields default to
 * null.
 */
fun LanvarioApi.identifyUser(
    userSid: String,
    deviceSid: String,
    isExpert: Boolean,
    email: String? = null,
    name: String? = null,
    avatarUrl: String? = null,
    phone: String? = null
) : Single<IdentifyUserResponse> {
    // A null email, name, avatarUrl or phone is sent as an empty string, so the request always
    // holds a String in each of the four fields.
    return identifyUser(
        userSid = userSid,
        request = IdentifyUserRequest(
            deviceSid = deviceSid,
            isExpert = isExpert,
            email = email ?: "",
            name = name ?: "",
            avatarUrl = avatarUrl ?: "",
            phone = phone ?: ""
        )
    )
}

/**
 * Wraps a single AvailabilityStatus into the request body; the result is Completable like the
 * member it calls.
 */
fun LanvarioApi.updateUserAvailability(
    userSid: String,
    availabilityStatus: AvailabilityStatus
) : Completable {
    return updateUserAvailability(
        userSid = userSid,
        request = UpdateUserAvailabilityRequest(
            availabilityStatus = availabilityStatus
        )
    )
}

/**
 * Only the device sid and the token go in the body; the user sid travels in the path.
 */
fun LanvarioApi.createUserVoipToken(
    userSid: String,
    deviceSid: String,
    token: String
) : Completable {
    return createUserVoipToken(
        userSid = userSid,
        request = CreateUserVoipTokenRequest(
            deviceSid = deviceSid,
            token = token
        )
    )
}

/**
 * referenceId is optional for callers; the creating user and preferred codec are required.
 */
fun LanvarioApi.createRoom(
    createdByUserSid: String,
    preferredCodec: VideoCodec,
    referenceId: String? = null
) : Single<CreateRoomResponse> {
    // A null referenceId becomes an empty string, the same rule identifyUser follows for its
    // optional text.
    return createRoom(
        CreateRoomRequest(
            createdByUserSid = createdByUserSid,
            preferredCodec = preferredCodec,
            referenceId = referenceId ?: ""
        )
    )
}

/**
 * The three user and device sids go into the body and the room sid goes into the path.
 */
fun LanvarioApi.createRoomInvitation(roomSid: String, fromUserSid: String, fromDeviceSid: String, toUserSid: String): Single<CreateRoomInvitationResponse> {
    return createRoomInvitation(
        roomSid = roomSid,
        request = CreateRoomInvitationRequest(
            fromUserSid = fromUserSid,
            fromDeviceSid = fromDeviceSid,
            toUserSid = toUserSid
        )
    )
}

/**
 * Sends a request with every field at its default value, so the room and user in the path are the
 * only input.
 */
fun LanvarioApi.createRoomToken(roomSid: String, userSid: String): Single<CreateRoomTokenResponse> {
    return createRoomToken(
        roomSid = roomSid,
        userSid = userSid,
        request = CreateRoomTokenRequest()
    )
}

/**
 * Sends a request with every field at its default value, so the user sid in the path is the only
 * input.
 */
fun LanvarioApi.createUserTokens(userSid: String): Single<CreateUserTokensResponse> {
    return createUserTokens(
        userSid = userSid,
        request = CreateUserTokensRequest()
    )
}

/**
 * The user sid appears twice, once in the path and once inside the request body, and both come
 * from the same argument.
 */
fun LanvarioApi.saveUserTermsStatus(userSid: String, acceptedLatest: Boolean): Single<SaveUserTermsStatusResponse> {
    return saveUserTermsStatus(
        userSid = userSid,
        request = SaveUserTermsStatusRequest(userSid = userSid, acceptedLatest = acceptedLatest)
    )
}

/**
 * Like createRoomToken, the body is a request with every field at its default value and the ids
 * travel only in the path.
 */
fun LanvarioApi.leaveRoom(roomSid: String, userSid: String): Single<LeaveRoomResponse> {
    return leaveRoom(
        roomSid = roomSid,
        userSid = userSid,
        request = LeaveRoomRequest()
    )
}

/**
 * A null expiresAt leaves the request's expiry unset; otherwise the Date is converted through
 * toTimestamp.
 */
fun LanvarioApi.createRoomShareToken(roomSid: String, expiresAt: Date? = null): Single<CreateRoomShareTokenResponse> {
    return createRoomShareToken(
        roomSid = roomSid,
        request = CreateRoomShareTokenRequest(expiresAt = expiresAt?.toTimestamp())
    )
}

/**
 * Returns the single signed-URL response of createSignedDownloadUrl.
 */
fun LanvarioApi.createSignedDownloadUrls(
    storageUrl: String,
    scope: ArtifactFile.Scope,
    scopeId: String,
    attachment: Boolean,
    filename: String

): Single<CreateSignedDownloadUrlResponse> {
    // Arguments are passed by position, so the order here must match the constructor of
    // CreateSignedDownloadUrlRequest; storageUrl, scopeId and filename are all Strings, and a
    // reordered constructor would still compile while swapping them.
    return createSignedDownloadUrl(
        CreateSignedDownloadUrlRequest(
            storageUrl, scope, scopeId, attachment, filename)
    )
}

/**
 * The request time is converted from Date to a protobuf Timestamp; the four requester and target
 * sids are copied unchanged.
 */
fun LanvarioApi.createStreemshot(
    roomSid: String,
    streemshotSid: String,
    requestedAt: Date,
    requestedByUserSid: String,
    requestedByDeviceSid: String,
    requestedForUserSid: String,
    requestedForDeviceSid: String
): Single<CreateStreemshotResponse> {
    // Room and streemshot sids go positionally into the path parameters; only the request message
    // carries the named fields.
    return createStreemshot(
        roomSid,
        streemshotSid,
        CreateStreemshotRequest(
            requestedAt = requestedAt.toTimestamp(),
            requestedByUserSid = requestedByUserSid,
            requestedByDeviceSid = requestedByDeviceSid,
            requestedForUserSid = requestedForUserSid,
            requestedForDeviceSid = requestedForDeviceSid
        )
    )
}

/**
 * pose defaults to null and featurePoints to an empty list, so a caller can fulfill a streemshot
 * with only the timestamp, the user and device, and the storage URL.
 */
fun LanvarioApi.fulfillStreemshot(
    roomSid: String,
    streemshotSid: String,
    fulfilledAt: Date,
    fulfilledByUserSid: String,
    fulfilledByDeviceSid: String,
    storageUrl: String,
    pose: Pose? = null,
    featurePoints: List<Point> = listOf()
): Single<FulfillStreemshotResponse> {
    return fulfillStreemshot(
        roomSid,
        streemshotSid,
        FulfillStreemshotRequest(
            fulfilledAt = fulfilledAt.toTimestamp(),
            fulfilledByUserSid = fulfilledByUserSid,
            fulfilledByDeviceSid = fulfilledByDeviceSid,
            storageUrl = storageUrl,
            pose = pose,
            featurePoints = featurePoints
        )
    )
}

/**
 * Builds the note body from the text and the author sid; both are required.
 */
fun LanvarioApi.updateStreemshotNote(
    roomSid: String,
    streemshotSid: String,
    text: String,
    authorSid: String
): Single<UpdateStreemshotNoteResponse> {
    return updateStreemshotNote(
        roomSid,
        streemshotSid,
        UpdateStreemshotNoteRequest(
            text = text,
            authorSid = authorSid
        )
    )
}

/**
 * The new revision carries its own storage URL and the full AR element list passed in.
 */
fun LanvarioApi.createStreemshotRevision(
    roomSid: String,
    streemshotSid: String,
    storageUrl: String,
    arElements: List<ArElement>
): Single<CreateStreemshotRevisionResponse> {
    return createStreemshotRevision(
        roomSid,
        streemshotSid,
        CreateStreemshotRevisionRequest(
            storageUrl = storageUrl,
            arElements = arElements
        )
    )
}

/**
 * Named createMesh but delegates to requestMesh, the PUT on /request; the caller supplies the mesh
 * sid.
 */
fun  LanvarioApi.createMesh(
    roomSid: String,
    meshSid: String,
    name: String,
    streemshotSids: List<String>,
    companyCode: String? = null
): Single<CreateMeshResponse> {
    // streemshotSids passes straight through, and a null companyCode is sent as an empty string.
    return requestMesh(
            roomSid,
            meshSid,
            CreateMeshRequest(
                    name = name,
                    streemshotSids = streemshotSids,
                    companyCode = companyCode ?: ""
            )
    )
}

/**
 * Sends a request with every field at its default value; only the two path sids identify the mesh.
 */
fun LanvarioApi.fulfillMesh(roomSid: String, meshSid: String): Single<FulfillMeshResponse> {
    return fulfillMesh(
        roomSid,
        meshSid,
        request = FulfillMeshRequest()
    )
}

/**
 * Only the accepting user goes into the body; the room and invitation come from the path.
 */
fun LanvarioApi.acceptRoomInvitation(roomSid: String, invitationSid: String, acceptedByUserSid: String): Single<AcceptRoomInvitationResponse> {
    return acceptRoomInvitation(
        roomSid = roomSid,
        invitationSid = invitationSid,
        request = AcceptRoomInvitationRequest(
            acceptedByUserSid = acceptedByUserSid
        )
    )
}

/**
 * Unlike accept and cancel, this request repeats roomSid and invitationSid in the body next to the
 * rejecting user, so path and body carry the same two ids.
 */
fun LanvarioApi.rejectRoomInvitation(roomSid: String, invitationSid: String, rejectedByUserSid: String): Single<RejectRoomInvitationResponse> {
    return rejectRoomInvitation(
        roomSid = roomSid,
        invitationSid = invitationSid,
        request = RejectRoomInvitationRequest(
            roomSid = roomSid,
            invitationSid = invitationSid,
            rejectedByUserSid = rejectedByUserSid
        )
    )
}

/**
 * Mirrors acceptRoomInvitation: only the canceling user is placed in the body.
 */
fun LanvarioApi.cancelRoomInvitation(roomSid: String, invitationSid: String, canceledByUserSid: String): Single<CancelRoomInvitationResponse> {
    return cancelRoomInvitation(
        roomSid = roomSid,
        invitationSid = invitationSid,
        request = CancelRoomInvitationRequest(
            canceledByUserSid = canceledByUserSid
        )
    )
}

/**
 * Arguments are passed by position to CreateSignedUploadUrlRequest, so that constructor's order
 * must stay type, group, sid, filename and company code.
 */
fun LanvarioApi.createSignedUploadUrl(type: UploadType,
                                    group: String,
                                    sid: String,
                                    filename: String,
                                    companyCode: String? = null
): Single<CreateSignedUploadUrlResponse> {
    // A null companyCode is sent as an empty string.
    return createSignedUploadUrl(CreateSignedUploadUrlRequest(type, group, sid, filename, companyCode
            ?: ""))
}

/**
 * referenceId has a default but is followed by required parameters, so callers must name the later
 * arguments to leave it out.
 */
fun LanvarioApi.sendInvitation(
    toUserName: String,
    companyCode: String,
    referenceId: String? = null,
    fromUserSid: String,
    phone: String? = null,
    deliveryType: DeliveryType
): Single<SendInvitationResponse> {
    // The constructor order here, fromUserSid, toUserName, phone, referenceId, companyCode and
    // deliveryType, differs from this function's parameter order, and all but the last are
    // Strings, so the positions must match the request constructor exactly. A null phone or
    // referenceId is sent as an empty string.
    return sendInvitation(
        SendInvitationRequest(
            fromUserSid,
            toUserName,
            phone ?: "",
            referenceId ?: "",
            companyCode,
            deliveryType
        )
    )
}

/**
 * Splits epoch milliseconds into whole seconds and leftover nanoseconds. seconds is the
 * millisecond count divided by MILLIS_PER_SECOND, and nanos is the remainder scaled by
 * NANOS_PER_MILLISECOND, so 1500 ms becomes 1 second plus 500 ms expressed in nanoseconds. The
 * helper is private, so only the extensions in this file use it.
 */
private fun Date.toTimestamp() = time.let { timestamp ->
    Timestamp(timestamp / MILLIS_PER_SECOND, ((timestamp % MILLIS_PER_SECOND) * NANOS_PER_MILLISECOND).toInt())
}
