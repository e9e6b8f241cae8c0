package com.renratia.tracking

/**
 * Marks an activity whose starts and stops count towards the analytics session.
 */
interface SessionTrackedActivity
