package pro.lanvario.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import androidx.annotation.MainThread
import androidx.annotation.RawRes
import androidx.core.util.Consumer
import androidx.fragment.app.Fragment
import kotlinx.android.parcel.Parcelize
import pro.lanvario.sdk.internal.LanvarioImpl
import java.io.Serializable
import java.util.Date
import java.util.Objects

/**
 * Entry point for interacting with Lanvario's SDK.
 */
public abstract class Lanvario protected constructor() {

    /**
     * Logs a user in with a Lanvario invitation code. The result is delivered to [resultCallback].
     */
    abstract fun login(
        invitationCode: String,
        isExpert: Boolean,
        resultCallback: (result: LoginInvitationResult) -> Unit
    )

    /**
     * Checks whether the given [Feature]s are supported on this device.
     * The result is delivered to [resultCallback].
     */
    abstract fun checkSupport(
        resultCallback: Consumer<FeatureSupportResult>,
        vararg feature: Feature,
    )

    /**
     * A call that leaves out errorCallback resolves to this overload, because Kotlin prefers the
     * candidate that fills no parameter from a default. Passing errorCallback, for example as a
     * trailing lambda, is what selects the newer overload.
     */
    @Deprecated(
        message = "As of v1.1.0, please use new method with errorCallback",
        replaceWith = ReplaceWith("startLanvarioActivity(currentActivity, localParticipantSessionConfig, remoteParticipant) { error -> }"),
    )
    @MainThread
    abstract fun startLanvarioActivity(
        currentActivity: Activity,
        localParticipantSessionConfig: SessionConfig,
        remoteParticipant: ParticipantRequest? = null
    )

    /**
     * Starts the Lanvario activity from [currentActivity], optionally with a [remoteParticipant].
     * Must be called from the main thread. Errors are passed to [errorCallback].
     */
    @MainThread
    abstract fun startLanvarioActivity(
        currentActivity: Activity,
        localParticipantSessionConfig: SessionConfig,
        remoteParticipant: ParticipantRequest? = null,
        errorCallback: ((Throwable) -> Unit)? = null
    )

    /**
     * Same resolution rule as the Activity variant: leave out errorCallback and this deprecated
     * overload is the one called.
     */
    @Deprecated(
        message = "As of v1.1.0, please use new method with errorCallback",
        replaceWith = ReplaceWith("startLanvarioActivity(currentFragment, localParticipantSessionConfig, remoteParticipant) { error -> }"),
    )
    @MainThread
    abstract fun startLanvarioActivity(
        currentFragment: Fragment,
        localParticipantSessionConfig: SessionConfig,
        remoteParticipant: ParticipantRequest? = null
    )

    /**
     * Starts the Lanvario activity from [currentFragment], optionally with a [remoteParticipant].
     * Must be called from the main thread. Errors are passed to [errorCallback].
     */
    @MainThread
    abstract fun startLanvarioActivity(
        currentFragment: Fragment,
        localParticipantSessionConfig: SessionConfig,
        remoteParticipant: ParticipantRequest? = null,
        errorCallback: ((Throwable) -> Unit)? = null
    )

    /**
     * Starts the Lanvario activity for the given [invitation] from [currentActivity].
     * Must be called from the main thread. Errors are passed to [errorCallback].
     */
    @MainThread
    abstract fun startLanvarioActivity(
        currentActivity: Activity,
        invitation: LanvarioInvitation,
        localParticipantSessionConfig: SessionConfig,
        errorCallback: ((Throwable) -> Unit)? = null
    )

    /**
     * Starts the Lanvario activity for the given [invitation] from [currentFragment].
     * Must be called from the main thread. Errors are passed to [errorCallback].
     */
    @MainThread
    abstract fun startLanvarioActivity(
        currentFragment: Fragment,
        invitation: LanvarioInvitation,
        localParticipantSessionConfig: SessionConfig,
        errorCallback: ((Throwable) -> Unit)? = null
    )

    @Deprecated(
        message = "As of v1.1.0, please use new login(invitationCode, isExpert, resultCallback) and use returned invitation to call new startLanvarioActivity(currentActivity, invitation, localParticipantSessionConfig, errorCallback)"
    )
    @MainThread
    abstract fun startLanvarioActivityForInvitation(
        invitationCode: String,
        currentActivity: Activity,
        localParticipantSessionConfig: SessionConfig,
    )

