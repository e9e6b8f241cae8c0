package com.renratia.activity.tasks

/**
 * Implemented by the activity that hosts the task fragments; each task reports its result here.
 */
interface OnFragmentResultListener {
    /**
     * Called by a task when it is done. The host then starts the next task or finishes.
     */
    fun onFragmentComplete(result: FragmentResult)
}
