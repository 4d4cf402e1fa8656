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
    Activity activity = (Activity) Gdx.app.getApplicationListener();
    Intent Email = new Intent(Intent.ACTION_SEND);
    Email.setType("message/rfc822");
    Email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
    Email.putExtra(Intent.EXTRA_SUBJECT, "Ultimate Coaster Feedback");
    Email.putExtra(Intent.EXTRA_TEXT, "");
    try {
      activity.startActivity(Intent.createChooser(Email, "Send mail..."));
    } catch (ActivityNotFoundException ex) {
      Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
    }
  }
}