    @Deprecated(
        message = "As of v1.1.0, please use new login(invitationCode, isExpert, resultCallback) and use returned invitation to call new startLanvarioActivity(currentFragment, invitation, localParticipantSessionConfig, errorCallback)"
    )
    @MainThread
    abstract fun startLanvarioActivityForInvitation(
        invitationCode: String,
        currentFragment: Fragment,
        localParticipantSessionConfig: SessionConfig,
    )

    /**
     * Shows a dialog in the app to allow the local user to accept or decline the given
     * [LanvarioInvitation]. The outcome is delivered to [resultCallback].
     *
     * This should be called from the main thread, in an Activity context.
     */
    @LanvarioBeta
    @MainThread
    abstract fun showInvitationDialog(
        lanvarioInvitation: LanvarioInvitation,
        currentActivity: Activity,
        resultCallback: ((InvitationDialogResult) -> Unit)? = null
    )

    /**
     * Shows a dialog in the app to allow the local user to accept or decline the given
     * [LanvarioInvitation]. The outcome is delivered to [resultCallback].
     *
     * This should be called from the main thread, in a Fragment context.
     */
    @LanvarioBeta
    @MainThread
    abstract fun showInvitationDialog(
        lanvarioInvitation: LanvarioInvitation,
        currentFragment: Fragment,
        resultCallback: ((InvitationDialogResult) -> Unit)? = null
    )

    /**
     * Starts a tutorial gallery built using the given [tutorials].
     *
     * This should be called from the main thread, in an Activity context.
     * You can provide an [errorCallback] to be called.
     */
    @LanvarioBeta
    @MainThread
    abstract fun openTutorial(
        currentActivity: Activity,
        tutorials: List<ByteArray>,
        errorCallback: ((Throwable) -> Unit)? = null
    )

    /**
     * Starts a tutorial gallery built using the given [tutorial] byte arrays.
     *
     * This should be called from the main thread, in an Activity context.
     * You can provide an [errorCallback] to be called.
     */
    @LanvarioBeta
    @MainThread
    fun openTutorial(
        currentActivity: Activity,
        tutorial: Array<ByteArray>,
        errorCallback: ((Throwable) -> Unit)? = null,
    ) = openTutorial(currentActivity, tutorial.asList(), errorCallback)

    /**
     * Starts a tutorial gallery built with the given raw [resourceId] files. Each resource is read
     * into a [ByteArray] that's then processed as a single tutorial.
     *
     * This should be called from the main thread, in an Activity context.
     * You can provide an [errorCallback] to be called.
     */
    @LanvarioBeta
    @MainThread
    fun openTutorial(
        currentActivity: Activity,
        @RawRes resourceId: IntArray,
        errorCallback: ((Throwable) -> Unit)? = null,
    ) {
        // Every resource is read fully into memory before delegating. A missing resource or a read
        // failure is therefore thrown to the caller rather than passed to errorCallback, and no
        // gallery opens. An empty array still delegates, with an empty list.
        val tutorials = resourceId.map {
            // use closes each stream, including when readBytes throws.
            currentActivity.resources.openRawResource(it).use { input ->
                input.readBytes()
            }
        }
        openTutorial(currentActivity, tutorials, errorCallback)
    }

    /**
     * Starts a tutorial gallery built using the given [tutorials].
     *
     * This should be called from the main thread, in a Fragment context.
     * You can provide an [errorCallback] to be called.
     */
    @LanvarioBeta
    @MainThread
    abstract fun openTutorial(
        currentFragment: Fragment,
        tutorials: List<ByteArray>,
        errorCallback: ((Throwable) -> Unit)?
    )

    /**
     * Starts a tutorial gallery built using the given [tutorial] byte arrays.
     *
     * This should be called from the main thread, in a Fragment context.
     * You can provide an [errorCallback] to be called.
     */
    @LanvarioBeta
    @MainThread
    fun openTutorial(
        currentFragment: Fragment,
        tutorial: Array<ByteArray>,
        errorCallback: ((Throwable) -> Unit)?
    ) = openTutorial(currentFragment, tutorial.asList(), errorCallback)

