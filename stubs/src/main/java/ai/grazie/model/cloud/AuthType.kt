// Stand-in for an outside cloud model library: only the members this project calls.
package ai.grazie.model.cloud

/** Whose token a request carries; names the URL segment. */
enum class AuthType { Service, User }

/** Version of the auth scheme; names the URL segment. */
enum class AuthVersion { V3 }
