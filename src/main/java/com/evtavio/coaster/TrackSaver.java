/*
 * Converts a coaster track to and from one flat text string, and restores shared game state when
 * loading. saveToString writes a comma header (track type plus three RGB colours taken from the
 * colour picker) and then appends each curve from toString(TrackCurve), which embeds its Bezier
 * string, which in turn embeds Vector3 strings. Each level uses its own separator (comma and space
 * for vectors, ":" for beziers, ";" for curves, "tc!" between curves), so toTrack can peel the
 * levels apart in reverse through toTrackCurve, toBezier and toVector3. Loading ends by queuing
 * curve models and setting modelMakingProgress, which update() then resets to -1 once ModelMaker
 * is idle.
 */
package com.evtavio.coaster;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coaster.modelling.ModelMaker;

public class TrackSaver {
	/**
	 * -1 means no load is in progress; toTrack sets it to 0 after queuing models, and update()
	 * puts it back to -1.
	 */
	public static int modelMakingProgress = -1;
	
	/**
	 * Prefixes every bezier string, so after toBezier splits on ":" this prefix sits in index 0,
	 * which the parse loop skips.
	 */
	public static String seperatorSymbol = "|";
	/**
	 * Ends the "bez" and "tc" type tags; toTrack splits the whole save on "tc" plus this symbol to
	 * separate curves.
	 */
	public static String typeSeperatorSymbol = "!";
	
	/**
	 * For example, (1, 2.5, -3) becomes "1.0,2.5,-3.0", which holds none of the outer separators.
	 */
	public static String toString(Vector3 v) {
		return v.x + "," + v.y + "," + v.z;
	}
	
	
	/**
	 * Needs at least three comma fields; extra fields are ignored, fewer throw an index exception,
	 * and non-numeric fields throw NumberFormatException.
	 */
	public static Vector3 toVector3(String str) {
		String[] splits = str.split(",");
		return new Vector3(Float.parseFloat(splits[0]), Float.parseFloat(splits[1]), Float.parseFloat(splits[2]));
	}
	
