/*
 * Provides one companion function, openTask, callable without an instance, taking an Activity,
 * task id, done flag, user and configuration.
 */
package gal.tic.gapp.tasks

import android.app.Activity
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser

class TaskLauncher {


    companion object {


        fun openTask(activity: Activity,taskId :Long,isDone : Boolean , userGapp : GlpiUser,configGapp : ConfigGapp) {
            // No operation.
        }

    }
}
