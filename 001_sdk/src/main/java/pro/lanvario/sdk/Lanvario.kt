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

/**
 * Represents the Lanvario SDK
 */
abstract class Lanvario protected constructor()
{
	companion object
	{
		/** Key [Intent.getExtras] uses to store the room exit code */
		const val EXTRA_EXIT_CODE = "pro.lanvario.sdk.EXTRA_EXIT_CODE"

		/** Value of [EXTRA_EXIT_CODE] returned when the user exits the session by asking for help */
		const val EXIT_CODE_HELP = "lanvario:room:help"

		/** Value of [EXTRA_EXIT_CODE] returned when the user exits the session by hanging up the call */
		const val EXIT_CODE_EXIT = "lanvario:room:exit"

		/** Value of [EXTRA_EXIT_CODE] returned when the session stops due to an error */
		const val EXIT_CODE_ERROR = "lanvario:error"

		// Throws IllegalStateException with this message when called before initialize() or after
		// shutdown().
		@JvmStatic
		fun get(): Lanvario = checkNotNull(instance)
		{
			"Lanvario.get() called before Lanvario.initialize()"
		}

		// Each call builds a new LanvarioImpl and replaces the stored instance. reset() runs only
		// from shutdown(), so an earlier instance replaced here is never reset by this call.
		@JvmStatic
		fun initialize(configuration: Configuration): Lanvario =
			LanvarioImpl(configuration)
				.also { instance = it }

		@JvmStatic
		fun shutdown()
		{
			// Runs reset() before dropping the reference, so the instance being discarded is
			// cleaned up. Calling shutdown() with no instance does nothing.
			instance?.reset()
			instance = null
		}

		// Holds the single SDK object. It is null before initialize() and again after shutdown(),
		// and get() depends on that.
		private var instance: Lanvario? = null
	}


	// base API -------------------------------------------------------------------------------------------

	/**
	 * Logs the user in.
	 *
	 * @param[userProfile] User-specific details about the user
	 */
	abstract fun login(userProfile: UserProfile)

	/**
	 * Clears any details for the current logged-in user.
	 */
	abstract fun logout()


	// support -------------------------------------------------------------------------------------------

	/**
	 * Checks if features are supported.
	 *
	 * @param[resultCallback] Caller specified lambda that accepts the result.
	 * @param[feature] The feature whose support you want to check
	 */
	abstract fun checkSupport(resultCallback: Consumer<Boolean>, vararg feature: Feature)


	// Permissions -------------------------------------------------------------------------------------------

	/**
	 * A list of permissions that must be granted to the app by the end user before Lanvario will work.
	 *
	 * You must add `uses-permission` tags to your AndroidManifest.xml for these permissions.
	 */
	abstract val requiredPermissions: List<String>

	/**
	 * A list of permissions in [requiredPermissions] that have not been granted.
	 */
	abstract fun getMissingPermissions(context: Context): List<String>


	// Lanvario activity -------------------------------------------------------------------------------------------

	/**
	 * Launches a new Lanvario activity to start a new video/AR session.
	 *
	 * You should first call [checkSupport] with [Lanvario.Feature.AR] before calling this function.
	 *
	 * You must make sure that [getMissingPermissions] returns nothing before calling this function.
	 *
	 * Don't forget to check [getExitCode] in `onActivityResult`
	 *
	 * @param[currentActivity] The current activity because Lanvario needs to set a result callback
	 * @param[localParticipantSessionConfig] The config of the user to be logged in as, that is Customer or Pro as well as the kind of session to participate in
	 * @param[remoteParticipant] If starting the session as Pro, you must specify the customer you wish to connect to
	 */
	@MainThread
	abstract fun startLanvarioActivity(currentActivity: Activity, localParticipantSessionConfig: SessionConfig, remoteParticipant: ParticipantRequest? = null)

	/**
	 * @see [startLanvarioActivity]
	 */
	@MainThread
	abstract fun startLanvarioActivity(currentFragment: Fragment, localParticipantSessionConfig: SessionConfig, remoteParticipant: ParticipantRequest? = null)

	/**
	 * @see [startLanvarioActivity]
	 *
	 * @param[invitationCode] The invitation code that must be presented to the service
	 */
	@MainThread
	abstract fun startLanvarioActivityForInvitation(invitationCode: String, currentActivity: Activity, localParticipantSessionConfig: SessionConfig)

	/**
	 * @see [startLanvarioActivity]
	 *
	 * @param[invitationCode] The invitation code that must be presented to the service
	 */
	@MainThread
	abstract fun startLanvarioActivityForInvitation(invitationCode: String, currentFragment: Fragment, localParticipantSessionConfig: SessionConfig)