	public static String toString(Bezier bezier) {

		String str = seperatorSymbol + "bez" + typeSeperatorSymbol;
		
		// Write control points
		str += ":ctrlPoints:";
		// Points are joined by single spaces, e.g. two points give ":ctrlPoints:0.0,0.0,0.0
		// 1.0,2.0,3.0".
		for (int i=0; i< bezier.ctrlPoints.size(); ++i) {
			str += toString(bezier.ctrlPoints.get(i));
			if (i < bezier.ctrlPoints.size()-1) {
				str += " ";
			}
		}
		
		// These two vectors are written only when set, so on load they keep whatever value a new
		// Bezier starts with.
		if (bezier.forcedStartingLeftNor != null) {
			str += ":forcedStartingLeftNor:" + toString(bezier.forcedStartingLeftNor);
		}
		if (bezier.forcedStartingDir != null) {
			str += ":forcedStartingDir:" + toString(bezier.forcedStartingDir);
		}
		
		// Write various variables
		str += ":bankStart:" + bezier.bankStart;
		str += ":bankEnd:" + bezier.bankEnd;
		str += ":currentRelativeBanking:" + (bezier.currentRelativeBanking ? "T" : "F");
		str += ":currentSmoothBanking:" + (bezier.currentSmoothBanking ? "T" : "F");
		str += ":cachedPointDensity:" + bezier.cachedPointDensity;
		
		// Write special type, if any
		if (bezier.specialType != null) {
			str += ":specialType:" + bezier.specialType;
		}
		
		return str;
	}
	
	
	
	
	public static Bezier toBezier(String str) {
		Bezier bez = new Bezier();
		String[] strSplit = str.split(":");
		// Keys sit at odd indices and their values just after them; unknown keys are skipped and
		// absent keys keep Bezier defaults.
		for (int i=1; i<strSplit.length; i+= 2) {
			
			if (strSplit[i].equals("ctrlPoints")) {
				String[] ctrlPoints = strSplit[i+1].split(" ");
				for (int j=0; j<ctrlPoints.length; ++j) {
					bez.ctrlPoints.add(toVector3(ctrlPoints[j]));
				}
			} else if (strSplit[i].equals("forcedStartingLeftNor")) {
				bez.forcedStartingLeftNor = toVector3(strSplit[i+1]);
			} else if (strSplit[i].equals("forcedStartingDir")) {
				bez.forcedStartingDir = toVector3(strSplit[i+1]);
			} else if (strSplit[i].equals("bankStart")) {
				bez.bankStart = Float.parseFloat(strSplit[i+1]);
			} else if (strSplit[i].equals("bankEnd")) {
				bez.bankEnd = Float.parseFloat(strSplit[i+1]);
			} else if (strSplit[i].equals("cachedPointDensity")) {
				bez.cachedPointDensity = Float.parseFloat(strSplit[i+1]);
			} else if (strSplit[i].equals("currentRelativeBanking")) {
				bez.currentRelativeBanking = strSplit[i+1].equals("T");
			} else if (strSplit[i].equals("currentSmoothBanking")) {
				bez.currentSmoothBanking = strSplit[i+1].equals("T");
			}
			else if (strSplit[i].equals("specialType")) {
				bez.specialType = strSplit[i+1];
			}
		}
		
		
		// Runs once, after every field is assigned, so it sees the complete loaded state.
		bez.update();
		
		
		return bez;
	}
	
	
	/**
	 * Has no leading separator, so saveToString can join curves directly; splitting on ";" after
	 * the "tc!" tag is removed leaves an empty index 0.
	 */
	public static String toString(TrackCurve tc) {
		String str = "tc" + typeSeperatorSymbol;
		str += ";bezier;" + toString(tc.bezier);
		str += ";segmentType;" + tc.segmentType;
		str += ";trackOffset;" + tc.trackOffset;
		str += ";trackEndOffset;" + tc.trackEndOffset;
		str += ";trackIndex;" + tc.trackIndex;
		str += ";isSelected;" + (tc.isSelected ? "T" : "F");
		str += ";canBeEdited;" + (tc.canBeEdited ? "T" : "F");
		str += ";isConnectedAtStart;" + (tc.isConnectedAtStart ? "T" : "F");
		str += ";isConnectedAtEnd;" + (tc.isConnectedAtEnd ? "T" : "F");
		str += ";isCircuitCompleting;" + (tc.isCircuitCompleting ? "T" : "F");
		str += ";currentRelativeBanking;" + (tc.currentRelativeBanking ? "T" : "F");
		str += ";currentSmoothBanking;" + (tc.currentSmoothBanking ? "T" : "F");
		str += ";curLen;" + tc.curLen;
		str += ";curLeft;" + tc.curLeft;
		str += ";curPitch;" + tc.curPitch;
		str += ";curBank;" + tc.curBank;
		str += ";speed;" + tc.speed;
		str += ";accel;" + tc.accel;
		str += ";curSpecialType;" + tc.curSpecialType;
		
		
		
		
		return str;
	}
	
