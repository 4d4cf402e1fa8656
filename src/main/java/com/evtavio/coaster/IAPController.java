/*
 * Keeps the static list of coaster track types the player has unlocked, in step with the store and
 * with saved preferences. initIfNecessary installs a store observer once; store callbacks pass
 * transactions to handleTransactionData, which updates the shared list and saves it. purchase
 * starts a store purchase by product identifier, except on desktop, where it adds the type
 * straight to the list. getOwnedTrackTypes reloads the list from preferences, and ownsTrackType
 * only reads whatever list is currently held.
 */
package com.evtavio.coaster;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.pay.Offer;
import com.badlogic.gdx.pay.OfferType;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.PurchaseSystem;
import com.badlogic.gdx.pay.Transaction;

import java.util.ArrayList;

public class IAPController {
  /**
   * Shared by every method here; getOwnedTrackTypes replaces it wholesale with the list read from
   * preferences.
   */
  static ArrayList<Track.Type> ownedTrackTypes = new ArrayList<Track.Type>();
  static boolean isInited = false;
  static boolean isIniting = false;

  public static void initIfNecessary() {
    // isIniting blocks a second install while the first is still waiting for its handleInstall
    // callback.
    if (isInited || isIniting) return;
    isIniting = true;
    PurchaseSystem.onAppRestarted();

    // With no store manager, neither flag changes back, so later calls return at once without
    // installing anything.
    if (PurchaseSystem.hasManager()) {
      PurchaseManagerConfig config = new PurchaseManagerConfig();

      config.addStoreParam("GooglePlay", "YOUR_GOOGLE_PLAY_PUBLIC_KEY");
      config.addStoreParam("AppleiOS", "");
      config.addOffer(new Offer().setType(OfferType.ENTITLEMENT).setIdentifier("bnm_invert"));
      config.addOffer(new Offer().setType(OfferType.ENTITLEMENT).setIdentifier("vekoma"));
      config.addOffer(new Offer().setType(OfferType.ENTITLEMENT).setIdentifier("vekoma_invert"));
      config.addOffer(new Offer().setType(OfferType.ENTITLEMENT).setIdentifier("intamin"));
      config.addOffer(new Offer().setType(OfferType.ENTITLEMENT).setIdentifier("intamin_all_truss"));
      config.addOffer(new Offer().setType(OfferType.ENTITLEMENT).setIdentifier("intamin_all_truss_invert"));
      PurchaseSystem.install(new PurchaseObserver() {
                               @Override
                               public void handleInstall() {
                                 isInited = true;
                                 isIniting = false;
                               }
                               @Override
                               public void handleInstallError(Throwable t) {
                                 showError(t);
                               }
                               @Override
                               public void handleRestore(Transaction[] transactions) {
                                 handleTransactionData(transactions);
                               }
                               @Override
                               public void handleRestoreError(Throwable t) {
                                 showError(t);
                               }
                               @Override
                               public void handlePurchase(Transaction transaction) {
                                 // The single purchase is recorded right away; the restore that
                                 // follows returns the full transaction set through handleRestore,
                                 // which updates the list again.
                                 handleTransactionData(new Transaction[] {transaction});
                                 IAPController.restorePurchases();
                               }
                               @Override
                               public void handlePurchaseError(Throwable t) {
                                 showError(t);
                               }
                               @Override
                               public void handlePurchaseCanceled() {
                                 Gdx.app.log("COASTER", "Purchase Cancelled by user!");
                               }
                             },
                             config);
    }
  }

  /**
   * With no dialog flag, the error is not shown to the player at all.
   */
  public static void showError(Throwable t) {
    showError(t, false);
  }

  public static void showError(Throwable t, boolean useDialog) {
    if (!useDialog) return;
    // The dialog is built relative to the HUD width, and its only button closes every dialog.
    new Dialog(GameClass.hudWidth - 100, 200, "", new String[] {"IAB ERROR: " + t.getMessage()}, new String[] {"OKAY"}) {
      @Override
      public void buttonClicked(int index) {
        closeAll();
      }
    }.addToDialogStack();
  }