    /**
     * Starts a tutorial gallery built with the given raw [resourceId] files. Each resource is read
     * into a [ByteArray] that's then processed as a single tutorial.
     *
     * This should be called from the main thread, in a Fragment context.
     * You can provide an [errorCallback] to be called.
     */
    @LanvarioBeta
    @MainThread
    fun openTutorial(
        currentFragment: Fragment,
        @RawRes resourceId: IntArray,
        errorCallback: ((Throwable) -> Unit)?,
    ) {
        // Fragment.resources throws IllegalStateException when the fragment is not attached to a
        // context. As with the Activity variant, read failures are thrown here and bypass
        // errorCallback.
        val tutorials = resourceId.map {
            currentFragment.resources.openRawResource(it).use { input ->
                input.readBytes()
            }
        }
        openTutorial(currentFragment, tutorials, errorCallback)
    }

    /**
     * Returns the Lanvario exit code carried by an activity result, if any.
     */
    abstract fun getExitCode(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): String?

    /**
     * Returns the required permissions that are not yet granted in [context].
     */
    abstract fun getMissingPermissions(context: Context): List<String>

    /**
     * Permissions required by the Lanvario SDK.
     */
    abstract val requiredPermissions: List<String>

    /**
     * Resets this instance; called by [shutdown].
     */
    internal abstract fun reset()

    /**
     * Logs out the current user.
     */
    abstract fun logout()

    /**
     * Logs in the user described by [userProfile].
     * The result is delivered to [resultCallback] when provided.
     */
    abstract fun login(
        userProfile: UserProfile,
        resultCallback: ((result: LoginCompletionResult) -> Unit)? = null
    )

    /**
     * Fetches the list of supported countries.
     * The results are emitted through [resultCallback] as [SupportedCountriesResult].
     */
    abstract fun getSupportedCountries(resultCallback: (result: SupportedCountriesResult) -> Unit)

    /**
     * Creates a [LanvarioInvitation] given the destination user's name in [toUserName].
     * The result is delivered to [resultCallback] as [CreateInvitationResult].
     */
    abstract fun createInvitation(
        toUserName: String,
        referenceId: String? = null,
        phone: String? = null,
        invitationType: InvitationType,
        resultCallback: (result: CreateInvitationResult) -> Unit
    )

    @LanvarioInternal
    abstract fun getCompanySettings(
        companyCode: String,
        resultCallback: (result: CompanySettingsResult) -> Unit
    )

    /**
     * Verifies whether the current user has accepted the terms.
     * The results are emitted through [resultCallback] as [VerifyTermsResult].
     */
    @LanvarioInternal
    abstract fun verifyTerms(resultCallback: (result: VerifyTermsResult) -> Unit)

    /**
     * Records whether the current user [accepts] the terms.
     * The results are emitted through [resultCallback] as [AcceptTermsResult].
     */
    @LanvarioInternal
    abstract fun acceptTerms(
        accepts: Boolean,
        resultCallback: (result: AcceptTermsResult) -> Unit
    )

    public class Environment private constructor(
        internal val domain: String,
        internal val swaVanityDomain: String?,
        internal val swacVanityDomain: String?,
    ) {
        // The vanity domains stay null here, so such an environment matches subdomains of domain
        // only. Only the constants below carry vanity domains.
        public constructor(domain: String) : this(domain, null, null)

        // All three domains take part in equality, while toString shows only domain. So
        // Environment("prod-us.lanvario.cloud") is not equal to PROD_US, even though both print the
        // same.
        override fun equals(other: Any?): Boolean =
            other is Environment &&
                    other.domain == domain &&
                    other.swaVanityDomain == swaVanityDomain &&
                    other.swacVanityDomain == swacVanityDomain

        override fun hashCode(): Int =
            Objects.hash(domain, swaVanityDomain, swacVanityDomain)

        override fun toString(): String = "Environment(domain=\"$domain\", ...)"

        // Matching needs a leading dot, so only subdomains count. With PROD_US, "api.lanvario.me"
        // gives true, while "lanvario.me", "prod-us.lanvario.cloud" and "xstreem.me" all give false.
        fun includesDomain(domain: String?): Boolean = when {
            // A null host is never included.
            domain == null -> false
            else -> domain.endsWith(".${this.domain}") ||
                    (swaVanityDomain != null && domain.endsWith(".$swaVanityDomain")) ||
                    (swacVanityDomain != null && domain.endsWith(".$swacVanityDomain"))
        }

        // SANDBOX sets no vanity domains, so includesDomain matches only subdomains of its domain.
        public companion object {
            @JvmField
            public val SANDBOX: Environment = Environment(domain = "sandbox.lanvario.cloud")

            /**
             * Production environment hosted in the US.
             */
            @JvmField
            public val PROD_US: Environment = Environment(
                domain = "prod-us.lanvario.cloud",
                swaVanityDomain = "streempro.app",
                swacVanityDomain = "lanvario.me"
            )

            @JvmField
            public val DEV: Environment = Environment(
                domain = "dev.lanvario.cloud",
                swaVanityDomain = "swa.lanvario.team",
                swacVanityDomain = "swac.lanvario.team",
            )
        }
    }

