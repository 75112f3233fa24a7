package pro.lanvario.sdk.internal.wall