	public static TrackCurve toTrackCurve(String str, Track owner) {
		// Fields not present in the string keep the values this constructor gives them.
		TrackCurve tc = new TrackCurve(owner, null);
		String[] strSplit = str.split(";");
		for (int i=1; i<strSplit.length; i+= 2) {
			
			if (strSplit[i].equals("bezier")) {
				tc.bezier = toBezier(strSplit[i+1]);
				// Links the freshly parsed bezier back to its curve.
				tc.bezier.owner = tc;
			} else if (strSplit[i].equals("segmentType")) {
				tc.segmentType = TrackCurve.SegmentType.valueOf(strSplit[i+1]);
			} else if (strSplit[i].equals("trackOffset")) {
				tc.trackOffset = Float.parseFloat(strSplit[i+1]);
			} else if (strSplit[i].equals("trackEndOffset")) {
				tc.trackEndOffset = Float.parseFloat(strSplit[i+1]);
			} else if (strSplit[i].equals("trackIndex")) {
				tc.trackIndex = Integer.parseInt(strSplit[i+1]);
			} else if (strSplit[i].equals("isSelected")) {
				tc.isSelected = strSplit[i+1].equals("T");
				// Relies on trackIndex being parsed first; toString writes trackIndex before
				// isSelected, so the two must stay in that order.
				if (tc.isSelected) owner.selectedTrackIndex = tc.trackIndex;
			} else if (strSplit[i].equals("canBeEdited")) {
				tc.canBeEdited = strSplit[i+1].equals("T");
			} else if (strSplit[i].equals("isConnectedAtStart")) {
				tc.isConnectedAtStart = strSplit[i+1].equals("T");
			} else if (strSplit[i].equals("isConnectedAtEnd")) {
				tc.isConnectedAtEnd = strSplit[i+1].equals("T");
			} else if (strSplit[i].equals("isCircuitCompleting")) {
				tc.isCircuitCompleting = strSplit[i+1].equals("T");
			} else if (strSplit[i].equals("currentRelativeBanking")) {
				tc.currentRelativeBanking = strSplit[i+1].equals("T");
			} else if (strSplit[i].equals("currentSmoothBanking")) {
				tc.currentSmoothBanking = strSplit[i+1].equals("T");
			} else if (strSplit[i].equals("curLen")) {
				tc.curLen = Float.parseFloat(strSplit[i+1]);
			} else if (strSplit[i].equals("curLeft")) {
				tc.curLeft = Float.parseFloat(strSplit[i+1]);
			} else if (strSplit[i].equals("curPitch")) {
				tc.curPitch = Float.parseFloat(strSplit[i+1]);
			} else if (strSplit[i].equals("curBank")) {
				tc.curBank = Float.parseFloat(strSplit[i+1]);
			} else if (strSplit[i].equals("speed")) {
				tc.speed = Float.parseFloat(strSplit[i+1]);
			} else if (strSplit[i].equals("accel")) {
				tc.accel = Float.parseFloat(strSplit[i+1]);
			} else if (strSplit[i].equals("curSpecialType")) {
				tc.curSpecialType = Integer.parseInt(strSplit[i+1]);
			}
		}
		
		// Curves with a special type have their bezier rebuilt from the saved length, and the
		// selected one also restores the builder's special-type index.
		if (tc.bezier.specialType != null) {
			SpecialTrackMaker.makeBezierForItsType(tc.curLen, tc.bezier);
			if (tc.isSelected) GameClass.g.trackBuilder.specialTrackTypeIndex = tc.curSpecialType;
		}
		
		
		
		return tc;
	}
	
	
	
	/**
	 * Header order is type, then RGB for colour items 0, 1 and 2; toTrack applies these to the
	 * track, supports and train materials in that order.
	 */
	public static String saveToString(Track track) {
		String str = "";
		
		str += track.type.toString() + ",";
		str += ((ColorPickerMenu.ColorPickerMenuItem) ColorPickerMenu.get().items.get(0)).color.r + ",";
		str += ((ColorPickerMenu.ColorPickerMenuItem) ColorPickerMenu.get().items.get(0)).color.g + ",";
		str += ((ColorPickerMenu.ColorPickerMenuItem) ColorPickerMenu.get().items.get(0)).color.b + ",";
		str += ((ColorPickerMenu.ColorPickerMenuItem) ColorPickerMenu.get().items.get(1)).color.r + ",";
		str += ((ColorPickerMenu.ColorPickerMenuItem) ColorPickerMenu.get().items.get(1)).color.g + ",";
		str += ((ColorPickerMenu.ColorPickerMenuItem) ColorPickerMenu.get().items.get(1)).color.b + ",";
		str += ((ColorPickerMenu.ColorPickerMenuItem) ColorPickerMenu.get().items.get(2)).color.r + ",";
		str += ((ColorPickerMenu.ColorPickerMenuItem) ColorPickerMenu.get().items.get(2)).color.g + ",";
		str += ((ColorPickerMenu.ColorPickerMenuItem) ColorPickerMenu.get().items.get(2)).color.b;
		
		// Each curve string begins with "tc!", which is what separates curves, and the header, in
		// the saved text.
		for (TrackCurve tc: track.curves) {
			str += toString(tc);
		}
		return str;
	}
	
	
	
