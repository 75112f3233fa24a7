/*
 * Supplies an OkHttp interceptor for test runs whose intercept throws IllegalStateException on
 * every request, so any chain containing it fails on the first call. The private helpers still let
 * the real request proceed, then rewrite the returned response's code, protocol, message, body or
 * content-type header. Canned room and room-token messages are built from fixed test constants.
 */
package pro.lanvario.sdk.internal.api

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import pro.lanvario.commons.model.proto.CreateRoomResponse
import pro.lanvario.commons.model.proto.CreateRoomTokenResponse
import pro.lanvario.commons.model.proto.Room
import pro.lanvario.commons.model.proto.LanvarioRoomCredentials

/**Implementation of [Interceptor] meant to mock Http Calls
 * for tests and DEBUG purpose; it currently rejects every request.
 */
internal class MockInterceptor : Interceptor {

    private val protobufMediaType = "application/protobuf".toMediaType()
    private val jsonMediaType = "application/json".toMediaType()

    /**
     * Throws before chain.proceed, so no request goes past this interceptor.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        throw IllegalStateException("MockInterceptor is only meant for testing purposes " +
                "and bound to be used only with DEBUG mode")
    }

    /**
     * Keeps the real response's headers and body and overrides only its status code, such as 404,
     * and its protocol.
     */
    private fun errorResponse(chain: Interceptor.Chain, httpErrorCode: Int): Response {
        return chain.proceed(chain.request())
            .newBuilder()
            .code(httpErrorCode)
            .protocol(Protocol.HTTP_2)
            .build()
    }

    /**
     * An OkHttp request body can only be written out, so it is copied into an okio Buffer first; a
     * request without a body raises IllegalArgumentException.
     */
    private fun requestBodyByteArray(chain: Interceptor.Chain): ByteArray {
        return chain.request().body?.let { requestBody ->
            val buffer = Buffer()
            requestBody.writeTo(buffer)
            // This return exits requestBodyByteArray straight from inside let, so the elvis branch
            // runs only when body is null.
            return buffer.readByteArray()
        } ?: throw IllegalArgumentException("RequestBody not found for request ${chain.request()}")
    }

    /**
     * Swaps in the given protobuf bytes and forces status 200; addHeader appends content-type
     * rather than replacing an existing header.
     */
    private fun toProtobufResponse(bytes: ByteArray, chain: Interceptor.Chain): Response {
        return chain.proceed(chain.request())
            .newBuilder()
            .code(200)
            .protocol(Protocol.HTTP_2)
            .body(bytes.toResponseBody(protobufMediaType))
            .addHeader("content-type", "application/protobuf")
            .build()
    }

    @Suppress("SameParameterValue")
    private fun toResponse(message: String, chain: Interceptor.Chain): Response {
        // The same string serves as both the HTTP reason message and the JSON body.
        return chain.proceed(chain.request())
            .newBuilder()
            .code(200)
            .protocol(Protocol.HTTP_2)
            .message(message)
            .body(message.toResponseBody(jsonMediaType))
            .addHeader("content-type", "application/json")
            .build()
    }

    private fun createRoomResponse(userSid: String?): CreateRoomResponse {
        return CreateRoomResponse(room = Room(sid = ROOM_SID, externalId = userSid))
    }

    companion object {
        private const val ROOM_SID = "TEST_ROOM_SID"
        private const val ROOM_TOKEN = "TEST_TOKEN"
        private const val METHOD_POST = "POST"
    }

    /**
     * Uses the same ROOM_SID as createRoomResponse, so the token and room responses point at one
     * room.
     */
    private val createRoomTokenResponse = CreateRoomTokenResponse(
        credentials = LanvarioRoomCredentials(
            roomSid = ROOM_SID,
            livekitToken = ROOM_TOKEN
        )
    )
}
