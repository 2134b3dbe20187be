/*
 * Manages the app's own Downloads folder, which holds the workbook (.xlsx), parameter (.prm) and
 * login.txt files, and keeps the tracked workbook name in step with the device name. init must run
 * first because it binds the activity and creates the folder that every other method lists. The
 * two clear methods prune the folder and return how many plain files remain. clearDLFolder also
 * records the first .prm found in PRMFilename. procDevName adds or removes a "-<device>" suffix on
 * the local workbook, then updates XLFilename, Options.OwnedPath where it applies, and saves
 * Options.
 */
package org.lanrolin.sgisa.fileIO

import android.content.Context
import android.os.Environment
import java.io.File
import java.util.Calendar
import java.util.Locale
import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.webAPI.FileAPI

class FileIO {
    companion object{
        /**
         * Returns the text after the last dot, so "a.tar.gz" gives "gz". A null name, or one
         * without a dot, gives "".
         */
        fun getExtension(fileName: String?): String {
            var ext = ""
            if (fileName == null)
                return ext
            val i = fileName.lastIndexOf(".")
            if (i != -1) {
                ext = fileName.substring(i + 1)
            }
            return ext
        }

        /**
         * These companion fields are shared by every FileIO instance, so init on any instance sets
         * them for all; downloadDir stays unset until then.
         */
        lateinit var downloadDir: File
        var bDeviceNameAdded = false
        var XLFilename = ""
        var PRMFilename = ""
        var DownloadDirName = ""
    }

    private lateinit var mainActivity: MainActivity

    /**
     * Must run before any other method, because downloadDir and mainActivity are lateinit. It
     * resets both tracked file names.
     */
    fun init(context: Context) {
        XLFilename = ""
        PRMFilename = ""

        mainActivity = context as MainActivity

        DownloadDirName = Environment.DIRECTORY_DOWNLOADS
        downloadDir = mainActivity.getExternalFilesDir(DownloadDirName)!!
        if (!downloadDir.exists())
            downloadDir.mkdirs()
        else if (!downloadDir.isDirectory) {
            downloadDir.delete()
            downloadDir.mkdirs()
        }
    }

    /**
     * Keeps .prm files and removes login.txt. When no workbook is tracked, every other file is
     * deleted. Otherwise the tracked workbook is kept unless bComplete is true, other .xlsx files
     * are deleted, and files of other types are kept. The result is the number of entries left
     * after deletion, minus the subdirectories.
     */
    fun clearDLFolder(bComplete:Boolean): Int {
        val path = downloadDir.absolutePath
        val listFile = File(path).listFiles()
        val files = ArrayList<File>()
        var iDirCount = 0
        var iCountPrmFile = 0
        listFile?.let {
            for (file in it) {
                if (file.isDirectory()) {
                    iDirCount++
                    continue
                }

                // The lower-cased name is used for the suffix and login.txt checks; the
                // tracked-name comparison below uses the unchanged name.
                val filename = file.name.lowercase(Locale.getDefault())

                if (filename.contains(".prm")) {
                    iCountPrmFile++
                    files.add(file)
                } else if (filename == "login.txt")
                    file.delete()
                else {
                    if (XLFilename.length == 0)
                        file.delete()
                    else
                        if (file.name == XLFilename && !bComplete) {
                    } else if (filename.contains(".xlsx"))
                        file.delete()
                }
            }
        }
        // The first .prm in listing order becomes the tracked parameter file.
        if (iCountPrmFile > 0)
            PRMFilename = files[0].name
        return File(path).listFiles().size - iDirCount
    }

    /**
     * Deletes every .prm file and login.txt and leaves other files. Returns the number of
     * remaining non-directory entries, or 0 if the folder cannot be listed.
     */
    fun clearDLFolderPrm(): Int {
        val path = downloadDir.absolutePath
        val listFile = File(path).listFiles()
        var iDirCount = 0
        listFile?.let {
            for (file in it) {
                if (file.isDirectory()) {
                    iDirCount++
                    continue
                }

                val filename = file.name.lowercase(Locale.getDefault())

                if (filename.contains(".prm"))
                    file.delete()
                else if (filename == "login.txt")
                    file.delete()
            }
        }
        val allFile = File(path).listFiles()
        allFile?.let {
            return it.size - iDirCount
        }
        return 0
    }

