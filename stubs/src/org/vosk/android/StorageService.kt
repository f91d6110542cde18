/*
 * Stand-in for org.vosk.android.StorageService of Vosk's Android library, which no registry
 * here serves. Written from WakeWord's call alone: it copies an assets folder to the app's
 * storage on a worker thread and opens the Vosk Model there; a missing or empty folder, or a
 * model that can't be opened, goes to the error callback. Callbacks run on the main thread.
 */
package org.vosk.android

import android.content.Context
import android.content.res.AssetManager
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import org.vosk.Model

object StorageService {
    fun interface Callback<R> {
        fun onComplete(result: R)
    }

    @JvmStatic
    fun unpack(
        context: Context, sourcePath: String, targetPath: String,
        completeCallback: Callback<Model>, errorCallback: Callback<IOException>,
    ) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                val assets = context.assets
                if (assets.list(sourcePath).isNullOrEmpty()) throw IOException("Không có thư mục assets/$sourcePath")
                val out = File(context.getExternalFilesDir(null) ?: context.filesDir, targetPath)
                copy(assets, sourcePath, out)
                val model = try { Model(out.path) } catch (e: Throwable) { throw IOException("Không mở được mô hình", e) }
                main.post { completeCallback.onComplete(model) }
            } catch (e: IOException) {
                main.post { errorCallback.onComplete(e) }
            }
        }.start()
    }

    private fun copy(assets: AssetManager, path: String, to: File) {
        val children = assets.list(path).orEmpty()
        if (children.isEmpty()) {
            to.parentFile?.mkdirs()
            assets.open(path).use { input -> to.outputStream().use { input.copyTo(it) } }
        } else children.forEach { copy(assets, "$path/$it", File(to, it)) }
    }
}
