/*
 * Builds the main track menu as a lazily created singleton whose items each either open another
 * menu and close this one, or push a confirmation Dialog. get() fills the item list on its first
 * call. The VR item appears only when the platform and GameClass.androidVersion allow it, and the
 * rating item only when Social.shouldShowReviewOption() is true. The constructor refuses a second
 * instance, so callers should reach the menu through get(). update() and draw() return early while
 * the menu is closed; otherwise they handle list input and paint the list between two vertical
 * black lines.
 */
package com.evtavio.coaster;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.Iterator;

public class TrackMenu extends Menu {
	/**
	 * Single shared instance; it stays null until get() first runs, and the constructor checks it
	 * to block a second instance.
	 */
	private static TrackMenu trackMenu;
	/** The start track: a station and a chain lift. */
	static final String newTrack = "BOX_TUBULAR,1.0,0.0,0.0,0.49803922,0.49803922,0.49803922tc!;bezier;|bez!:ctrlPoints:-20.0,5.0,0.0 -10.0,5.0,0.0 0.0,5.0,0.0:bankStart:0.0:bankEnd:0.0:currentRelativeBanking:F:currentSmoothBanking:F:cachedPointDensity:2.0;segmentType;NORMAL;trackOffset;0.0;trackEndOffset;1.0;trackIndex;0;isSelected;F;canBeEdited;T;isConnectedAtStart;T;isConnectedAtEnd;T;isCircuitCompleting;F;currentRelativeBanking;F;currentSmoothBanking;T;curLen;-1.0;curLeft;0.0;curPitch;0.0;curBank;0.0;speed;6.0;accel;2.0tc!;bezier;|bez!:ctrlPoints:0.0,5.0,0.0 15.0,5.0,0.0 32.19669,5.0,0.0 47.19669,5.0,0.0:forcedStartingLeftNor:-0.0,-0.0,-1.0:forcedStartingDir:1.0,0.0,0.0:bankStart:0.0:bankEnd:0.0:currentRelativeBanking:F:currentSmoothBanking:T:cachedPointDensity:2.0;segmentType;CHAIN;trackOffset;1.0;trackEndOffset;0.0;trackIndex;1;isSelected;T;canBeEdited;T;isConnectedAtStart;T;isConnectedAtEnd;F;isCircuitCompleting;F;currentRelativeBanking;F;currentSmoothBanking;T;curLen;15.0;curLeft;0.0;curPitch;0.0;curBank;0.0;speed;4.0;accel;0.0";

