// Starts the stand-ins for all outside hosts of the app on this machine:
//   HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80, serving by Host header
//     server-info.example          server-info page (its 2nd link is https://zgis.example)
//     zgis.example, alt-server.example   file server (FileServer.kt)
//     cds.geospace.jp, cyberjapandata.gsi.go.jp, api.geospace.services, api.mapbox.com   (MapServices.kt)
//   FTP on 127.0.0.1:21, user "sgis", password "sgis-pass" (FtpStandIn.kt)
//
// The app's URLs are not changed; its JVM is pointed here with
//   -Djdk.net.hosts.file=stubs/hosts
//   -Djavax.net.ssl.trustStore=stubs/truststore.p12 -Djavax.net.ssl.trustStorePassword=standins
//   -Djavax.net.ssl.trustStoreType=PKCS12
// Ports 80, 443 and 21 need root (or the capability to bind low ports).
//
// Data folder (default target/standins-data):
//   dav/              the server path /home/dav; dav/<user id>/ is a user's folder (dav/common is made)
//   accounts.txt      sign-in tokens accepted by /@api/idpw/idpw, one per line, as the app sends them
//   owners.properties owner records of the files below dav/
//   ftp/              home folder of the FTP user
//
// The test certificate (stubs/standins.p12, stubs/standins.crt, stubs/truststore.p12) is made, from the
// project folder, with:
//   keytool -genkeypair -alias standins -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standins \
//     -ext SAN=dns:server-info.example,dns:alt-server.example,dns:zgis.example,dns:cds.geospace.jp,dns:cyberjapandata.gsi.go.jp,dns:api.geospace.services,dns:api.mapbox.com,dns:localhost,ip:127.0.0.1 \
//     -keystore stubs/standins.p12 -storetype PKCS12 -storepass standins
//   keytool -exportcert -rfc -alias standins -keystore stubs/standins.p12 -storetype PKCS12 -storepass standins \
//     -file stubs/standins.crt
//   keytool -importcert -noprompt -alias standins -file stubs/standins.crt \
//     -keystore stubs/truststore.p12 -storetype PKCS12 -storepass standins
// (delete the three files first when remaking them).
package standins

import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandIns {
    const val ADDRESS = "127.0.0.1"
    const val FILE_SERVER_URL = "https://zgis.example"
    const val FTP_USER = "sgis"
    const val FTP_PASSWORD = "sgis-pass"

    private val running = ArrayList<() -> Unit>()

    /** Starts every stand-in on [dataDir]; [keyStore] holds the server certificate (password "standins"). */
    @JvmStatic
    @JvmOverloads
    fun start(dataDir: File, keyStore: File = File("stubs/standins.p12")) {
        stop()
        val dav = File(dataDir, "dav")
        val ftpHome = File(dataDir, "ftp")
        File(dav, "common").mkdirs()
        ftpHome.mkdirs()
        val accounts = File(dataDir, "accounts.txt")
        if (!accounts.exists()) accounts.writeText("")

        val files = FileServer(dav, accounts, File(dataDir, "owners.properties"))
        val maps = MapServices(FILE_SERVER_URL)
        val route: (Request) -> Reply = { req ->
            when (req.host) {
                "server-info.example" -> maps.serverInfo(req)
                "zgis.example", "alt-server.example" -> files.handle(req)
                "cds.geospace.jp" -> maps.cds(req)
                "cyberjapandata.gsi.go.jp" -> maps.gsi(req)
                "api.geospace.services" -> maps.reverseGeocoding(req)
                "api.mapbox.com" -> maps.directions(req)
                else -> Reply.notFound("host ${req.host}")
            }
        }

        val https = HttpStandIn(ADDRESS, 443, sslContext(keyStore), route)
        val http = HttpStandIn(ADDRESS, 80, null, route)
        val ftp = FtpStandIn(ADDRESS, 21, FTP_USER, FTP_PASSWORD, ftpHome)
        try {
            https.start(); running.add(https::stop)
            http.start(); running.add(http::stop)
            ftp.start(); running.add(ftp::stop)
        } catch (e: Exception) {
            stop()
            throw e
        }
    }

    /** Stops whatever [start] started. */
    @JvmStatic
    fun stop() {
        for (s in running.reversed()) try { s() } catch (e: Exception) { }
        running.clear()
    }

    private fun sslContext(keyStore: File): SSLContext {
        val password = "standins".toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        keyStore.inputStream().use { ks.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, password)
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }
}

/** Usage: StandInsKt [data folder [key store]] — starts all stand-ins and keeps running. */
fun main(args: Array<String>) {
    val dataDir = File(args.getOrElse(0) { "target/standins-data" }).absoluteFile
    val keyStore = File(args.getOrElse(1) { "stubs/standins.p12" })
    StandIns.start(dataDir, keyStore)
    println("Stand-ins running on ${StandIns.ADDRESS}, data folder $dataDir")
    println("  https :443 and http :80")
    println("    https://server-info.example/server-info.html  (2nd link: ${StandIns.FILE_SERVER_URL})")
    println("    ${StandIns.FILE_SERVER_URL} and https://alt-server.example: /@api/fileMan, /@api/file, /@api/idpw, DELETE; /home/dav = ${File(dataDir, "dav")}")
    println("    https://cds.geospace.jp/auth/Validate/..., https://cds.geospace.jp/images/bing/..., https://cyberjapandata.gsi.go.jp/xyz/...")
    println("    https://api.geospace.services/api/v1/reverseGeocoding/, https://api.mapbox.com/v4/directions/...")
    println("  ftp :21  user ${StandIns.FTP_USER} / ${StandIns.FTP_PASSWORD}, home ${File(dataDir, "ftp")}")
    println("  sign-in tokens: ${File(dataDir, "accounts.txt")}")
    Thread.currentThread().join()
}
