/*
 * Adds nothing of its own; all behavior comes from UnityPlayerNativeActivity.
 */
package com.renratia.tocatrain;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {
}
