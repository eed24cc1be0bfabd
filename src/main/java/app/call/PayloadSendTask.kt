package app.call

/**
 * Runs a ReadyCallback when posted. attempt tells the caller's posting apart (0 the first send, 1
 * the final retry); both run the callback the same way.
 */
class PayloadSendTask(
    @JvmField val callback: ReadyCallback,
    @JvmField val attempt: Int
) : Runnable {
    override fun run() {
        callback.invoke()
    }
}
