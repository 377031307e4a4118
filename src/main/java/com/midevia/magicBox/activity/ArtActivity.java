package com.midevia.magicBox.activity;

/**
 * ART login screen: the admin login screen (its layout and code) with the ART server action and
 * LoginTag. A successful login stores the session and opens MainActivity.
 */
public class ArtActivity extends BackstageActivity {

    public ArtActivity() {
        signAction = "loginART";
        loginTag = "hickory.art.login";
    }
}
