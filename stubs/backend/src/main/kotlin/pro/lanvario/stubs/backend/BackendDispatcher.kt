// Stand-in for the Lanvario REST backend: the endpoints that the SDK's jobs call, in the SDK's wire format.
package pro.lanvario.stubs.backend

import com.google.gson.JsonObject
import java.net.URLDecoder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import pbandk.Message
import pbandk.decodeFromByteArray
import pbandk.encodeToByteArray
import pro.lanvario.commons.model.proto.AcceptRoomInvitationRequest
import pro.lanvario.commons.model.proto.AcceptRoomInvitationResponse
import pro.lanvario.commons.model.proto.CancelRoomInvitationRequest
import pro.lanvario.commons.model.proto.CancelRoomInvitationResponse
import pro.lanvario.commons.model.proto.CompanySetting
import pro.lanvario.commons.model.proto.CreateRoomInvitationRequest
import pro.lanvario.commons.model.proto.CreateRoomInvitationResponse
import pro.lanvario.commons.model.proto.CreateRoomRequest
import pro.lanvario.commons.model.proto.CreateRoomResponse
import pro.lanvario.commons.model.proto.CreateRoomTokenRequest
import pro.lanvario.commons.model.proto.CreateRoomTokenResponse
import pro.lanvario.commons.model.proto.CreateSignedDownloadUrlRequest
import pro.lanvario.commons.model.proto.CreateSignedDownloadUrlResponse
import pro.lanvario.commons.model.proto.CreateSignedUploadUrlRequest
import pro.lanvario.commons.model.proto.CreateSignedUploadUrlResponse
import pro.lanvario.commons.model.proto.CreateUserTokensResponse
import pro.lanvario.commons.model.proto.DeliveryType
import pro.lanvario.commons.model.proto.GetAppResponse
import pro.lanvario.commons.model.proto.GetCompanyResponse
import pro.lanvario.commons.model.proto.GetCountriesResponse
import pro.lanvario.commons.model.proto.GetCurrentInvitationResponse
import pro.lanvario.commons.model.proto.GetUserByExternalUserIdResponse
import pro.lanvario.commons.model.proto.GetUserResponse
import pro.lanvario.commons.model.proto.GetUserTermsStatusResponse
import pro.lanvario.commons.model.proto.GrantTokenFromInvitationRequest
import pro.lanvario.commons.model.proto.GrantTokenFromInvitationResponse
import pro.lanvario.commons.model.proto.IdentifyUserRequest
import pro.lanvario.commons.model.proto.IdentifyUserResponse
import pro.lanvario.commons.model.proto.LanvarioRoomCredentials
import pro.lanvario.commons.model.proto.LeaveRoomRequest
import pro.lanvario.commons.model.proto.LeaveRoomResponse
import pro.lanvario.commons.model.proto.ListCompanyPublicSettingsResponse
import pro.lanvario.commons.model.proto.ListRoomParticipantsResponse
import pro.lanvario.commons.model.proto.RejectRoomInvitationRequest
import pro.lanvario.commons.model.proto.RejectRoomInvitationResponse
import pro.lanvario.commons.model.proto.Room
import pro.lanvario.commons.model.proto.RoomInvitation
import pro.lanvario.commons.model.proto.RoomParticipant
import pro.lanvario.commons.model.proto.SaveUserTermsStatusRequest
import pro.lanvario.commons.model.proto.SaveUserTermsStatusResponse
import pro.lanvario.commons.model.proto.SendInvitationRequest
import pro.lanvario.commons.model.proto.SendInvitationResponse
import pro.lanvario.commons.model.proto.UpdateDeviceRequest
import pro.lanvario.commons.model.proto.UpdateDeviceResponse
import pro.lanvario.commons.model.proto.UploadType
import pro.lanvario.commons.model.proto.User
import pro.lanvario.model.proto.AuthTokenResponse

/** Ends a request with an HTTP error status. */
class HttpError(val code: Int, message: String, val oauthError: String? = null) : Exception(message)

/**
 * Routes each request of [backend]'s server. `/auth/token` (form) and `/v1/auth/invitation` need no
 * token; `/storage/...` needs a valid signature; every other path is a LanvarioApi call and needs
 * `Authorization: Bearer <access token>` (401 when missing, unknown or expired).
 */
internal class BackendDispatcher(private val backend: LanvarioBackend) : Dispatcher() {
    private val state get() = backend.state

