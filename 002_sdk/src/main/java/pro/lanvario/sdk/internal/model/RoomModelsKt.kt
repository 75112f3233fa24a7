package pro.lanvario.sdk.internal.model