    /**
     * Subclass constructors are internal, so outside the module a User comes only from the factory
     * methods in the companion.
     */
    public sealed class User {
        public class WithUserId internal constructor(public val userId: String) : User()
        public class WithIdToken internal constructor(public val idToken: String) : User()
        public class WithInvitationCode internal constructor(public val invitationCode: String) : User()

        public companion object {

            /**
             * Identifies the user by a user id.
             */
            @JvmStatic
            public fun withUserId(userId: String): User = WithUserId(userId)

            /**
             * Identifies the user by an ID token.
             */
            @JvmStatic
            public fun withIdToken(idToken: String): User = WithIdToken(idToken)

            @JvmStatic
            public fun withInvitationCode(invitationCode: String): User = WithInvitationCode(invitationCode)
        }
    }

    /**
     * As a data class, equality covers user and every optional field. The User subclasses are not
     * data classes, so two profiles built from separate User objects holding the same id are not
     * equal.
     */
    public data class UserProfile(
        public val user: User,
        public val expert: Boolean,
        public val name: String? = null,
        public val avatarUrl: String? = null,
        public val email: String? = null,
        public val phone: String? = null
    ) {
        /**
         * Setters are private, so values change only through the fluent methods. Passing null to
         * one of them clears that field.
         */
        public class Builder(public val user: User, public val expert: Boolean) {
            public var name: String? = null
                private set
            public var avatarUrl: String? = null
                private set
            public var email: String? = null
                private set
            public var phone: String? = null
                private set

            public fun name(name: String?): Builder = apply {
                this.name = name
            }

            public fun avatarUrl(avatarUrl: String?): Builder = apply {
                this.avatarUrl = avatarUrl
            }

            public fun email(email: String?): Builder = apply {
                this.email = email
            }

            public fun phone(phone: String?): Builder = apply {
                this.phone = phone
            }

            /**
             * This reads the current fields on each call, so a builder can be reused. Later
             * changes to the builder do not affect profiles already built.
             */
            public fun build(): UserProfile =
                UserProfile(user, expert, name, avatarUrl, email, phone)
        }

        public companion object {
            @JvmStatic
            public fun builder(user: User, expert: Boolean): Builder = Builder(user, expert)
        }
    }

    public data class Configuration(
        val application: Application,
        val appId: CharSequence,
        val appSecret: CharSequence? = null,
        val environment: Environment? = null,
    ) {
        /**
         * This is declared in the body, so it is left out of the data class equals, hashCode,
         * toString and copy. A copy() of a Configuration has no listener.
         */
        @Deprecated("globalErrorListener will be removed in a future release")
        public var globalErrorListener: ((error: Throwable) -> Unit)? = null

        @Deprecated(
            "This constructor is deprecated, please use base constructor",
            ReplaceWith("Configuration(application, appId, appSecret, environment)")
        )
        /**
         * errorListener has no default, so only a call that passes it reaches this constructor.
         * Four-argument calls go to the primary one.
         */
        public constructor(
            application: Application,
            appId: CharSequence,
            appSecret: CharSequence? = null,
            environment: Environment? = null,
            errorListener: ((error: Throwable) -> Unit)?
        ) : this(application, appId, appSecret, environment) {
            // This runs after the primary constructor has set the other properties.
            this.globalErrorListener = errorListener
        }

        /**
         * Leaving appSecret or environment unset gives null in the built Configuration.
         */
        public class Builder(public val application: Application, public val appId: CharSequence) {
            public var appSecret: CharSequence? = null
                private set
            public var environment: Environment? = null
                private set

            /**
             * This takes a non-null value, so a builder's appSecret can be set but not cleared
             * back to null. The same holds for environment.
             */
            public fun appSecret(appSecret: CharSequence): Builder = apply {
                this.appSecret = appSecret
            }

            /**
             * Sets the [Environment] whose backend services the SDK uses.
             */
            public fun environment(environment: Environment): Builder = apply {
                this.environment = environment
            }

            public fun build(): Configuration =
                Configuration(application, appId, appSecret, environment)
        }

        public companion object {
            @JvmStatic
            public fun builder(application: Application, appId: CharSequence): Builder =
                Builder(application, appId)
        }
    }