  public static void purchase(Track.Type type) {
    // On desktop, no store call is made; the type is added to memory only, with no duplicate check
    // and no save to preferences.
    if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
      ownedTrackTypes.add(type);
    } else {
      // Each track type matches at most one branch; a type with no branch, such as BOX_TUBULAR,
      // sends no request.
      try {
        if (type == Track.Type.BOX_TUBULAR_INVERTED) {
          PurchaseSystem.purchase("bnm_invert");
        }
        if (type == Track.Type.VEKOMA_INVERTED) {
          PurchaseSystem.purchase("vekoma_invert");
        }
        if (type == Track.Type.VEKOMA) {
          PurchaseSystem.purchase("vekoma");
        }
        if (type == Track.Type.INTAMIN) {
          PurchaseSystem.purchase("intamin");
        }
        if (type == Track.Type.INTAMIN_ALL_TRUSS) {
          PurchaseSystem.purchase("intamin_all_truss");
        }
        if (type == Track.Type.INTAMIN_ALL_TRUSS_INVERT) {
          PurchaseSystem.purchase("intamin_all_truss_invert");
        }
      } catch (Exception e) {
        showError(e);
      }
    }
  }

  public static void handleTransactionData(Transaction[] transactions) {
    for (Transaction transaction : transactions) {
      Gdx.app.log("COASTER", transaction.toString());
      // An identifier that matches no branch leaves type null, so that transaction is logged but
      // changes nothing.
      Track.Type type = null;
      if (transaction.getIdentifier().equals("bnm_invert")) {
        type = Track.Type.BOX_TUBULAR_INVERTED;
      }
      if (transaction.getIdentifier().equals("vekoma_invert")) {
        type = Track.Type.VEKOMA_INVERTED;
      }
      if (transaction.getIdentifier().equals("vekoma")) {
        type = Track.Type.VEKOMA;
      }
      if (transaction.getIdentifier().equals("intamin")) {
        type = Track.Type.INTAMIN;
      }
      if (transaction.getIdentifier().equals("intamin_all_truss")) {
        type = Track.Type.INTAMIN_ALL_TRUSS;
      }
      if (transaction.getIdentifier().equals("intamin_all_truss_invert")) {
        type = Track.Type.INTAMIN_ALL_TRUSS_INVERT;
      }

      if (type != null) {
        // A purchased transaction adds the type only if it is not already owned, and an
        // unpurchased one removes only the first matching entry. For example, a purchased "vekoma"
        // turns [INTAMIN] into [INTAMIN, VEKOMA], and an unpurchased "intamin" then leaves
        // [VEKOMA].
        if (transaction.isPurchased() && !ownsTrackType(type)) {
          ownedTrackTypes.add(type);
        } else if (!transaction.isPurchased() && ownsTrackType(type)) {
          for (int i = 0; i < ownedTrackTypes.size(); i++) {
            if (ownedTrackTypes.get(i).name().equals(type.name())) {
              ownedTrackTypes.remove(i);
              break;
            }
          }
        }
      }
    }
    // The whole list is saved once after the batch, even when no transaction changed it.
    PreferencesManager.storeOwnedTrackTypesInPreferences();
  }

  public static void restorePurchases() {
    try {
      PurchaseSystem.purchaseRestore();
    } catch (Exception e) {
      showError(e);
    }
  }

  public static ArrayList<Track.Type> getOwnedTrackTypes() {
    // The result does not depend on this call finishing, since store updates arrive later through
    // the observer.
    IAPController.initIfNecessary();
    ownedTrackTypes = PreferencesManager.getOwnedTrackTypesFromPreferences();
    return ownedTrackTypes;
  }

  public static boolean ownsTrackType(Track.Type trackType) {
    if (trackType == null) return false;
    // BOX_TUBULAR counts as owned whatever the list holds, so it never needs a purchase.
    if (trackType == Track.Type.BOX_TUBULAR) return true;
    for (Track.Type t : ownedTrackTypes) {
      // Types are matched by enum name rather than by reference.
      if (t.name().equals(trackType.name())) {
        return true;
      }
    }
    return false;
  }
}
