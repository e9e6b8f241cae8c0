package com.renratia.tocatrain;

import com.renratia.activity.RenraTiaGameActivity;

/**
 * The native Unity activity of this project.
 */
public class UnityPlayerNativeActivity extends RenraTiaGameActivity {
}
