package pro.lanvario.sdk.internal.api

import io.reactivex.Completable
import io.reactivex.Single

import java.util.Date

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
import pro.lanvario.commons.model.proto.IdentifyUserRequest
import pro.lanvario.commons.model.proto.IdentifyUserResponse
import pro.lanvario.commons.model.proto.LeaveRoomRequest
import pro.lanvario.commons.model.proto.LeaveRoomResponse
import pro.lanvario.commons.model.proto.Point
import pro.lanvario.commons.model.proto.Pose
import pro.lanvario.commons.model.proto.RejectRoomInvitationRequest
import pro.lanvario.commons.model.proto.RejectRoomInvitationResponse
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

fun LanvarioApi.createCompany(code: String, name: String): Single<CreateCompanyResponse> {
    return createCompany(
        CreateCompanyRequest(
            code = code,
            name = name
        )
    )
}

/**
 * Unlike most helpers here, null name and active are passed through unchanged rather than replaced
 * with a default.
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
 * passwordGrant defaults to DO_NOTHING, so callers changing only oidcIssuer need not choose a
 * grant setting.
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
 * allowMultiCompanyLogin defaults to false.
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
 * This returns Completable, so callers get no response body, only success or failure.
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
 * The device sid comes from the device itself, so the call target and the body always refer to the
 * same device.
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

fun LanvarioApi.identifyUser(
    userSid: String,
    deviceSid: String,
    isExpert: Boolean,
    email: String? = null,
    name: String? = null,
    avatarUrl: String? = null,
    phone: String? = null
) : Single<IdentifyUserResponse> {
    // The request's string fields are non-null, so each missing optional value is sent as an empty
    // string.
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

fun LanvarioApi.updateUserAvailability(
    userSid: String,
    availabilityStatus: AvailabilityStatus
) : Completable {
    // This returns Completable; only completion or an error is reported.
    return updateUserAvailability(
        userSid = userSid,
        request = UpdateUserAvailabilityRequest(
            availabilityStatus = availabilityStatus
        )
    )
}

fun LanvarioApi.createUserVoipToken(
    userSid: String,
    deviceSid: String,
    token: String
) : Completable {
    // This returns Completable; the token is tied to both the user and the device.
    return createUserVoipToken(
        userSid = userSid,
        request = CreateUserVoipTokenRequest(
            deviceSid = deviceSid,
            token = token
        )
    )
}

fun LanvarioApi.createRoom(
    createdByUserSid: String,
    preferredCodec: VideoCodec,
    referenceId: String? = null
) : Single<CreateRoomResponse> {
    // A null referenceId is sent as an empty string.
    return createRoom(
        CreateRoomRequest(
            createdByUserSid = createdByUserSid,
            preferredCodec = preferredCodec,
            referenceId = referenceId ?: ""
        )
    )
}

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
 * The room and user are identified only by the call arguments; the request body is empty.
 */
fun LanvarioApi.createRoomToken(roomSid: String, userSid: String): Single<CreateRoomTokenResponse> {
    return createRoomToken(
        roomSid = roomSid,
        userSid = userSid,
        request = CreateRoomTokenRequest()
    )
}

/**
 * The user is identified only by userSid; the request body is empty.
 */
fun LanvarioApi.createUserTokens(userSid: String): Single<CreateUserTokensResponse> {
    return createUserTokens(
        userSid = userSid,
        request = CreateUserTokensRequest()
    )
}

/**
 * userSid is sent both as the call argument and inside the request body.
 */
fun LanvarioApi.saveUserTermsStatus(userSid: String, acceptedLatest: Boolean): Single<SaveUserTermsStatusResponse> {
    return saveUserTermsStatus(
        userSid = userSid,
        request = SaveUserTermsStatusRequest(userSid = userSid, acceptedLatest = acceptedLatest)
    )
}

/**
 * The request body is empty; roomSid and userSid identify who leaves.
 */
fun LanvarioApi.leaveRoom(roomSid: String, userSid: String): Single<LeaveRoomResponse> {
    return leaveRoom(
        roomSid = roomSid,
        userSid = userSid,
        request = LeaveRoomRequest()
    )
}

