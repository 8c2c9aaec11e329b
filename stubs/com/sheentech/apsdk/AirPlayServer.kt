// Stand-in for the receiver SDK's server, which no registry serves. It does no mDNS advertising,
// speaks no AirPlay protocol and decrypts nothing. It listens on 127.0.0.1 and takes one sender
// at a time. Each message names a handler callback (writeUTF), then gives its arguments in order:
// writeInt, writeLong, writeFloat, writeUTF, and a ByteArray as writeInt(length) and its bytes.
// The server calls that callback on the handler.
package com.sheentech.apsdk

import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

class AirPlayServer(
    val name: String,
    private val handler: IAirPlayMirroringHandler,
) {
    private var serverSocket: ServerSocket? = null
    private var acceptThread: Thread? = null
    @Volatile
    private var sender: Socket? = null

    /**
     * Binds a free port and returns it.
     */
    fun start(): Int {
        val listening = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        serverSocket = listening
        acceptThread = Thread({ accept(listening) }, "AirPlayServer").apply { isDaemon = true; start() }
        return listening.localPort
    }

    fun stop() {
        serverSocket?.close()
        serverSocket = null
        sender?.close()
        // The port stays open until the thread blocked in accept() has returned.
        acceptThread?.join()
        acceptThread = null
    }

    private fun accept(listening: ServerSocket) {
        while (!listening.isClosed) {
            runCatching { listening.accept() }.getOrNull()?.use { socket ->
                sender = socket
                // A sender accepted while stop() runs is closed here, or by stop().
                if (listening.isClosed) return@use
                runCatching { receive(DataInputStream(socket.getInputStream().buffered())) }
            }
        }
    }

    private fun receive(input: DataInputStream) {
        // Runs until the sender closes the connection (an EOFException) or sends a malformed message.
        while (true) {
            val name = input.readUTF()
            val callback = IAirPlayMirroringHandler::class.java.methods.first { it.name == name }
            val arguments = callback.parameterTypes.map { type ->
                when (type) {
                    Int::class.java -> input.readInt()
                    Long::class.java -> input.readLong()
                    Float::class.java -> input.readFloat()
                    String::class.java -> input.readUTF()
                    else -> ByteArray(input.readInt()).also(input::readFully)
                }
            }
            callback.invoke(handler, *arguments.toTypedArray())
        }
    }
}