    /**
     * Parcelize writes the primary constructor property impl, which is what a parceled
     * SessionConfig carries.
     */
    @Parcelize
    public class SessionConfig internal constructor(
        internal val impl: pro.lanvario.sdk.internal.SessionConfig,
    ) : Parcelable {

        /**
         * SessionConfig is final, so the class check only rejects null and other types. Equality
         * then rests on impl alone, matching hashCode.
         */
        override fun equals(other: Any?): Boolean = when {
            this === other -> true
            javaClass != other?.javaClass -> false
            else -> impl == (other as SessionConfig).impl
        }

        override fun hashCode(): Int = impl.hashCode()

        /**
         * This prints the label of impl, not the wrapper's fields.
         */
        override fun toString(): String = impl.label

        /**
         * This returns a new wrapper around impl.copy(...). The receiver, including the shared
         * constants below, keeps its original impl.
         */
        @LanvarioInternal
        public fun debuggable(): SessionConfig = SessionConfig(impl.copy(debug = true))

        public companion object {
            @JvmField
            public val LOCAL_CUSTOMER: SessionConfig =
                SessionConfig(pro.lanvario.sdk.internal.SessionConfig.LOCAL_CUSTOMER)

            @JvmField
            public val ONSITE_CUSTOMER: SessionConfig =
                SessionConfig(pro.lanvario.sdk.internal.SessionConfig.ONSITE_CUSTOMER)

            @JvmField
            public val REMOTE_PRO: SessionConfig =
                SessionConfig(pro.lanvario.sdk.internal.SessionConfig.REMOTE_PRO)

            @JvmField
            public val ONSITE_PRO: SessionConfig =
                SessionConfig(pro.lanvario.sdk.internal.SessionConfig.ONSITE_PRO)
        }
    }

    /**
     * Parceling also writes the nested SessionConfig through its own Parcelable implementation.
     */
    @Parcelize
    public data class ParticipantRequest(
        val remoteUserId: String,
        val sessionConfig: SessionConfig
    ) : Parcelable

    /**
     * Result of logging in with an invitation code through [Lanvario.login].
     */
    public sealed class LoginInvitationResult {
        public data class LoggedIn(public val invitation: LanvarioInvitation) : LoginInvitationResult()

        public sealed class Error : LoginInvitationResult() {
            /**
             * The invitation has already been consumed.
             */
            public object InvitationConsumed : Error()

            /**
             * The invitation is not valid.
             */
            public object InvitationInvalid : Error()

            public data class UnexpectedError(public val error: Throwable) : Error()
        }
    }

    public sealed class InvitationDialogResult {
        public data class Error(public val error: Throwable) : InvitationDialogResult()
        /**
         * These are not data classes, so two results with the same invitationCode compare unequal.
         * Compare invitationCode rather than the result instances.
         */
        public class InviteAccepted(public val invitationCode: String) : InvitationDialogResult()
        public class InviteDeclined(public val invitationCode: String) : InvitationDialogResult()
    }

    /**
     * Result of logging in with a [UserProfile] through [Lanvario.login].
     */
    public sealed class LoginCompletionResult {
        public object LoggedIn : LoginCompletionResult()
        public data class Error(public val error: Throwable) : LoginCompletionResult()
    }

    /**
     * Result of [Lanvario.getSupportedCountries]. An [Error] instance is returned on errors.
     */
    public sealed class SupportedCountriesResult {
        public data class SupportedCountries(
            public val countries: List<Country>
        ) : SupportedCountriesResult()

        public data class Error(public val error: Throwable) : SupportedCountriesResult()
    }