/**
 * With no expiresAt the field is left null; otherwise the Date is converted at millisecond
 * precision.
 */
fun LanvarioApi.createRoomShareToken(roomSid: String, expiresAt: Date? = null): Single<CreateRoomShareTokenResponse> {
    return createRoomShareToken(
        roomSid = roomSid,
        request = CreateRoomShareTokenRequest(expiresAt = expiresAt?.toTimestamp())
    )
}

fun LanvarioApi.createSignedDownloadUrls(
    storageUrl: String,
    scope: ArtifactFile.Scope,
    scopeId: String,
    attachment: Boolean,
    filename: String

): Single<CreateSignedDownloadUrlResponse> {
    // Arguments are positional, so they must stay in the order of the
    // CreateSignedDownloadUrlRequest constructor. A single request is built despite the plural
    // name.
    return createSignedDownloadUrl(
        CreateSignedDownloadUrlRequest(
            storageUrl, scope, scopeId, attachment, filename)
    )
}

fun LanvarioApi.createStreemshot(
    roomSid: String,
    streemshotSid: String,
    requestedAt: Date,
    requestedByUserSid: String,
    requestedByDeviceSid: String,
    requestedForUserSid: String,
    requestedForDeviceSid: String
): Single<CreateStreemshotResponse> {
    // requestedAt is converted at millisecond precision.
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
 * pose defaults to null and featurePoints to an empty list, so a streemshot can be fulfilled with
 * only a storage URL.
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

fun  LanvarioApi.createMesh(
    roomSid: String,
    meshSid: String,
    name: String,
    streemshotSids: List<String>,
    companyCode: String? = null
): Single<CreateMeshResponse> {
    // This delegates to requestMesh, not createMesh. A null companyCode becomes an empty string.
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
 * The request body is empty; roomSid and meshSid identify the mesh.
 */
fun LanvarioApi.fulfillMesh(roomSid: String, meshSid: String): Single<FulfillMeshResponse> {
    return fulfillMesh(
        roomSid,
        meshSid,
        request = FulfillMeshRequest()
    )
}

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
 * Unlike the accept and cancel helpers, roomSid and invitationSid are sent both as call arguments
 * and inside the request body.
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

fun LanvarioApi.cancelRoomInvitation(roomSid: String, invitationSid: String, canceledByUserSid: String): Single<CancelRoomInvitationResponse> {
    return cancelRoomInvitation(
        roomSid = roomSid,
        invitationSid = invitationSid,
        request = CancelRoomInvitationRequest(
            canceledByUserSid = canceledByUserSid
        )
    )
}

fun LanvarioApi.createSignedUploadUrl(type: UploadType,
                                    group: String,
                                    sid: String,
                                    filename: String,
                                    companyCode: String? = null
): Single<CreateSignedUploadUrlResponse> {
    // Arguments are positional in constructor order. A null companyCode is sent as an empty
    // string.
    return createSignedUploadUrl(CreateSignedUploadUrlRequest(type, group, sid, filename, companyCode
            ?: ""))
}

/**
 * referenceId has a default but comes before the required fromUserSid, so callers must pass the
 * later arguments by name.
 */
fun LanvarioApi.sendInvitation(
    toUserName: String,
    companyCode: String,
    referenceId: String? = null,
    fromUserSid: String,
    phone: String? = null,
    deliveryType: DeliveryType
): Single<SendInvitationResponse> {
    // Arguments are positional and in a different order from this function's parameters. They must
    // follow the order of the SendInvitationRequest constructor, and null phone or referenceId is
    // sent as an empty string.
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
 * Splits epoch milliseconds into whole seconds and nanoseconds, so sub-millisecond precision is
 * never present. For example, 1,700,000,000,123 ms gives seconds 1,700,000,000 and nanos 123 *
 * 1,000,000 = 123,000,000. For non-negative input the nanos are at most 999,000,000, which fits in
 * an Int.
 */
private fun Date.toTimestamp() = time.let { timestamp ->
    Timestamp(timestamp / 1000, ((timestamp % 1000) * 1000000).toInt())
}
