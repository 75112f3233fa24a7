package pro.lanvario.sdk.internal.api

import io.reactivex.Completable
import io.reactivex.Single

import okhttp3.ResponseBody

import pro.lanvario.commons.model.proto.AcceptRoomInvitationRequest
import pro.lanvario.commons.model.proto.AcceptRoomInvitationResponse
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

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit service for the v1 REST API. Every returned Single or Completable is cold: no request
 * is made until subscription, and each new subscription sends the request again. With the usual
 * RxJava call adapter, a non-2xx status arrives as an error rather than a value. Each path starts
 * with "/", so it resolves against the host root of the base URL, and any path already in the base
 * URL is dropped.
 */
internal interface LanvarioApi {

    @GET("/v1/companies/current")
    fun getCurrentCompany(): Single<GetCurrentCompanyResponse>

    @POST("/v1/companies")
    fun createCompany(@Body request: CreateCompanyRequest): Single<CreateCompanyResponse>

    /**
     * The value is sent as one URL-encoded path segment, so a code or sid containing "/" reaches
     * the server as "%2F" and never splits the path.
     */
    @GET("/v1/companies/{company_code_or_sid}")
    fun getCompany(@Path("company_code_or_sid") companyCodeOrSid: String): Single<GetCompanyResponse>

    @PATCH("/v1/companies/{company_code_or_sid}")
    fun updateCompany(
        @Path("company_code_or_sid") companyCodeOrSid: String,
        @Body request: UpdateCompanyRequest
    ): Single<UpdateCompanyResponse>

    @GET("/v1/companies/{company_code_or_sid}/login-configuration")
    fun getCompanyLoginConfiguration(@Path("company_code_or_sid") companyCodeOrSid: String): Single<GetCompanyLoginConfigurationResponse>

    @PUT("/v1/companies/{company_code_or_sid}/login-configuration")
    fun updateCompanyLoginConfiguration(
        @Path("company_code_or_sid") companyCodeOrSid: String,
        @Body request: UpdateCompanyLoginConfigurationRequest
    ): Single<UpdateCompanyLoginConfigurationResponse>

    @PUT("/v1/companies/{company_code_or_sid}/users/{external_user_id}")
    fun getOrCreateUser(
        @Path("company_code_or_sid") companyCodeOrSid: String,
        @Path("external_user_id") externalUserId: String
    ): Single<GetOrCreateUserResponse>

    @GET("/v1/companies/{company_code_or_sid}/users/{external_user_id}")
    fun getUserByExternalUserId(
        @Path("company_code_or_sid") companyCodeOrSid: String,
        @Path("external_user_id") externalUserId: String
    ): Single<GetUserByExternalUserIdResponse>

    @GET("/v1/companies/{company_code_or_sid}/public-settings")
    fun getCompanyPublicSettings(@Path("company_code_or_sid") companyCodeOrSid: String): Single<ListCompanyPublicSettingsResponse>

    @GET("/v1/apps")
    fun listApps(
            @Query("page_size") pageSize: Int? = null,
            @Query("page_token") pageToken: String? = null
    ): Single<ListAppsResponse>

    @POST("/v1/apps")
    fun createApp(@Body request: CreateAppRequest): Single<CreateAppResponse>

    @GET("/v1/apps/{app_sid}")
    fun getApp(@Path("app_sid") appSid: String): Single<GetAppResponse>

    /**
     * A Completable discards any response body. Only success or failure of the call reaches the
     * caller.
     */
    @PUT("/v1/apps/{app_sid}/ios-voip-credentials")
    fun updateAppIosVoipCredentials(
        @Path("app_sid") appSid: String,
        @Body request: UpdateAppIosVoipCredentialsRequest
    ): Completable

    @PUT("/v1/devices/{device_sid}")
    fun updateDevice(
            @Path("device_sid") deviceSid: String,
            @Body request: UpdateDeviceRequest
    ): Single<UpdateDeviceResponse>

    /**
     * isExpert has no default and is not nullable, so is_expert is always in the query as "true"
     * or "false".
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
     * This PUT has the same path as getUser, which is a GET, so changing the verb of either one
     * turns it into the other call.
     */
    @PUT("/v1/users/{user_sid}")
    fun identifyUser(
        @Path("user_sid") userSid: String,
        @Body request: IdentifyUserRequest
    ): Single<IdentifyUserResponse>

