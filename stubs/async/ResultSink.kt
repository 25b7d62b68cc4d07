// Stand-in for kotlinx.coroutines' ProducerScope as the location pieces take it: where a watch's results go.
package async

interface ResultSink
