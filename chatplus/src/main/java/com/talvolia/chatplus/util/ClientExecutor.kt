/*
 * Queues an action on the Minecraft client's executor.
 */
package com.talvolia.chatplus.util

import net.minecraft.client.Minecraft

object ClientExecutor {
    fun runOnClient(action: () -> Unit) {
        Minecraft.getInstance().execute(action)
    }
}