    /**
     * The status value reaches the query through the registered converters. Without one,
     * toString() is used. A null status or deviceSid leaves that filter out entirely.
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

    @PUT("/v1/users/{user_sid}/availability")
    fun updateUserAvailability(
            @Path("user_sid") userSid: String,
            @Body request: UpdateUserAvailabilityRequest
    ): Completable

    @POST("/v1/users/{user_sid}/voip-tokens")
    fun createUserVoipToken(@Path("user_sid") userSid: String, @Body request: CreateUserVoipTokenRequest): Completable

    @GET("/v1/users/{user_sid}/call-log")
    fun getUserCallLog(
        @Path("user_sid") userSid: String,
        @Query("page_size") pageSize: Int? = null,
        @Query("page_token") pageToken: String? = null
    ): Single<GetUserCallLogResponse>

    @GET("/v1/users/{user_sid}/call-log/{room_sid}")
    fun getUserCallLogEntry(
            @Path("user_sid") userSid: String,
            @Path("room_sid") roomSid: String
    ): Single<GetUserCallLogEntryResponse>

    @POST("/v1/users/{user_sid}/tokens")
    fun createUserTokens(
        @Path("user_sid") userSid: String,
        @Body request: CreateUserTokensRequest
    ): Single<CreateUserTokensResponse>

    @GET("/v1/users/{user_sid}/terms-status")
    fun getUserTermsStatus(@Path("user_sid") userSid: String): Single<GetUserTermsStatusResponse>

    @PATCH("/v1/users/{user_sid}/terms-status")
    fun saveUserTermsStatus(
        @Path("user_sid") userSid: String,
        @Body request: SaveUserTermsStatusRequest
    ): Single<SaveUserTermsStatusResponse>

    @GET("/v1/countries")
    fun getCountries(): Single<GetCountriesResponse>

    /**
     * The two filters after companySid have no default and are not nullable, so every call must
     * supply them and both always appear in the query. Because earlier parameters have defaults, a
     * call that skips those must name its arguments.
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

    @POST("/v1/rooms")
    fun createRoom(@Body request: CreateRoomRequest): Single<CreateRoomResponse>

    @GET("/v1/rooms/{room_sid}/participants")
    fun listRoomParticipants(
            @Path("room_sid") roomSid: String,
            @Query("page_size") pageSize: Int? = null,
            @Query("page_token") pageToken: String? = null
    ): Single<ListRoomParticipantsResponse>

    /**
     * The path names both the room and the user, so the token is requested for that participant in
     * that room. The two sids must not be swapped.
     */
    @POST("/v1/rooms/{room_sid}/participants/{user_sid}/tokens")
    fun createRoomToken(
            @Path("room_sid") roomSid: String,
            @Path("user_sid") userSid: String,
            @Body request: CreateRoomTokenRequest
    ): Single<CreateRoomTokenResponse>

    @POST("/v1/rooms/{room_sid}/participants/{user_sid}/leave")
    fun leaveRoom(
            @Path("room_sid") roomSid: String,
            @Path("user_sid") userSid: String,
            @Body request: LeaveRoomRequest
    ): Single<LeaveRoomResponse>

    /**
     * A null includeExpired or expires omits that parameter. A Boolean that is set is sent as
     * "true" or "false". The expires enum is turned into a string the same way as status in
     * listUserInvitations.
     */
    @GET("/v1/rooms/{room_sid}/share-tokens")
    fun listRoomShareTokens(
            @Path("room_sid") roomSid: String,
            @Query("include_expired") includeExpired: Boolean? = null,
            @Query("expires") expires: Expires? = null,
            @Query("page_size") pageSize: Int? = null,
            @Query("page_token") pageToken: String? = null
    ): Single<ListRoomShareTokensResponse>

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
     * DELETE with no body. Completion only means the server returned a 2xx status.
     */
    @DELETE("/v1/rooms/{room_sid}/share-tokens/{token_sid}")
    fun revokeRoomShareToken(
            @Path("room_sid") roomSid: String,
            @Path("token_sid") tokenSid: String
    ): Completable

    @GET("/v1/rooms/{room_sid}/call-log-entry")
    fun getRoomCallLogEntry(@Path("room_sid") roomSid: String): Single<GetRoomCallLogEntryResponse>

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

    @DELETE("/v1/rooms/{room_sid}/streemshots/{streemshot_sid}")
    fun deleteStreemshot(@Path("room_sid") roomSid: String, @Path("streemshot_sid") streemshotSid: String): Completable

    /**
     * The streemshot sid is part of the path, so the caller picks it before the request. The
     * request and fulfill calls then address the same resource.
     */
    @PUT("/v1/rooms/{room_sid}/streemshots/{streemshot_sid}/request")
    fun createStreemshot(
        @Path("room_sid") roomSid: String,
        @Path("streemshot_sid") streemshotSid: String,
        @Body request: CreateStreemshotRequest
    ): Single<CreateStreemshotResponse>

