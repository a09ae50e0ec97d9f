package com.torritor.provisioner

/** A friend from the server's admin API; the friend spinner shows the name. */
data class FriendItem(
    val id: String,
    val name: String,
    val code: String,
    val servers: List<String>,
    val username: String,
    val password: String
) {
    override fun toString(): String = name
}