	/**
	 * Creates and populates the menu only on the first call. Later calls return the same object
	 * with whatever items remain, so the rating item does not come back once it has been removed.
	 */
	public static TrackMenu get() {
		if (trackMenu == null) {
			trackMenu = new TrackMenu();

			
			
			
			// New coaster
			trackMenu.items.add(new TrackMenuItem("New track (from scratch)") {
				@Override
				public void clicked() {
					new Dialog(600, 200, "", new String[]{"YOU WILL LOSE ANY UNSAVED WORK. CONTINUE?"}, new String[]{"YES", "CANCEL"}) {
						@Override
						public void buttonClicked(int index) {
							switch (index) {
								case 0:
									// Loading the built-in start track replaces the current
									// coaster, which is why the dialog warns about unsaved work.
									// This case falls through to case 1, so close() also runs.
									GameClass.g.loadTrack(newTrack);
									TrackMenu.get().close();
									Dialog.closeAll();
								case 1:
									close();
									break;
							}
						};
					}.addToDialogStack();
					
					
				}
			});

			// Save coaster
			trackMenu.items.add(new TrackMenuItem("Save/Load track...") {
				@Override
				public void clicked() {
					SaveMenu.get().open();
					TrackMenu.get().close();
				}
			});
			
			// Change colors
			trackMenu.items.add(new TrackMenuItem("Change Colors") {
				@Override
				public void clicked() {
					ColorPickerMenu.get().open();
					TrackMenu.get().close();
				}
			});
			
			// Change track type
			trackMenu.items.add(new TrackMenuItem("Change Track Type") {
				@Override
				public void clicked() {
					TrackTypeMenu.get().open();
					TrackMenu.get().close();
				}
			});
			
			




			trackMenu.items.add(new TrackMenuItem("App Options") {
				@Override
				public void clicked() {
					OptionsMenu.get().open();
					TrackMenu.get().close();
				}
			});

			
			
			
			// Start VR
			if (Gdx.app.getType() == Application.ApplicationType.Android) {
				
				// The VR item is added only on Android, and only when GameClass.androidVersion is
				// at least 19; elsewhere the menu has no VR entry.
				if (GameClass.androidVersion >= 19) {
					trackMenu.items.add(new TrackMenuItem("Start VR Mode") {
						@Override
						public void clicked() {
							new Dialog(600, 200, "", new String[]{"ARE YOU SURE YOU WISH TO CONTINUE?", "VR MODE MAY INDUCE NAUSEA."}, new String[]{"YES", "CANCEL"}) {
								@Override
								public void buttonClicked(int index) {
									switch (index) {
										case 0:
											GameClass.cardBoardInterface.startCardBoard();
											close();
										case 1:
											close();
											break;
									}
								};
							}.addToDialogStack();
							
							
							
						}
					});
				}
				
			
				
				
				
			}
			
			
			
			if (Social.shouldShowReviewOption()) {
				// Rate app
				TrackMenuItem ratingItem;
				// Assigning inside the call keeps a reference, so the item can be tagged with id 1
				// after it is added.
				trackMenu.items.add(ratingItem = new TrackMenuItem("Rate/leave feedback") {
					@Override
					public void clicked() {
						Social.showPromptForReview();
						
						TrackMenu.get().close();
						TrackMenu.get().resetScroll();
						
						// Removes every item tagged id 1 through the iterator itself, which avoids
						// a concurrent modification error while looping; the review entry
						// therefore disappears after one use.
						Iterator<MenuItem> iterator = TrackMenu.get().items.iterator();
						while (iterator.hasNext()) {
							if (iterator.next().id == 1) {
								iterator.remove();
							}
						}
					}
				});
				// The id 1 marks this item for removal by the loop in its clicked().
				ratingItem.id = 1;
			}
			
			
			

		}
		return trackMenu;
	}
	
	
	
	
	public TrackMenu() {
		if (trackMenu != null) {
			throw new RuntimeException("trackMenu already instantiated!");
		}
		
		this.setItemListDimensions(195, 5, 100, 200);
		
	}

	public void update() {
		// Nothing is processed while the menu is closed, so clicks reach list items only when it
		// is open.
		if (!isOpen) {
			return;
		}

		
		updateItemListMouse();
	}

	@Override
	public void draw(SpriteBatch batch) {
		if (!isOpen) {
			return;
		}

		
		drawBackground(new Color(0.3f, 0.3f, 0.3f, 1), batch);
		
		// Two black vertical lines frame the left and right edges of the item list, running from
		// itemListY up to itemListY + itemListHeight.
		GameClass.g.line(itemListX, itemListY, itemListX, itemListY + itemListHeight, Color.BLACK);
		GameClass.g.line(itemListX + itemListWidth, itemListY, itemListX + itemListWidth, itemListY + itemListHeight, Color.BLACK);


		drawItemList(batch);
	}
	
	static class TrackMenuItem extends MenuItem {
		String name;
		public TrackMenuItem(String name) {
			height = 150;
			this.name = name;
			this.showButton = true;
		}
		public void draw(SpriteBatch batch, int x, int y, int width) {
			batch.setColor(0, 0, 0, 0.2f);
			// Draws a translucent black box inset by 3 on every side. The item spans y down to y -
			// height, so with height 150 the box covers y-147 to y-3.
			batch.draw(GameClass.g.tex_line, x+3, y-height + 3, width - 6, height-6);
			// Resetting the colour to white keeps the tint from affecting later batch draws.
			batch.setColor(Color.WHITE);
			GameClass.g.line(x, y-3, x+width, y-3, Color.DARK_GRAY);
			
			GameClass.font.draw(batch, name, x + 12, y-14);
			GameClass.g.line(x, y-height + 3, x+width, y-height + 3, Color.DARK_GRAY);
		}
		
		
	}
	
}