    /**
     * Result of [Lanvario.createInvitation], or an error wrapped in [Error].
     */
    public sealed class CreateInvitationResult {
        public data class InvitationCreated(
            public val invitation: LanvarioInvitation
        ) : CreateInvitationResult()

        public sealed class Error : CreateInvitationResult() {
            /**
             * This is a plain class, unlike the data class errors elsewhere, so equality is by
             * identity.
             */
            public class UnexpectedError(
                public val error: Throwable
            ) : Error()

            public object InvalidUserName : Error()
            public object InvalidPhoneNumber : Error()
        }
    }

    /**
     * Result of [Lanvario.checkSupport].
     */
    public sealed class FeatureSupportResult {
        public object IsSupported : FeatureSupportResult()
        public object NotSupported : FeatureSupportResult()
        public data class Error(public val error: Throwable) : FeatureSupportResult()
    }

    @LanvarioInternal
    public sealed class CompanySettingsResult {
        public data class Success(
            public val companySettings: LanvarioCompanySettings
        ) : CompanySettingsResult()

        public data class Error(
            public val error: Throwable
        ) : CompanySettingsResult()
    }

    @LanvarioInternal
    public sealed class VerifyTermsResult {
        public object UserTermsAccepted : VerifyTermsResult()
        public object UserTermsNotAccepted : VerifyTermsResult()
        public data class Error(
            val error: Throwable
        ) : VerifyTermsResult()
    }

    @LanvarioInternal
    public sealed class AcceptTermsResult {
        public object Success : AcceptTermsResult()
        public data class Error(
            val error: Throwable
        ) : AcceptTermsResult()
    }

    @LanvarioInternal
    public data class LanvarioUserAgreement(
        val termsAndConditionsUrl: String?,
        val privacyPolicyUrl: String?,
    )

    @LanvarioInternal
    public data class LanvarioCompanySettings(
        val userAgreement: LanvarioUserAgreement,
    )

    public data class Country constructor(
        public val callingCode: String,
        public val isoCode: String,
        public val countryName: String,
    )

    /**
     * Invitation to a Lanvario session, identified by [invitationCode].
     */
    public data class LanvarioInvitation constructor(
        public val invitationCode: String,
        public val url: String,
        public val fromName: String,
        public val fromRemoteId: String? = null,
        public val fromPhotoURL: String? = null,
        public val fromCompanyCode: String? = null,
        public val fromCompanyName: String? = null,
        public val fromCompanyLogoURL: String? = null,
        public val toName: String,
        public val toPhone: String? = null,
        public val expiresAt: Date?,
        public val invitationType: InvitationType? = null,
    ) : Serializable

    public enum class InvitationType {
        LINK, PHONE
    }

    public enum class Feature {
        AR,
        TUTORIAL
    }

    /**
     * initialize replaces the stored instance on every call without resetting the previous one.
     * Only shutdown calls reset.
     */
    public companion object {
        /**
         * Initializes the static singleton instance and returns it for optional later use.
         */
        @JvmStatic
        public fun initialize(configuration: Configuration): Lanvario =
            LanvarioImpl(configuration).also { instance = it }

        /**
         * @throws IllegalStateException if Lanvario is not initialized
         */
        @JvmStatic
        @Throws(IllegalStateException::class)
        public fun get(): Lanvario = checkNotNull(instance) {
            "Lanvario.get() called before Lanvario.initialize()"
        }

        @JvmStatic
        public fun shutdown() {
            // The safe call makes shutdown a no-op when nothing was initialized. reset runs before
            // the reference is dropped, and get() throws afterwards until initialize is called
            // again.
            instance?.reset()
            instance = null
        }

        /**
         * These are compile-time constants, so callers inline their values. A changed value
         * reaches a caller only after that caller recompiles.
         */
        public const val EXTRA_EXIT_CODE: String = "pro.lanvario.sdk.EXTRA_EXIT_CODE"
        public const val EXIT_CODE_EXIT: String = "lanvario:room:exit"
        public const val EXIT_CODE_HELP: String = "lanvario:room:help"
        public const val EXIT_CODE_ERROR: String = "lanvario:error"

        /**
         * This is written by initialize and shutdown only; get() throws while it is null.
         */
        private var instance: Lanvario? = null
    }
}