    @PUT("/v1/rooms/{room_sid}/streemshots/{streemshot_sid}/fulfill")
    fun fulfillStreemshot(
        @Path("room_sid") roomSid: String,
        @Path("streemshot_sid") streemshotSid: String,
        @Body request: FulfillStreemshotRequest
    ): Single<FulfillStreemshotResponse>

    @PUT("/v1/rooms/{room_sid}/streemshots/{streemshot_sid}/note")
    fun updateStreemshotNote(
        @Path("room_sid") roomSid: String,
        @Path("streemshot_sid") streemshotSid: String,
        @Body request: UpdateStreemshotNoteRequest
    ): Single<UpdateStreemshotNoteResponse>

    @POST("/v1/rooms/{room_sid}/streemshots/{streemshot_sid}/revisions")
    fun createStreemshotRevision(
            @Path("room_sid") roomSid: String,
            @Path("streemshot_sid") streemshotSid: String,
            @Body request: CreateStreemshotRevisionRequest
    ): Single<CreateStreemshotRevisionResponse>

    @GET("/v1/rooms/{room_sid}/meshes")
    fun listMeshes(
            @Path("room_sid") roomSid: String,
            @Query("page_size") pageSize: Int? = null,
            @Query("page_token") pageToken: String? = null
    ): Single<ListMeshesResponse>

    @GET("/v1/rooms/{room_sid}/meshes/{mesh_sid}")
    fun getMesh(@Path("room_sid") roomSid: String, @Path("mesh_sid") meshSid: String): Single<GetMeshResponse>

    /**
     * Like createStreemshot, the caller supplies the mesh sid in the path, and fulfillMesh later
     * targets that same sid.
     */
    @PUT("/v1/rooms/{room_sid}/meshes/{mesh_sid}/request")
    fun requestMesh(
            @Path("room_sid") roomSid: String,
            @Path("mesh_sid") meshSid: String,
            @Body request: CreateMeshRequest
    ): Single<CreateMeshResponse>

    @PUT("/v1/rooms/{room_sid}/meshes/{mesh_sid}/fulfill")
    fun fulfillMesh(
            @Path("room_sid") roomSid: String,
            @Path("mesh_sid") meshSid: String,
            @Body request: FulfillMeshRequest
    ): Single<FulfillMeshResponse>

    @DELETE("/v1/rooms/{room_sid}/meshes/{mesh_sid}")
    fun deleteMesh(@Path("room_sid") roomSid: String, @Path("mesh_sid") meshSid: String): Completable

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

    @GET("/v1/rooms/{room_sid}/gps-positions/{gps_position_sid}")
    fun getGpsPosition(
            @Path("room_sid") roomSid: String,
            @Path("gps_position_sid") gpsPositionSid: String
    ): Single<GetGpsPositionResponse>

    @POST("/v1/rooms/{room_sid}/invitations")
    fun createRoomInvitation(
            @Path("room_sid") roomSid: String,
            @Body request: CreateRoomInvitationRequest
    ): Single<CreateRoomInvitationResponse>

    @GET("/v1/rooms/{room_sid}/invitations/{invitation_sid}")
    fun getRoomInvitation(
            @Path("room_sid") roomSid: String,
            @Path("invitation_sid") invitationSid: String
    ): Single<GetRoomInvitationResponse>

    @POST("/v1/rooms/{room_sid}/invitations/{invitation_sid}/accept")
    fun acceptRoomInvitation(
            @Path("room_sid") roomSid: String,
            @Path("invitation_sid") invitationsSid: String,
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
     * The request goes only in the body. Nothing in the path or query identifies the upload, so
     * everything the server needs must be set on the request object.
     */
    @POST("/v1/uploads/signed-url")
    fun createSignedUploadUrl(@Body request: CreateSignedUploadUrlRequest): Single<CreateSignedUploadUrlResponse>

    @GET("/v1/uploads/{type}/{company_code}/{room_sid}/{artifact_sid}/{filename}")
    fun redirectToAssetUrl(
    @Path("type") type: String,
    @Path("company_code") companyCode: String,
    @Path("room_sid") roomSid: String,
    @Path("artifact_sid") artifactSid: String,
    @Path("filename") filename: String
    ): Single<ResponseBody>

    @POST("/v1/downloads/signed-url")
    fun createSignedDownloadUrl(@Body request: CreateSignedDownloadUrlRequest): Single<CreateSignedDownloadUrlResponse>

    @GET("/v1/invitations/current")
    fun getCurrentInvitation(): Single<GetCurrentInvitationResponse>

    /**
     * POST to a fixed path with the whole invitation in the body. Each subscription sends it
     * again, so re-subscribing after an error repeats the send.
     */
    @POST("/v1/invitations/send")
    fun sendInvitation(@Body request: SendInvitationRequest): Single<SendInvitationResponse>
}
