// Stand-in for Firebase's Unity activity: the Unity player activity, with no messaging service here.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