	/**
	 * Extracts the session exit code from the [Intent] of the current or result callback of the Lanvario activity
	 *
	 * @return exit code as one of the [EXIT_CODE_ERROR], [EXIT_CODE_HELP], [EXIT_CODE_EXIT] constants, or a custom string provided by tutorials
	 */
	abstract fun getExitCode(requestCode: Int, resultCode: Int, data: Intent?): String?


	// tutorials -------------------------------------------------------------------------------------------

	/**
	 * @see [openTutorial]
	 */
	@MainThread
	abstract fun openTutorial(currentActivity: Activity, tutorials: List<ByteArray>)

	/**
	 * Opens the provided tutorials one-by-one, in the provided order.
	 *
	 * You should first call [checkSupport] with [Lanvario.Feature.TUTORIAL] before calling this function.
	 *
	 * The result of the tutorials can be processed using [getExitCode].
	 *
	 * @param[currentActivity] The current activity because Lanvario needs to set a result callback
	 * @param[tutorial] The tutorial as a [ByteArray]
	 */
	@MainThread
	fun openTutorial(currentActivity: Activity, vararg tutorial: ByteArray)
	{
		// Keeps the vararg order, so the tutorials open in the same sequence as the arguments.
		openTutorial(currentActivity, tutorial.asList())
	}

	/**
	 * @see [openTutorial]
	 */
	@MainThread
	fun openTutorial(currentActivity: Activity, @RawRes vararg resourceId: Int)
	{
		// Reads every raw resource fully into memory on the calling main thread before any
		// tutorial opens. An unknown id throws Resources.NotFoundException before anything is
		// shown. use() closes each stream even when a read fails.
		openTutorial(currentActivity, resourceId.map { it: Int -> currentActivity.resources.openRawResource(it).use { stream -> stream.readBytes() } })
	}

	/**
	 * @see [openTutorial]
	 */
	@MainThread
	abstract fun openTutorial(currentFragment: Fragment, tutorials: List<ByteArray>)

	/**
	 * @see [openTutorial]
	 */
	@MainThread
	fun openTutorial(currentFragment: Fragment, vararg tutorial: ByteArray)
	{
		openTutorial(currentFragment, tutorial.asList())
	}

	/**
	 * @see [openTutorial]
	 */
	@MainThread
	fun openTutorial(currentFragment: Fragment, @RawRes vararg resourceId: Int)
	{
		// Fragment.getResources() needs an attached fragment and throws IllegalStateException
		// otherwise. The resources are read fully here, in the given order.
		openTutorial(currentFragment, resourceId.map { it: Int -> currentFragment.resources.openRawResource(it).use { stream -> stream.readBytes() } })
	}


	// Internals -------------------------------------------------------------------------------------------

	enum class Feature
	{
		AR,
		TUTORIAL
	}

	/**
	 * Called only through shutdown() in this class, just before the instance reference is cleared.
	 */
	internal abstract fun reset()


	// Other types -------------------------------------------------------------------------------------------

	/**
	 * Information about a user of the Lanvario platform
	 *
	 * @property[user] Unique representation of the user
	 * @property[expert] Whether the user is a Customer or Pro
	 * @property[name] Human-readable name of the user
	 * @property[avatarUrl] URL of image representing the user
	 * @property[email] Email of the user
	 * @property[phone] Phone number of the user
	 */
	data class UserProfile(
		val user: User,
		val expert: Boolean,
		val name: String? = null,
		val avatarUrl: String? = null,
		val email: String? = null,
		val phone: String? = null
	)
	{
		/**
		 * Cookbook-style init to ensure the `User` and `expert` properties are set, and all other fields are initialized optionally
		 */
		class Builder internal constructor(val user: User, val expert: Boolean)
		{
			/**
			 * Readable from outside, but changed only through the chained setters below, each of
			 * which returns this builder.
			 */
			var name: String? = null
				private set
			var avatarUrl: String? = null
				private set
			var email: String? = null
				private set
			var phone: String? = null
				private set

			fun name(name: String?) = apply { this.name = name }
			fun avatarUrl(avatarUrl: String?) = apply { this.avatarUrl = avatarUrl }
			fun email(email: String?) = apply { this.email = email }
			fun phone(phone: String?) = apply { this.phone = phone }

			/**
			 * Can be called more than once. Each call returns a new UserProfile built from the
			 * values set so far.
			 */
			fun build() = UserProfile(
				user = user,
				expert = expert,
				name = name,
				avatarUrl = avatarUrl,
				email = email,
				phone = phone
			)
		}

		companion object
		{
			/**
			 * Creates a [Builder] with the required fields set. Call the functions on [Builder] to set additional properties, and call [Builder.build] to get a [UserProfile].
			 */
			@JvmStatic
			fun builder(user: User, expert: Boolean) = Builder(user, expert)
		}
	}

