package app.call

/**
 * Work that waits until Flutter is ready, run by DispatchTask kind 1 or PayloadSendTask. CallJob
 * is one.
 */
interface ReadyCallback : () -> Any?
