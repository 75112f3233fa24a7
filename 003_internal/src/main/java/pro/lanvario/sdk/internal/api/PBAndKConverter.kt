/*
 * Declares file-private media type strings for JSON and binary protobuf.
 */
package pro.lanvario.sdk.internal.api

private const val jsonMediaType = "application/json"
private const val protobufMediaType = "application/protobuf"