	/**
	 * A logged-in user from your company
	 */
	sealed class User
	{
		/** Has an explicit userId, provided by you */
		class WithUserId(val userId: String) : User()

		/** Identified by an idToken */
		class WithIdToken(val idToken: String) : User()

		/** Identified by an invitationCode */
		class WithInvitationCode(val invitationCode: String) : User()

		// The factories return the sealed base type User. Java callers then pass a User without
		// naming the subclasses.
		companion object
		{
			@JvmStatic
			fun withUserId(userId: String): User = WithUserId(userId)

			@JvmStatic
			fun withIdToken(idToken: String): User = WithIdToken(idToken)

			@JvmStatic
			fun withInvitationCode(invitationCode: String): User = WithInvitationCode(invitationCode)
		}
	}

	/**
	 * Which instance of the Lanvario platform your users should be logged into
	 */
	data class Environment(internal val domain: String)
	{
		companion object
		{
			// Exposed to Java as the static field Environment.SANDBOX.
			@JvmField
			val SANDBOX = Environment(domain = "sandbox.lanvario.cloud")
			// Without @JvmField, Java code reaches this value through
			// Environment.Companion.getPROD_US() instead of a static field.
			val PROD_US = Environment(domain = "prod-us.lanvario.cloud")
		}
	}

	/**
	 * Externally-provided environment data
	 *
	 * @property[appId] Identifies your organization/company
	 * @property[appSecret] Identifies your application (mobile, website, kiosk app, etc)
	 */
	data class Configuration(
		val application: Application,
		val appId: CharSequence,
		val appSecret: CharSequence? = null,
		val environment: Environment? = null,
		val errorListener: (Throwable) -> Unit)
	{
		/**
		 * Cookbook-style init to ensure the `Application`, `appId` and `errorListener` properties are set
		 */
		class Builder internal constructor(
				val application: Application,
				val appId: CharSequence,
				val errorListener: Consumer<Throwable>)
		{
			var appSecret: CharSequence? = null
				private set

			var environment: Environment? = null
				private set

			/**
			 * Takes a non-null value only. A builder cannot clear a field once it is set, and
			 * leaving it unset passes null to Configuration.
			 */
			fun appSecret(appSecret: CharSequence) = apply { this.appSecret = appSecret }
			fun environment(environment: Environment) = apply { this.environment = environment }

			fun build() = Configuration(
				application = application,
				appId = appId,
				appSecret = appSecret,
				environment = environment,
				errorListener = errorListener::accept)
		}

		companion object
		{
			@JvmStatic
			fun builder(application: Application, appId: CharSequence, errorListener: Consumer<Throwable>) = Builder(application, appId, errorListener)
		}
	}

	/**
	 * A configuration of a Customer or Pro completing a specific role for a session with a remote user.
	 */
	@Parcelize
	class SessionConfig(internal val impl: pro.lanvario.sdk.internal.SessionConfig) : Parcelable
	{
		companion object
		{
			/** Local participant is a Customer */
			@JvmField
			val LOCAL_CUSTOMER = SessionConfig(pro.lanvario.sdk.internal.SessionConfig.LOCAL_CUSTOMER)

			/** Local participant is an on-site Customer */
			@JvmField
			val ONSITE_CUSTOMER = SessionConfig(pro.lanvario.sdk.internal.SessionConfig.ONSITE_CUSTOMER)

			/** Local participant is a remote Pro */
			@JvmField
			val REMOTE_PRO = SessionConfig(pro.lanvario.sdk.internal.SessionConfig.REMOTE_PRO)

			/** Local participant is an on-site Pro */
			@JvmField
			val ONSITE_PRO = SessionConfig(pro.lanvario.sdk.internal.SessionConfig.ONSITE_PRO)
		}

		// SessionConfig is not a data class, so equality is written by hand and depends only on
		// impl. It must stay consistent with hashCode().
		override fun equals(other: Any?): Boolean
		{
			if (this === other)
			{
				return true
			}
			// Compares exact runtime classes, so null and any other type are never equal.
			if (other?.javaClass != javaClass)
			{
				return false
			}

			other as SessionConfig

			if (impl != other.impl)
			{
				return false
			}

			return true
		}

		override fun hashCode() = impl.hashCode()

		// Returns the wrapped config's label instead of an object identity string.
		override fun toString() = impl.label
	}

	/**
	 * This is a request for Lanvario to connect two users in a session
	 *
	 * @property[remoteUserId] The userId of the remote participant
	 * @property[sessionConfig] The role that the invited user will act as in the session
	 */
	@Parcelize
	data class ParticipantRequest(
		val remoteUserId: String,
		val sessionConfig: SessionConfig
	) : Parcelable
}
