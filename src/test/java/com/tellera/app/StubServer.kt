/*
 * Constructing starts the Python stub with merged output in LOG, then polls port 443 until it
 * accepts before returning; close ends the process.
 */
package com.tellera.app

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.Socket

/** 启动 stubs/reminder_server.py（app.example 提醒接口的替身，本机 443 端口），close 时停掉；请求记录写进 [LOG] */
class StubServer(data: File) : Closeable {
    private val proc = ProcessBuilder("python3", "stubs/reminder_server.py", data.path)
        .redirectErrorStream(true)
        .redirectOutput(LOG)
        .start()

    init {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            try {
                Socket("127.0.0.1", 443).close()
                break
            } catch (e: IOException) {
                // Throws if the process has exited or 10 seconds pass without a connection.
                check(proc.isAlive && System.currentTimeMillis() < deadline) { "stub server did not start" }
                Thread.sleep(100)
            }
        }
    }

    companion object {
        val LOG = File("target/stub.log")
    }

    override fun close() {
        proc.destroy()
        // Waits for exit, so the process is gone when close returns.
        proc.waitFor()
    }
}
