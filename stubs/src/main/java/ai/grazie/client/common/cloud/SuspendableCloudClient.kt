// Stand-in for an outside cloud client library: only the members this project calls.
package ai.grazie.client.common.cloud

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.AuthVersion
import ai.grazie.utils.json.JSON

/**
 * An endpoint of the cloud server, under `<server>/<auth type>/<auth version>/`.
 */
interface CloudAPI {
    val path: String
}

abstract class SuspendableCloudClient(
    private val serverUrl: String,
    private val authType: AuthType,
    val httpClient: SuspendableHTTPClient,
    val json: JSON,
    private val authVersion: AuthVersion,
) {
    /** For example `https://server/service/v3/complete`. */
    fun url(api: CloudAPI): String =
        "$serverUrl/${authType.name.lowercase()}/${authVersion.name.lowercase()}/${api.path}"
}
