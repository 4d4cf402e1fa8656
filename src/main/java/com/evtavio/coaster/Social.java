/*
 * Runs an in-app review prompt that records it was asked, then chains dialogs leading to the app
 * store or email feedback through a platform-supplied SocialInterface. While the static
 * socialInterface is null, no dialog is shown and the review option stays hidden.
 */
package com.evtavio.coaster;

public class Social {

    public static SocialInterface socialInterface;

    public static void showPromptForReview() {
        // The flag is stored before the null check, so it is recorded even when no dialog can
        // appear.
        PreferencesManager.storeHasAskedForReview(true);
        if (socialInterface == null) return;

        // Button index i follows the order of the labels, so 0 is YES and 1 is NO; each answer
        // pushes a follow-up dialog onto the dialog stack.
        new Dialog(600, 200, "ULTIMATE COASTER", new String[] {"ARE YOU ENJOYING THIS APP?"}, new String[] {"YES", "NO"}) {
            public void buttonClicked(int i) {
                switch (i) {
                    case 0: //Yes
                        new Dialog(600, 200, "", new String[] {"CONSIDER RATING OUR APP", "AWESOME, GLAD TO HEAR (:"}, new String[] {"RATE", "NO THANKS"}) {
                            public void buttonClicked(int i) {
                                switch (i) {
                                    case 0: //Rate
                                        closeAll();
                                        socialInterface.showAppStore();
                                    case 1: //No thanks
                                        closeAll();
                                        break;
                                }
                            }
                        }.addToDialogStack();
                        break;
                    case 1: //No
                        new Dialog(600, 200, "", new String[] {"WOULD YOU LIKE TO SEND FEEDBACK?", "SORRY TO HEAR THAT!"}, new String[] {"YES", "NO THANKS"}) {
                            public void buttonClicked(int i) {
                                switch (i) {
                                    case 0: //Yes
                                        closeAll();
                                        socialInterface.sendEmailFeedback();
                                    case 1: //No thanks
                                        closeAll();
                                        break;
                                }
                            }
                        }.addToDialogStack();
                        break;
                }
            }
        }.addToDialogStack();

    }

    public static boolean shouldShowReviewOption() {
        // True only with a platform interface, more than three app opens (four or more), and no
        // rating asked yet.
        return socialInterface != null && PreferencesManager.numTimesAppOpened > 3 && !PreferencesManager.hasAskedForRating;
    }


}