    override fun dispatch(request: RecordedRequest): MockResponse {
        val changes = mutableListOf<Message>()
        val response = try {
            synchronized(backend.lock) { route(request, changes) }
        } catch (e: HttpError) {
            if (e.oauthError != null) {
                json(e.code, JsonObject().apply { addProperty("error", e.oauthError); addProperty("error_description", e.message) })
            } else {
                MockResponse().setResponseCode(e.code).setHeader("Content-Type", "text/plain").setBody(e.message ?: "")
                    .apply { if (e.code == 401) setHeader("WWW-Authenticate", "Bearer error=\"invalid_token\"") }
            }
        }
        // Listeners run after the lock is released, so they may call back into the backend.
        changes.forEach { change -> backend.listeners.forEach { it(change) } }
        return response
    }

    private fun route(request: RecordedRequest, changes: MutableList<Message>): MockResponse {
        val url = request.requestUrl ?: throw HttpError(400, "No request URL")
        val path = url.pathSegments
        val method = request.method ?: ""
        state.requests += "$method ${url.encodedPath}"
        fun on(m: String, pattern: String): List<String>? {
            val parts = pattern.trim('/').split('/')
            if (m != method || parts.size != path.size) return null
            val captured = mutableListOf<String>()
            for ((part, segment) in parts.zip(path)) {
                if (part == "*") captured += segment else if (part != segment) return null
            }
            return captured
        }
        on("POST", "auth/token")?.let { return proto(token(form(request))) }
        on("POST", "v1/auth/invitation")?.let { return proto(invitationGrant(request.decode(GrantTokenFromInvitationRequest))) }
        if (path.firstOrNull() == "storage") return storage(request, url)
        // The SDK's log sink (ScribeLogger, JSON): kept.
        on("POST", "RecordLog")?.let {
            state.logs += request.body.readUtf8()
            return MockResponse().setResponseCode(200)
        }

        val caller = authenticate(request)
        on("GET", "v1/apps/*")?.let { (sid) ->
            return proto(GetAppResponse(state.apps[sid]?.app ?: throw HttpError(404, "No app $sid")))
        }
        on("PUT", "v1/devices/*")?.let { (sid) -> return proto(updateDevice(sid, request.decode(UpdateDeviceRequest))) }
        on("GET", "v1/users/*")?.let { (sid) -> return proto(GetUserResponse(user(sid))) }
        on("PUT", "v1/users/*")?.let { (sid) -> return proto(identifyUser(sid, request.decode(IdentifyUserRequest))) }
        on("POST", "v1/users/*/tokens")?.let { (sid) ->
            return proto(CreateUserTokensResponse(state.token("tw_").also { state.userTokens[it] = user(sid).sid }))
        }
        on("GET", "v1/users/*/terms-status")?.let { (sid) ->
            return proto(GetUserTermsStatusResponse(state.termsAccepted[user(sid).sid] ?: false))
        }
        on("PATCH", "v1/users/*/terms-status")?.let { (sid) ->
            val body = request.decode(SaveUserTermsStatusRequest)
            state.termsAccepted[user(sid).sid] = body.acceptedLatest
            return proto(SaveUserTermsStatusResponse())
        }
        on("GET", "v1/countries")?.let { return proto(GetCountriesResponse(state.countries.toList())) }
        on("GET", "v1/companies/*")?.let { (code) -> return proto(GetCompanyResponse(company(code))) }
        on("GET", "v1/companies/*/users/*")?.let { (code, externalUserId) ->
            val user = state.userByExternalId(company(code).sid, externalUserId)
                ?: throw HttpError(404, "No user $externalUserId in company $code")
            return proto(GetUserByExternalUserIdResponse(user))
        }
        on("GET", "v1/companies/*/public-settings")?.let { (code) ->
            val settings = state.companySettings[company(code).sid].orEmpty()
            return proto(ListCompanyPublicSettingsResponse(settings.map { (key, value) -> CompanySetting(key, value) }))
        }
        on("POST", "v1/rooms")?.let { return proto(createRoom(caller, request.decode(CreateRoomRequest), changes)) }
        on("GET", "v1/rooms/*/participants")?.let { (roomSid) ->
            return proto(ListRoomParticipantsResponse(room(roomSid).participants))
        }
        on("POST", "v1/rooms/*/participants/*/tokens")?.let { (roomSid, userSid) ->
            request.decode(CreateRoomTokenRequest)
            return proto(roomToken(roomSid, userSid, changes))
        }
        on("POST", "v1/rooms/*/participants/*/leave")?.let { (roomSid, userSid) ->
            request.decode(LeaveRoomRequest)
            return proto(leaveRoom(roomSid, userSid, changes))
        }
        on("POST", "v1/rooms/*/invitations")?.let { (roomSid) ->
            return proto(createRoomInvitation(roomSid, request.decode(CreateRoomInvitationRequest), changes))
        }
        on("POST", "v1/rooms/*/invitations/*/accept")?.let { (roomSid, sid) ->
            val by = request.decode(AcceptRoomInvitationRequest).acceptedByUserSid
            answerRoomInvitation(roomSid, sid, by, RoomInvitation.Status.ACCEPTED, changes)
            return proto(AcceptRoomInvitationResponse())
        }
        on("POST", "v1/rooms/*/invitations/*/reject")?.let { (roomSid, sid) ->
            val by = request.decode(RejectRoomInvitationRequest).rejectedByUserSid
            answerRoomInvitation(roomSid, sid, by, RoomInvitation.Status.REJECTED, changes)
            return proto(RejectRoomInvitationResponse())
        }
        on("POST", "v1/rooms/*/invitations/*/cancel")?.let { (roomSid, sid) ->
            val by = request.decode(CancelRoomInvitationRequest).canceledByUserSid
            answerRoomInvitation(roomSid, sid, by, RoomInvitation.Status.CANCELED, changes)
            return proto(CancelRoomInvitationResponse())
        }
        on("GET", "v1/invitations/current")?.let {
            val code = state.currentInvitationCode[caller.userSid] ?: throw HttpError(404, "No current invitation")
            return proto(GetCurrentInvitationResponse(state.invitations.getValue(code)))
        }
        on("POST", "v1/invitations/send")?.let { return proto(sendInvitation(request.decode(SendInvitationRequest))) }
        on("POST", "v1/uploads/signed-url")?.let { return proto(signedUploadUrl(caller, request.decode(CreateSignedUploadUrlRequest))) }
        on("POST", "v1/downloads/signed-url")?.let { return proto(signedDownloadUrl(request.decode(CreateSignedDownloadUrlRequest))) }
        throw HttpError(404, "No endpoint $method ${url.encodedPath}")
    }