	public static Track toTrack(String str) {
		Track track = new Track();
		
		// Index 0 is the comma header and every later piece is one curve's ";"-separated fields.
		String[] strSplit = str.split("tc" + typeSeperatorSymbol);
		
		
		String[] splitPt1 = strSplit[0].split(",");
		
		// Used when the saved type name is not a valid Track.Type.
		Track.Type type = Track.Type.BOX_TUBULAR;
		
		try {
			type = Track.Type.valueOf(splitPt1[0]);
		} catch (Exception e) {
			
		};
		
		// If the type is not owned, the player is warned and the track falls back to BOX_TUBULAR;
		// any exception leaves the type chosen so far.
		try {
			type = Track.Type.valueOf(splitPt1[0]);
			if (!IAPController.ownsTrackType(type)) {
				final Track.Type _type = type;
				
				new Dialog(800, 200, "", new String[]{"THIS COASTER MAY APPEAR DIFFERENTLY THAN INTENDED.","YOU DO NOT OWN THIS TRACK TYPE (" + Track.getTypeDisplayName(_type) + ")"}, new String[]{"OKAY"}) {
					@Override
					public void buttonClicked(int index) {
						// The only button, index 0, closes every open dialog.
						switch (index) {
							case 0:
								Dialog.closeAll();
								break;
						}
					};
				}.addToDialogStack();
				type = Track.Type.BOX_TUBULAR;
			}
		} catch (Exception e) { };
		
		track.setType(type);
		
		// Colours are read as RGB triples after the type name. With ten fields, i takes 1, 4 and
		// 7, so i / 3 gives indices 0, 1 and 2.
		if (splitPt1.length >= 3) {
			for (int i=1; i<splitPt1.length; i+= 3) {
				float r = Float.parseFloat(splitPt1[i]);
				float g = Float.parseFloat(splitPt1[i+1]);
				float b = Float.parseFloat(splitPt1[i+2]);
				
				ColorAttribute diffuse = ColorAttribute.createDiffuse(new Color(r, g, b, 1));
				ColorAttribute specular = ColorAttribute.createSpecular(1, 1, 1, 1);

				
				int index = i / 3;
				if (index == 0) {
					((ColorPickerMenu.ColorPickerMenuItem) ColorPickerMenu.get().items.get(0)).color.set(r, g, b, 1);
					GameClass.g.material_color_track.set(diffuse, specular);
				}
				if (index == 1){
					((ColorPickerMenu.ColorPickerMenuItem) ColorPickerMenu.get().items.get(1)).color.set(r, g, b, 1);
					GameClass.g.material_color_supports.set(diffuse, specular);
				}
				if (index == 2){
					((ColorPickerMenu.ColorPickerMenuItem) ColorPickerMenu.get().items.get(2)).color.set(r, g, b, 1);
					GameClass.g.material_train.set(diffuse, specular);
				}
			}
		}
		
		// Curves are appended in saved order, and the track is updated after each one before the
		// next is parsed against the same owner.
		for (int i=1; i<strSplit.length; ++i) {
			track.curves.add(toTrackCurve(strSplit[i], track));
			track.update();
		}
		track.update();
		
		// The first curve is always made a station, whatever type was saved.
		track.curves.get(0).segmentType = TrackCurve.SegmentType.STATION;
		
		
		// selectedTrackIndex was set while the curves were parsed, so the selected curve's
		// editability decides how supports are built.
		track.makeSupports(!track.curves.get(track.selectedTrackIndex).canBeEdited);
		track.updateBlockSectionCount();
		
		GameClass.g.trackBuilder.updateButtonTexts();
		
		
		// Pending model tasks are cleared before one model per curve is queued, so only this
		// track's models are built.
		ModelMaker.clearTasks();
		for (int i=0; i<track.curves.size(); ++i) {
			track.curves.get(i).makeModel();
		}
		modelMakingProgress = 0;
		
		return track;
	}
	
	
	
	/**
	 * Meant to be called repeatedly; it clears the progress flag on the first call after
	 * ModelMaker reports idle.
	 */
	public static void update() {
		if (modelMakingProgress != -1) {
			if (ModelMaker.isIdle()) {
				modelMakingProgress = -1;
				
			}
		}
	}
	
	
	
	
	
	
	
}
