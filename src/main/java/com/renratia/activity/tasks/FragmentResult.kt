/*
 * Closed set of results that fragments report through their host listener.
 */
package com.renratia.activity.tasks

sealed class FragmentResult

class PermissionsComplete : FragmentResult()
class LicenseComplete : FragmentResult()
class ExpansionComplete : FragmentResult()
