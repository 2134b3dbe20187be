// Stands in for the FTP server that a user types into the app's connection screen (FtpIO, port 21).
// It is Apache FtpServer (org.apache.ftpserver:ftpserver-core) with one user and a home folder.
// FTPS is not configured, so the app's explicit-TLS attempt (AUTH TLS) is refused and FtpIO falls
// back to plain FTP, as it is written to.
package standins

import java.io.File
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission

class FtpStandIn(
    private val address: String,
    private val port: Int,
    private val user: String,
    private val password: String,
    private val home: File,
) {
    private var server: FtpServer? = null

    fun start() {
        val factory = FtpServerFactory()
        val listener = ListenerFactory()
        listener.serverAddress = address
        listener.port = port
        factory.addListener("default", listener.createListener())

        val users = PropertiesUserManagerFactory().apply { passwordEncryptor = ClearTextPasswordEncryptor() }.createUserManager()
        val u = BaseUser()
        u.name = user
        u.password = password
        u.homeDirectory = home.absolutePath
        u.authorities = listOf(WritePermission())
        users.save(u)
        factory.userManager = users

        server = factory.createServer().also { it.start() }
    }

    fun stop() {
        server?.stop()
        server = null
    }
}