    // ---- auth

    private fun form(request: RecordedRequest): Map<String, String> =
        request.body.readUtf8().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val name = pair.substringBefore('=')
            val value = pair.substringAfter('=', "")
            URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }

    /** `/auth/token`: grant_type password, urn:ietf:params:oauth:grant-type:jwt-bearer or refresh_token. */
    private fun token(form: Map<String, String>): AuthTokenResponse {
        val appSid = form["client_id"] ?: throw HttpError(400, "client_id missing", "invalid_request")
        val app = state.apps[appSid] ?: throw HttpError(401, "Unknown client $appSid", "invalid_client")
        return when (val grant = form["grant_type"]) {
            "password" -> {
                if (form["password"] != app.secret) throw HttpError(400, "Wrong app secret", "invalid_grant")
                val externalUserId = form["username"]?.takeIf { it.isNotEmpty() }
                    ?: throw HttpError(400, "username missing", "invalid_request")
                issueTokens(userFor(app, externalUserId, "", ""), appSid)
            }
            "urn:ietf:params:oauth:grant-type:jwt-bearer" -> {
                val claims = backend.idTokens.verify(form["assertion"] ?: "", appSid)
                    ?: throw HttpError(400, "Invalid id token", "invalid_grant")
                issueTokens(userFor(app, claims.externalUserId, claims.name, claims.email), appSid)
            }
            "refresh_token" -> {
                val refreshToken = form["refresh_token"] ?: ""
                val record = state.refreshTokens[refreshToken]?.takeIf { it.appSid == appSid }
                    ?: throw HttpError(400, "Unknown refresh token", "invalid_grant")
                issueTokens(state.users.getValue(record.userSid), appSid, refreshToken)
            }
            else -> throw HttpError(400, "Unsupported grant_type $grant", "unsupported_grant_type")
        }
    }

    /** The user of [app]'s company with [externalUserId], made on its first login. */
    private fun userFor(app: AppRecord, externalUserId: String, name: String, email: String): User =
        state.userByExternalId(app.companySid, externalUserId)
            ?: backend.newUser(app.companySid, externalUserId, name, email)

    private fun issueTokens(user: User, appSid: String, refreshToken: String? = null): AuthTokenResponse {
        val accessToken = state.token("at_")
        val lifetime = backend.accessTokenLifetimeSeconds
        state.accessTokens[accessToken] = AccessToken(user.sid, appSid, System.currentTimeMillis() + lifetime * 1000)
        val refresh = refreshToken ?: state.token("rt_").also { state.refreshTokens[it] = RefreshToken(user.sid, appSid) }
        return AuthTokenResponse(
            accessToken = accessToken,
            refreshToken = refresh,
            scope = "lanvario:user",
            tokenType = "Bearer",
            expiresIn = lifetime.toInt(),
            lanvarioUserId = user.sid,
            lanvarioCompanyId = user.companySid
        )
    }

    /** `/v1/auth/invitation`: logs in the invitee of an unexpired invitation (a user made on first use). */
    private fun invitationGrant(body: GrantTokenFromInvitationRequest): GrantTokenFromInvitationResponse {
        state.apps[body.appSid] ?: throw HttpError(400, "Unknown app ${body.appSid}")
        val invitation = state.invitations[body.invitationCode]?.takeIf { (it.expiresAt?.seconds ?: Long.MAX_VALUE) * 1000 > System.currentTimeMillis() }
            ?: throw HttpError(404, "No valid invitation ${body.invitationCode}")
        val inviteeSid = state.inviteeOf.getOrPut(invitation.code) {
            backend.newUser(invitation.companySid, "", invitation.toUserName, "").sid
        }
        state.currentInvitationCode[inviteeSid] = invitation.code
        val tokens = issueTokens(state.users.getValue(inviteeSid), body.appSid)
        return GrantTokenFromInvitationResponse(
            accessToken = tokens.accessToken,
            refreshToken = tokens.refreshToken,
            tokenType = tokens.tokenType,
            scope = tokens.scope,
            expiresIn = tokens.expiresIn,
            lanvarioUserId = tokens.lanvarioUserId,
            lanvarioCompanyId = tokens.lanvarioCompanyId
        )
    }

    private fun authenticate(request: RecordedRequest): AccessToken {
        val header = request.getHeader("Authorization") ?: throw HttpError(401, "No access token")
        if (!header.startsWith("Bearer ", ignoreCase = true)) throw HttpError(401, "No bearer token")
        val token = state.accessTokens[header.substring(7).trim()] ?: throw HttpError(401, "Unknown access token")
        if (token.expired || token.expiresAtMillis < System.currentTimeMillis()) throw HttpError(401, "Access token expired")
        return token
    }

    // ---- users, devices, companies

    private fun user(sid: String) = state.users[sid] ?: throw HttpError(404, "No user $sid")
    private fun company(codeOrSid: String) = state.company(codeOrSid) ?: throw HttpError(404, "No company $codeOrSid")
    private fun room(sid: String) = state.rooms[sid] ?: throw HttpError(404, "No room $sid")

    /** A device without a sid gets the sid of its app's device with the same deviceId, or a new one. */
    private fun updateDevice(pathSid: String, body: UpdateDeviceRequest): UpdateDeviceResponse {
        val device = body.device ?: throw HttpError(400, "No device")
        val sid = when {
            pathSid.isNotEmpty() -> pathSid.takeIf { it in state.devices } ?: throw HttpError(404, "No device $pathSid")
            else -> state.devices.values.firstOrNull { device.deviceId.isNotEmpty() && it.deviceId == device.deviceId && it.appId == device.appId }?.sid
                ?: state.sid("dv")
        }
        val stored = device.copy(sid = sid)
        state.devices[sid] = stored
        return UpdateDeviceResponse(stored)
    }

    /** Sets the profile fields that the request names (empty strings leave a field as it is). */
    private fun identifyUser(sid: String, body: IdentifyUserRequest): IdentifyUserResponse {
        val user = user(sid)
        if (body.deviceSid.isNotEmpty() && body.deviceSid !in state.devices) throw HttpError(404, "No device ${body.deviceSid}")
        state.users[sid] = user.copy(
            name = body.name.ifEmpty { user.name },
            email = body.email.ifEmpty { user.email },
            avatar = body.avatarUrl.ifEmpty { user.avatar },
            phone = body.phone.ifEmpty { user.phone },
            expert = body.isExpert
        )
        return IdentifyUserResponse(state.users.getValue(sid))
    }

    // ---- rooms

    private fun createRoom(caller: AccessToken, body: CreateRoomRequest, changes: MutableList<Message>): CreateRoomResponse {
        user(body.createdByUserSid.ifEmpty { caller.userSid })
        val room = Room(sid = state.sid("ro"), externalId = body.referenceId.ifEmpty { null })
        state.rooms[room.sid] = room
        changes += room
        return CreateRoomResponse(room)
    }

    /**
     * Makes the user an ACTIVE participant of an open room and hands out a token for the room's
     * video and wall (a closed room, or one whose invitation to the user still rings, gives a token
     * for its wall but no participant). The first room token of an invitee consumes the invitation
     * it logged in with.
     */
    private fun roomToken(roomSid: String, userSid: String, changes: MutableList<Message>): CreateRoomTokenResponse {
        val room = room(roomSid)
        val user = user(userSid)
        val ringing = state.roomInvitations.values.any {
            it.roomSid == roomSid && it.toUserSid == userSid && it.status == RoomInvitation.Status.PENDING
        }
        if (room.status != Room.Status.CLOSED && !ringing) {
            val participant = RoomParticipant(roomSid, userSid, user.externalSid, RoomParticipant.Status.ACTIVE)
            val updated = room.copy(participants = room.participants.filter { it.userSid != userSid } + participant)
            state.rooms[roomSid] = updated
            changes += updated
        }
        state.currentInvitationCode[userSid]?.let { code ->
            val invitation = state.invitations.getValue(code)
            if (!invitation.consumed) state.invitations[code] = invitation.copy(consumed = true, roomSid = invitation.roomSid.ifEmpty { roomSid })
        }
        val token = state.token("vt_")
        state.roomTokens[token] = roomSid to userSid
        return CreateRoomTokenResponse(LanvarioRoomCredentials(roomSid, token))
    }

    /** The participant LEFT; when no participant is ACTIVE any more the room is CLOSED. */
    private fun leaveRoom(roomSid: String, userSid: String, changes: MutableList<Message>): LeaveRoomResponse {
        val room = room(roomSid)
        val participant = room.participants.firstOrNull { it.userSid == userSid }
            ?: throw HttpError(404, "User $userSid is not in room $roomSid")
        val left = participant.copy(status = RoomParticipant.Status.LEFT)
        val participants = room.participants.map { if (it.userSid == userSid) left else it }
        val updated = room.copy(
            participants = participants,
            status = if (participants.none { it.status == RoomParticipant.Status.ACTIVE }) Room.Status.CLOSED else room.status
        )
        state.rooms[roomSid] = updated
        changes += updated
        return LeaveRoomResponse(left)
    }

    private fun createRoomInvitation(roomSid: String, body: CreateRoomInvitationRequest, changes: MutableList<Message>): CreateRoomInvitationResponse {
        room(roomSid)
        user(body.fromUserSid)
        val invitation = RoomInvitation(
            sid = state.sid("ri"),
            roomSid = roomSid,
            fromUserSid = body.fromUserSid,
            fromDeviceSid = body.fromDeviceSid,
            toUserSid = body.toUserSid,
            toUser = user(body.toUserSid),
            status = RoomInvitation.Status.PENDING
        )
        state.roomInvitations[invitation.sid] = invitation
        changes += invitation
        return CreateRoomInvitationResponse(invitation)
    }

    /** A PENDING invitation is accepted or rejected by its invitee, or canceled by its sender. */
    private fun answerRoomInvitation(roomSid: String, sid: String, byUserSid: String, status: RoomInvitation.Status, changes: MutableList<Message>) {
        val invitation = state.roomInvitations[sid]?.takeIf { it.roomSid == roomSid }
            ?: throw HttpError(404, "No invitation $sid in room $roomSid")
        val allowed = if (status == RoomInvitation.Status.CANCELED) invitation.fromUserSid else invitation.toUserSid
        if (byUserSid != allowed) throw HttpError(403, "User $byUserSid may not set invitation $sid to ${status.name}")
        if (invitation.status != RoomInvitation.Status.PENDING) throw HttpError(409, "Invitation $sid is ${invitation.status.name}")
        val updated = invitation.copy(status = status)
        state.roomInvitations[sid] = updated
        changes += updated
    }

    // ---- invitations

    private fun sendInvitation(body: SendInvitationRequest): SendInvitationResponse {
        state.sentInvitations += body
        val company = company(body.companyCode)
        user(body.fromUserSid)
        if (body.toUserName.isBlank()) throw HttpError(400, "toUserName missing")
        if (body.deliveryType == DeliveryType.SMS && body.phone.isEmpty()) throw HttpError(400, "phone missing for SMS")
        val invitation = backend.newInvitation(company.sid, body.fromUserSid, body.toUserName, body.referenceId, "")
        return SendInvitationResponse(invitation, "https://${backend.domain}/invite/${invitation.code}")
    }

    // ---- signed URLs and the storage they point at

    private fun signedUploadUrl(caller: AccessToken, body: CreateSignedUploadUrlRequest): CreateSignedUploadUrlResponse {
        if (body.type !is UploadType.STREEMSHOT && body.type !is UploadType.RECORDING) throw HttpError(400, "Bad upload type ${body.type}")
        if (body.group.isEmpty() || body.sid.isEmpty() || body.filename.isEmpty()) throw HttpError(400, "group, sid and filename are needed")
        val companyCode = body.companyCode.ifEmpty { company(user(caller.userSid).companySid).code }
        val storageUrl = backend.baseUrl.toHttpUrlOrNull()!!.newBuilder()
            .addPathSegment("storage").addPathSegment(body.type.name!!.lowercase()).addPathSegment(companyCode)
            .addPathSegment(body.group).addPathSegment(body.sid).addPathSegment(body.filename)
            .build()
        return CreateSignedUploadUrlResponse(uploadUrl = sign(storageUrl, "PUT", null), storageUrl = storageUrl.toString())
    }

    private fun signedDownloadUrl(body: CreateSignedDownloadUrlRequest): CreateSignedDownloadUrlResponse {
        val storageUrl = body.storageUrl.toHttpUrlOrNull()?.takeIf {
            it.host == backend.host && it.port == backend.port && it.pathSegments.firstOrNull() == "storage"
        } ?: throw HttpError(400, "Not a storage URL: ${body.storageUrl}")
        if (storageUrl.encodedPath !in state.files) throw HttpError(404, "No file at ${body.storageUrl}")
        val attachment = if (body.attachment) body.filename.ifEmpty { storageUrl.pathSegments.last() } else null
        return CreateSignedDownloadUrlResponse(sign(storageUrl, "GET", attachment))
    }

    private fun sign(storageUrl: HttpUrl, method: String, attachment: String?): String {
        val expires = System.currentTimeMillis() / 1000 + 3600
        return storageUrl.newBuilder()
            .addQueryParameter("expires", expires.toString())
            .apply { if (attachment != null) addQueryParameter("attachment", attachment) }
            .addQueryParameter("signature", signature(method, storageUrl.encodedPath, expires.toString(), attachment))
            .build().toString()
    }

    private fun signature(method: String, path: String, expires: String, attachment: String?): String =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(backend.urlSecret, "HmacSHA256")) }
            .doFinal("$method\n$path\n$expires\n${attachment ?: ""}".toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** PUT keeps the bytes (200), GET gives them back; both need an unexpired signature made for that method. */
    private fun storage(request: RecordedRequest, url: HttpUrl): MockResponse {
        val expires = url.queryParameter("expires") ?: throw HttpError(403, "Unsigned storage URL")
        val attachment = url.queryParameter("attachment")
        if (url.queryParameter("signature") != signature(request.method ?: "", url.encodedPath, expires, attachment) ||
            (expires.toLongOrNull() ?: 0) * 1000 < System.currentTimeMillis()
        ) throw HttpError(403, "Bad or expired signature")
        return when (request.method) {
            "PUT" -> {
                state.files[url.encodedPath] = StoredFile(request.body.readByteArray(), request.getHeader("Content-Type"))
                MockResponse().setResponseCode(200)
            }
            else -> {
                val file = state.files[url.encodedPath] ?: throw HttpError(404, "No file")
                MockResponse().setResponseCode(200).setBody(Buffer().write(file.bytes))
                    .apply { file.contentType?.let { setHeader("Content-Type", it) } }
                    .apply { if (attachment != null) setHeader("Content-Disposition", "attachment; filename=\"$attachment\"") }
            }
        }
    }

    // ---- wire format

    private fun <T : Message> RecordedRequest.decode(companion: Message.Companion<T>): T = try {
        companion.decodeFromByteArray(body.readByteArray())
    } catch (e: Exception) {
        throw HttpError(400, "Body is not a protobuf ${companion::class.java.enclosingClass?.simpleName}: $e")
    }

    private fun proto(message: Message) = MockResponse().setResponseCode(200)
        .setHeader("Content-Type", "application/protobuf")
        .setBody(Buffer().write(message.encodeToByteArray()))

    private fun json(code: Int, body: JsonObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(body.toString())
}
