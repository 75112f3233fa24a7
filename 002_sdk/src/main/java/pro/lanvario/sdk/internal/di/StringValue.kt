/*
 * Koin qualifiers as enum constants; each constant's value string equals its own name.
 */
package pro.lanvario.sdk.internal.di

import org.koin.core.qualifier.Qualifier

enum class StringValue: Qualifier {

    ROOM_SID {
        override val value: String = "ROOM_SID"
    },
    TWILIO_ACCESS_TOKEN {
        override val value: String = "TWILIO_ACCESS_TOKEN"
    };
}
