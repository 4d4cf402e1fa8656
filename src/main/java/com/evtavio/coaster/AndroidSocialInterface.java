/*
 * Sends the user to the app's store page, or opens a chooser to write a feedback email, and shows
 * a short toast when no email app can take it.
 */
package com.evtavio.coaster;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.badlogic.gdx.Gdx;

public class AndroidSocialInterface implements SocialInterface {
  @Override
  public void showAppStore() {
    Gdx.net.openURI("https://play.google.com/store/apps/details?id=com.evtavio.coaster");
  }

  public void sendEmailFeedback() {
    // The cast holds because each activity passes itself to initialize as the listener.
    Activity activity = (Activity) Gdx.app.getApplicationListener();
    Intent email = new Intent(Intent.ACTION_SEND);
    // The message/rfc822 type limits matching apps to email clients.
    email.setType("message/rfc822");
    email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
    email.putExtra(Intent.EXTRA_SUBJECT, "Ultimate Coaster Feedback");
    email.putExtra(Intent.EXTRA_TEXT, "");
    try {
      activity.startActivity(Intent.createChooser(email, "Send mail..."));
    } catch (ActivityNotFoundException ex) {
      Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
    }
  }
}
