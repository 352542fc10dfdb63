// Stand-in for an outside HTTP client library: only the members this project calls.
package ai.grazie.client.common.model

/**
 * Extra headers sent with a request.
 */
class RequestOptions(val headers: Map<String, String> = emptyMap())

/**
 * Whose token a request carries.
 */
enum class RequestAuthType { Service, User }
