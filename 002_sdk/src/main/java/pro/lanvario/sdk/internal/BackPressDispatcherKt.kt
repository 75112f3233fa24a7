package pro.lanvario.sdk.internal
