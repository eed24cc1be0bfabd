package app.call

/**
 * Work that waits until Flutter is ready, run by DispatchTask kind 1 or CallbackTask. CallJob is
 * one.
 */
interface ReadyCallback : () -> Any?
