// Stand-in for the engine's launcher activity (Firebase's Unity player activity), which hosts the
// game and which a tapped notification opens. The engine is not part of this project: this is a
// plain Activity.
package com.google.firebase;

import android.app.Activity;

public class MessagingUnityPlayerActivity extends Activity {
}
