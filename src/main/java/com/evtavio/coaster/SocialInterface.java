/*
 * Platform actions the review dialogs call: email feedback and store page.
 */
package com.evtavio.coaster;

public interface SocialInterface {

    public void sendEmailFeedback();
    public void showAppStore();
}
