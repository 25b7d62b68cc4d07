// Stand-in for kotlinx.coroutines' SendChannel as the location pieces call it: hands results on to a real channel.
package async

import kotlinx.coroutines.channels.SendChannel
import samples.LocationSample

class ResultChannel(private val channel: SendChannel<Result<List<LocationSample>>>) : ResultSink {
    fun deliver(result: Result<List<LocationSample>>) {
        channel.trySend(result)
    }
}