    /**
     * Does nothing unless both a workbook name and a device name exist. With device "tab1",
     * "data.xlsx" becomes "data-tab1.xlsx" when a suffix is wanted, and the last branch turns it
     * back. bDeviceNameAdded is cleared first, so it reflects only what this call added.
     */
    fun procDevName() {
        if (XLFilename.length == 0) return
        val devName = mainActivity.deviceName
        if (devName.length == 0) return

        bDeviceNameAdded = false
        val path = downloadDir.absolutePath
        if (Options.bUseXOwner) {
            if (Options.bReadOnly) {
                if (!XLFilename.contains(devName)) {
                    val newXL = XLFilename.replace(".xlsx", "-" + devName + ".xlsx")
                    val xNewFile = File(path + "/" + newXL)
                    // Without a local file the name still changes, and the save writes the file
                    // under it.
                    val localFile = findLocalXL(XLFilename)
                    localFile?.renameTo(xNewFile)
                    Options.OwnedPath = Options.OwnedPath.replace(XLFilename, newXL)
                    XLFilename = newXL
                    Options.save()
                    bDeviceNameAdded = true
                }
            } else { // editable
                if (Options.bXOwnering) {
                    if (!XLFilename.contains(devName)) {
                        FileAPI().execute("getOwner", Options.OwnedPath)
                        FileAPI.waitIdle()

                        // The workbook is taken over when the owner reported by getOwner differs
                        // from this device, or when the recorded ownership falls on a different
                        // day of the year than today.
                        var bDiffName = FileAPI.strResult != devName
                        val calOwned = Calendar.getInstance()
                        calOwned.setTime(Options.dateXOwned)
                        var bNotSameday =
                            calOwned.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance()
                                .get(Calendar.DAY_OF_YEAR)

                        if (bDiffName || bNotSameday) { // reowning
                            FileAPI().execute("removeOwnerAndX", Options.OwnedPath)

                            val newXL = XLFilename.replace(".xlsx", "-" + devName + ".xlsx")
                            val xNewFile = File(path + "/" + newXL)
                            val localFile = findLocalXL(XLFilename)
                            localFile?.renameTo(xNewFile)
                            Options.OwnedPath = Options.OwnedPath.replace(XLFilename, newXL)
                            XLFilename = newXL
                            Options.save()
                            bDeviceNameAdded = true
                        }
                    }
                }
            }
        } else if (Options.bUseDevName) {
            if (!XLFilename.contains(devName)) {
                val newXL = XLFilename.replace(".xlsx", "-" + devName + ".xlsx")
                val xNewFile = File(path + "/" + newXL)
                // Unlike the owner branches, a missing local file ends the call without changing
                // XLFilename.
                val localFile = findLocalXL(XLFilename) ?: return
                localFile.renameTo(xNewFile)
                XLFilename = newXL

                Options.save()
                bDeviceNameAdded = true
            }
        } else {
            if (XLFilename.contains(devName)) {
                val newXL = XLFilename.replace("-" + devName + ".xlsx", ".xlsx")
                val xNewFile = File(path + "/" + newXL)
                val localFile = findLocalXL(XLFilename) ?: return
                localFile.renameTo(xNewFile)
                XLFilename = newXL

                Options.save()
            }
        }
    }

    /**
     * Matches the name exactly and case-sensitively and skips subdirectories. Returns null when
     * there is no match or the folder cannot be listed.
     */
    private fun findLocalXL(xlName: String): File? {
        val path = downloadDir.absolutePath
        val listFile = File(path).listFiles() ?: return null
        for (file in listFile) {
            if (file.isDirectory()) continue
            if (file.name == xlName)
                return file
        }
        return null
    }
}
