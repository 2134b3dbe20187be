// Stands in for the ZGIS file server that the app finds through the server-info page
// (Options.strZgisServer, here https://zgis.example, and https://alt-server.example):
//  - POST /@api/fileMan/list, /get, /put   (FileManAPISync: folder listing, download, multipart upload)
//  - POST /@api/file/set_owner, /get_owner, /setx, /remove_owner   (FileAPISync: owner record and X flag)
//  - POST /@api/idpw/idpw   (IdpwAPI: sign-in check against an accounts file)
//  - DELETE /<user>/<path>   (HttpIO "delete", a WebDAV DELETE)
// The server path /home/dav is the folder [davRoot]; a user's folder is /home/dav/<user id>.
// Replies to the API calls are one-line JSON {"result":"ok"|"ng","message":"<JSON text>"}.
package standins

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFileAttributes
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Properties

class FileServer(
    /** The folder that the server path /home/dav stands for. */
    davRoot: File,
    /** One accepted idpw token per line, exactly as the app sends it. */
    private val accountsFile: File,
    /** Owner records, "<path below /home/dav>=<owner>-@-@-<time>". */
    private val ownersFile: File,
) {
    private val root: Path = davRoot.toPath().toAbsolutePath().normalize()
    private val owners = Properties()

    init {
        if (ownersFile.exists()) ownersFile.inputStream().use { owners.load(it) }
    }

    fun handle(req: Request): Reply {
        val path = req.path
        return when {
            req.method == "POST" && path == "/@api/fileMan/list" -> list(req)
            req.method == "POST" && path == "/@api/fileMan/get" -> get(req)
            req.method == "POST" && path == "/@api/fileMan/put" -> put(req)
            req.method == "POST" && path == "/@api/file/set_owner" -> setOwner(req)
            req.method == "POST" && path == "/@api/file/get_owner" -> getOwner(req)
            req.method == "POST" && path == "/@api/file/remove_owner" -> removeOwner(req)
            req.method == "POST" && path == "/@api/file/setx" -> setX(req)
            req.method == "POST" && path == "/@api/idpw/idpw" -> idpw(req)
            req.method == "DELETE" -> delete(path)
            else -> Reply.notFound(path)
        }
    }

    // ---- paths ----

    /** "/home/dav/u/a.xlsx", "/u/a.xlsx" and "u/a.xlsx" all name <davRoot>/u/a.xlsx; null if outside it. */
    private fun resolve(serverPath: String): Path? {
        var p = serverPath.trim()
        if (p == "/home/dav" || p.startsWith("/home/dav/")) p = p.removePrefix("/home/dav")
        val f = root.resolve(p.trimStart('/')).normalize()
        return if (f.startsWith(root)) f else null
    }

    private fun key(f: Path): String = root.relativize(f).toString()

    private fun ok(message: String) = Reply.json("{\"result\":\"ok\",\"message\":${jsonString(message)}}")
    private fun ng(why: String) = Reply.json("{\"result\":\"ng\",\"message\":${jsonString("{\"error\":" + jsonString(why) + "}")}}")

    // ---- fileMan ----

    /** The folder as `ls -la` lines, e.g. "-rwxr--r-- 1 root root 5120 2024/05/01 13:02:11 a.xlsx". */
    private fun list(req: Request): Reply {
        val remotePath = jsonField(req.bodyText, "remotePath") ?: return ng("no remotePath")
        val dir = resolve(remotePath) ?: return ng("outside /home/dav: $remotePath")
        if (!Files.isDirectory(dir)) return ng("no such folder: $remotePath")
        val lines = ArrayList<String>()
        lines.add(lsLine(dir, "."))
        lines.add(lsLine(dir.parent ?: dir, ".."))
        Files.list(dir).use { s -> s.sorted().forEach { lines.add(lsLine(it, it.fileName.toString())) } }
        return ok(lines.joinToString(",", "[", "]") { jsonString(it) })
    }

    private fun lsLine(f: Path, name: String): String {
        val a = Files.readAttributes(f, PosixFileAttributes::class.java)
        val type = if (a.isDirectory) "d" else "-"
        val links = Files.getAttribute(f, "unix:nlink")
        val time = SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Date(a.lastModifiedTime().toMillis()))
        return "$type${PosixFilePermissions.toString(a.permissions())} $links ${a.owner().name} ${a.group().name} ${a.size()} $time $name"
    }

    private fun get(req: Request): Reply {
        val remotePath = jsonField(req.bodyText, "remotePath") ?: return Reply.text("no remotePath\n", 400)
        val f = resolve(remotePath)
        if (f == null || !Files.isRegularFile(f)) return Reply.notFound(remotePath)
        return Reply(200, "application/octet-stream", Files.readAllBytes(f))
    }

    /** One multipart part: name = remote folder ("." sent as %2e), filename = the device's local path. */
    private fun put(req: Request): Reply {
        val boundary = (req.headers["content-type"] ?: "").substringAfter("boundary=", "").trim().trim('"')
        if (boundary.isEmpty()) return ng("no multipart boundary")
        val body = req.body
        val text = String(body, Charsets.ISO_8859_1) // one char per byte, so indexes are byte offsets
        val start = text.indexOf("--$boundary")
        val headEnd = text.indexOf("\r\n\r\n", start)
        val dataEnd = text.indexOf("\r\n--$boundary", headEnd)
        if (start < 0 || headEnd < 0 || dataEnd < 0) return ng("bad multipart body")
        val partHead = String(body, start, headEnd - start, Charsets.UTF_8)
        val name = Regex("name=\"([^\"]*)\"").find(partHead)?.groupValues?.get(1) ?: return ng("no part name")
        val fileName = Regex("filename=\"([^\"]*)\"").find(partHead)?.groupValues?.get(1) ?: return ng("no filename")
        val remoteDir = name.replace("%2e", ".").replace("%2E", ".")
        val baseName = fileName.substringAfterLast('/').substringAfterLast('\\')
        val dir = resolve(remoteDir) ?: return ng("outside /home/dav: $remoteDir")
        val target = dir.resolve(baseName).normalize()
        if (baseName.isEmpty() || !target.startsWith(root)) return ng("bad file name: $fileName")
        Files.createDirectories(dir)
        Files.write(target, body.copyOfRange(headEnd + 4, dataEnd))
        return ok("{\"done\":" + jsonString("/home/dav/" + key(target)) + "}")
    }

    // ---- WebDAV DELETE ----

    private fun delete(path: String): Reply {
        val f = resolve(path)
        if (f == null || !Files.isRegularFile(f)) return Reply.notFound(path)
        Files.delete(f)
        synchronized(owners) { if (owners.remove(key(f)) != null) saveOwners() }
        return Reply.text("deleted $path\n")
    }

    // ---- file: owner record and X flag ----

    private fun fileOf(req: Request): Path? {
        val p = jsonField(req.bodyText, "filepath") ?: return null
        val f = resolve(p) ?: return null
        return if (Files.isRegularFile(f)) f else null
    }

    /** Records the caller as owner unless another device holds it; replies the owner after the call. */
    private fun setOwner(req: Request): Reply {
        val f = fileOf(req) ?: return ng("no such file")
        val device = jsonField(req.bodyText, "ownerid") ?: return ng("no ownerid")
        synchronized(owners) {
            val current = owners.getProperty(key(f), "")
            if (current.isEmpty() || current.substringBefore("-@-@-") == device) {
                owners.setProperty(key(f), device + "-@-@-" + SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Date()))
                saveOwners()
            }
            return ok("{\"owner\":" + jsonString(owners.getProperty(key(f))) + "}")
        }
    }

    private fun getOwner(req: Request): Reply {
        val f = fileOf(req) ?: return ng("no such file")
        synchronized(owners) { return ok("{\"owner\":" + jsonString(owners.getProperty(key(f), "")) + "}") }
    }

    /** Drops the owner record; replies the owner it had. */
    private fun removeOwner(req: Request): Reply {
        val f = fileOf(req) ?: return ng("no such file")
        synchronized(owners) {
            val old = (owners.remove(key(f)) as String?) ?: ""
            saveOwners()
            return ok("{\"owner\":" + jsonString(old) + "}")
        }
    }

    /** mode "t" sets the execute bits of the file (chmod a+x), "f" clears them (chmod a-x). */
    private fun setX(req: Request): Reply {
        val f = fileOf(req) ?: return ng("no such file")
        val mode = jsonField(req.bodyText, "mode") ?: return ng("no mode")
        val x = setOf(PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_EXECUTE)
        val perms = Files.getPosixFilePermissions(f).toMutableSet()
        when (mode) {
            "t" -> perms.addAll(x)
            "f" -> perms.removeAll(x)
            else -> return ng("mode must be t or f")
        }
        Files.setPosixFilePermissions(f, perms)
        return ok("{\"done\":" + jsonString("setx $mode /home/dav/" + key(f)) + "}")
    }

    private fun saveOwners() {
        ownersFile.outputStream().use { owners.store(it, "owner records of files below /home/dav") }
    }

    // ---- idpw ----

    /** count 1 when the token is a line of the accounts file, else 0. The token is compared as sent. */
    private fun idpw(req: Request): Reply {
        val token = Regex("\"idpw\"\\s*:\\s*\"(.*)\"\\s*}", RegexOption.DOT_MATCHES_ALL).find(req.bodyText)?.groupValues?.get(1)
            ?: return ng("no idpw")
        val known = accountsFile.exists() && accountsFile.readLines(Charsets.UTF_8).any { it.trim().isNotEmpty() && it.trim() == token }
        return ok("{\"count\":\"" + (if (known) 1 else 0) + "\"}")
    }
}
