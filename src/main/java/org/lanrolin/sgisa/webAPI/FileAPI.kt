package org.lanrolin.sgisa.webAPI

import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.Executors

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.asyncTask.HttpIO

class FileAPI() {
    companion object {
        /**
         * Replaced on each execute. doInBackground reads index 0 as the command name
         * (case-insensitive), index 1 as arg0 and index 2, when present, as arg1.
         */
        @JvmField
        var strParams: MutableList<String> = mutableListOf<String>()
        /**
         * Set by doInBackground and read by onPostExecute, so only a successful setOwnerAndRead is
         * recorded in Options.
         */
        private var xCmdType: Int = -1 // -: DON'T, 1: setOwnerAndRead
        @JvmField
        var result: Boolean = false
        @JvmField
        var bResult: Boolean = false
        @JvmField
        var strResult: String = ""
        /**
         * True only while execute waits on get(), so waitIdle can hold back other threads until
         * the running command ends.
         */
        private var bDoing = false

        // Blocks until no command is running.
        fun waitIdle() {
            do {
                try {
                    Thread.sleep(10)
                }
                catch (e: Exception) {

                }
            } while (bDoing)
        }

    }
    /**
     * Kept as fields so onPostExecute can build OwnedPath from the same arguments after
     * doInBackground returns.
     */
    private var arg0: String = ""
    private var arg1: String = ""
    fun onPreExecute() {
    }

    private inner class AsyncCallable : Callable<Boolean> {
        override fun call() : Boolean {
            return doInBackground()
        }
    }

    /**
     * Runs the command on a worker thread but blocks on get(), so the call returns only after it
     * finishes. Any exception is swallowed; the command then ends with the result false.
     */
    fun execute(vararg stringsVar: String) : Boolean {
        strParams = mutableListOf<String>()
        for (s in stringsVar) {
            strParams.add(s)
        }
        val executor = Executors.newSingleThreadExecutor()
        try {
            onPreExecute()
            bDoing = true
            // An exception thrown in doInBackground reaches this get() wrapped and is handled by
            // the catch below.
            val s = executor.submit(AsyncCallable()).get()
            FileAPI.result = s
            bDoing = false
            onPostExecute(s)
            return result
        }
        catch (e: Exception) {
            bDoing = false
            FileAPI.result = false
        }
        return result
    }

    fun doInBackground(): Boolean {
        var b = false
        val nParam = FileAPI.strParams.size
        // At least two parameters are required; fewer throw here on the worker thread, and execute
        // then returns false.
        val cmdName: String = FileAPI.strParams[0].lowercase()
        arg0 = FileAPI.strParams[1]
        arg1 = ""
        if (nParam == 3) {
            arg1 = FileAPI.strParams[2]
        }
        xCmdType = -1 //DON'T
        when (cmdName) {
            "setownerandread" -> {
                xCmdType = 1 // 1: setOwnerAndRead
                // Any path still held from an earlier setownerandx or setOwnerAndRead is released
                // first. The flag is cleared only if clearX succeeds.
                if (Options.bXOwnering && FileAPISync.clearX(Options.OwnedPath)) {
                    FileAPISync.removeOwner(Options.OwnedPath)
                    Options.bXOwnering = false
                }
                if (nParam == 2) {
                    if (FileAPISync.setOwner(arg0)) {
                        // X is set only when FileAPISync.strResult after setOwner equals this
                        // device's name. So a file already owned elsewhere yields false.
                        if (FileAPISync.strResult == MainActivity.mainActivity.get()!!.deviceName) {
                            b = FileAPISync.setX(arg0)
                        }
                    }
                }
                else { // 3
                    if (FileAPISync.setOwner(arg0, arg1)) {
                        if (FileAPISync.strResult == MainActivity.mainActivity.get()!!.deviceName) {
                            b = FileAPISync.setX(arg0, arg1)
                        }
                    }
                }
            }
            "setownerandx" -> {
                // "?" marks the command as pending until it is reset at the end of this branch.
                strResult = "?"
                if (nParam == 2) {
                    if (FileAPISync.setX(arg0)) {
                        // The result of setOwner is ignored. b stays false, so this command always
                        // returns false, even when the flag is set.
                        FileAPISync.setOwner(arg0)
                        Options.bXOwnering = true
                    }
                }
                else {// 3
                    if (FileAPISync.setX(arg0, arg1)) {
                        FileAPISync.setOwner(arg0, arg1)
                        Options.bXOwnering = true
                    }
                }
                strResult = ""
            }
            "removeownerandx" -> {
                // As with setownerandx, b is never set here, so the command returns false whether
                // or not clearX succeeds.
                if (nParam == 2) {
                    if (FileAPISync.clearX(arg0)) {
                        FileAPISync.removeOwner(arg0)
                    }
                }
                else { //3
                    if (FileAPISync.clearX(arg0, arg1)) {
                        FileAPISync.removeOwner(arg0, arg1)
                    }
                }
            }
            "getowner" -> {
                strResult = "?"
                b = if (nParam == 2) {
                    FileAPISync.getOwner(arg0)
                } else {
                    FileAPISync.getOwner(arg0, arg1)
                }
                // Copied after getOwner so callers read FileAPISync's string through
                // FileAPI.strResult, even when getOwner fails.
                strResult = FileAPISync.strResult
            }
        }
        bResult = b
        return b
    }

    private fun onPostExecute(b: Boolean)
    {
        // Failed commands change nothing. Of the successful ones, only setOwnerAndRead (xCmdType
        // 1) marks the path as owned, stamps the time, saves Options and starts an HttpIO "get".
        if (!b) return
        if (xCmdType == 1) { // setOwnerAndRead
            Options.bXOwnering = true
            Options.bReadOnly = false
            Options.OwnedPath = FileAPISync.makePath(arg0, arg1)
            Options.dateXOwned = Date()
            Options.save()
            HttpIO().execute("get")
        }
    }

}
