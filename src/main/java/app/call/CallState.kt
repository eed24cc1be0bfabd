package app.call

// ===========================
//  Call Data Class
// ===========================
data class CallState(
    val callId: String,
    val contactName: String,
    val contactId: String,
    val hasVideo: Boolean,
    var isOnHold: Boolean = false,
    var isMuted: Boolean = false,
    var state: String = "idle"
)
