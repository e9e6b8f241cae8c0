/*
 * Launcher that runs permissions, licence and expansion tasks in turn in one container, moving to
 * the next in onFragmentComplete. After the expansion task it starts UnityPlayerActivity and
 * closes itself. Started with the skip-init extra, it skips the bus setup and the configuration
 * init, and it finishes right after permissions.
 */
package com.renratia.activity

import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.activity.tasks.ExpansionComplete
import com.renratia.activity.tasks.ExpansionFragment
import com.renratia.activity.tasks.FragmentResult
import com.renratia.activity.tasks.LicenseComplete
import com.renratia.activity.tasks.LicenseFragment
import com.renratia.activity.tasks.OnFragmentResultListener
import com.renratia.activity.tasks.PermissionsComplete
import com.renratia.activity.tasks.PermissionsFragment
import com.renratia.events.EventBusIndex
import com.renratia.tocatrain.UnityPlayerActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.EventBusException

/**
 * The launcher: runs the permission, licence and expansion tasks one at a time, then starts the
 * game. Started with ARGS_SKIP_INIT it only asks for the permissions again and returns.
 */
class RenraTiaMainActivity : RenraTiaBaseActivity(), OnFragmentResultListener {

    companion object {
        private val TAG = RenraTiaMainActivity::class.java.simpleName
    }

    private val skipInit: Boolean by lazy {
        intent.getBooleanExtra(RenraTiaGameActivity.ARGS_SKIP_INIT, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logging.log(TAG, "onCreate(skipInit: $skipInit)")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The default bus with the generated index must exist before tasks register on it.
        if (!skipInit) {
            try {
                // installDefaultEventBus throws if a default bus already exists in this process,
                // for example after an earlier launch; the catch lets startup go on.
                EventBus.builder().addIndex(EventBusIndex()).installDefaultEventBus()
            } catch (e: EventBusException) {
                Logging.log(TAG, "EventBus is already installed in this process")
            }
            TocaConfiguration.init(this)
        }

        // On recreation the fragment manager restores the running task, so starting permissions
        // again would restart the sequence.
        if (savedInstanceState == null) {
            runTask(PermissionsFragment())
        }
    }

    /**
     * Each task is tagged with its class name, which is also the tag it logs under.
     */
    private fun runTask(task: Fragment) {
        Logging.log(TAG, "Running task ${task.javaClass.simpleName}")
        // replace keeps exactly one task in task_container, removing the previous one.
        fragmentManager.beginTransaction().replace(R.id.task_container, task, task.javaClass.simpleName).commit()
    }

    override fun onFragmentComplete(result: FragmentResult) {
        Logging.log(TAG, "onFragmentComplete(${result.javaClass.simpleName})")
        // Only these three results advance the sequence; any other FragmentResult is ignored.
        when (result) {
            is PermissionsComplete -> if (skipInit) finish() else runTask(LicenseFragment.newInstance())
            is LicenseComplete -> runTask(ExpansionFragment.newInstance())
            is ExpansionComplete -> {
                startActivity(Intent(this, UnityPlayerActivity::class.java))
                finish()
            }
        }
    }
}
