package ro.norleza.awbscanner

import android.app.job.JobParameters
import android.app.job.JobService
import kotlin.concurrent.thread

/** Jobul programat de Drenor.Job: golește cozile offline pe un fir separat. */
class DrenorJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        thread(name = "drenor-job") {
            // true = a rămas ceva de trimis, jobul se reprogramează.
            val ramas = runCatching { Drenor.ruleazaSincron(applicationContext) }.getOrDefault(true)
            jobFinished(params, ramas)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true
}
