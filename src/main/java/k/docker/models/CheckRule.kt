/*
 * Pairs a check request with its polling interval, which defaults to 5.
 */
package k.docker.models

data class CheckRule (
    val request: String,
    val interval: Int = 5)
{
    override fun toString() =
        "CheckRule(request=$request, interval=$interval)"
}
