// Stand-in for Cobblemon's NetworkPacket: a packet sent to clients.
package com.cobblemon.mod.common.api.net

interface NetworkPacket<T : NetworkPacket<T>>
