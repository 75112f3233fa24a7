package pro.lanvario.sdk.internal.tutorial
