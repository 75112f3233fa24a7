package pro.lanvario.sdk.internal.telecom
