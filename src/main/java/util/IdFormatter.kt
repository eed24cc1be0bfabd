package util

/** Builds ids from a prefix and a value, such as the fallback call id "call_<millis>". */
object IdFormatter {
    fun concat(prefix: String, value: Long): String = prefix + value
}
