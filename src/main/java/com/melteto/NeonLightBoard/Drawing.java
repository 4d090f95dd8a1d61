package com.melteto.NeonLightBoard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;

// Drawing settings, serialized to a file
class Drawing implements Serializable {
	
	/**
	 * Stored in every serialized Drawing; changing it makes previously saved files fail to read
	 * back as this class.
	 */
	static final long serialVersionUID = 100L;
	private static final String TAG = "Drawing";
	private static final boolean DBG = false;
	
	// preset factory fonts
	private static final Typeface[] TYPEFACE = { 
	    Typeface.DEFAULT, Typeface.MONOSPACE, 
	    Typeface.SANS_SERIF, Typeface.SERIF 
	};
	private static final int[] FONT_STYLES = {
	    Typeface.NORMAL, Typeface.BOLD,
	    Typeface.ITALIC, Typeface.BOLD_ITALIC
	};
	
	/**
	 * Saved with the object, so a loaded Drawing carries the version it was written with rather
	 * than this default.
	 */
	int version = 310;  //NeonLightBoard version with integer format, ex: 300
	
	String text;  // text to draw
	
	int type;     // type of drawing
	int mode;     // draw mode
	
	float height;  // height to draw character in text
	float glowSpread;    // glow SPREAD for drawing characters
	float outlineWidth;  // outline WIDTH for drawing characters
	float brightness;    // brightness on drawing characters
    
	int backColor;       // background color
    boolean hasBackground;  // if true, a background image is used
    
	int textFont;       // text font
	boolean textBold;   // text bold
	boolean textItalic; // text italic
    
	int mainColor;	 // main color
	int auxColor;    // auxiliary color
	
	// animation
	boolean isPlaying;
    int playId, playSpeed;
    int blinkId, blinkSpeed;
    int scrollId, scrollSpeed;
    int glowPulseId, glowPulseSpeed;
    int glowSweepId, glowSweepSpeed;
    
	//default setting
	Drawing() {
	}
	
	// specially for create new drawing
	Drawing(int type, int mode, float height, float outlineWidth) {
		this.type = type;
		this.mode = mode;
		this.height = height;
		this.outlineWidth = outlineWidth;
		this.mainColor = Color.WHITE;
		this.backColor = Color.BLACK;
	}
	
	@Override
	public String toString() {
		String cls = getClass().getSimpleName() + ":";
		return cls + " type " + type + " mode " + mode + " text \"" + text
				+ "\", ver " + version + ", UID " + serialVersionUID;
	}
	
	// construct the font face from font style
	static Typeface GetTypeface(Context context, int font, boolean bold, boolean italic) {
		Typeface typeface;
		// Packs font and style into one index: font * 4 + bold (1) + italic (2). Font 2, bold and
		// italic gives 8 + 1 + 2 = 11.
		int style = font << 2;
		if (bold) style++;
		if (italic) style += 2;
		
		// Indices 0 to 15 cover the four factory typefaces with four styles each, so font must be
		// 0 to 3 on this path.
		if (style < 16) {  // use factory font style
			// The low two bits select NORMAL, BOLD, ITALIC or BOLD_ITALIC, matching the order of
			// FONT_STYLES.
			int typeStyle = FONT_STYLES[style & 3];
			typeface = Typeface.create(TYPEFACE[font], typeStyle);
		} else {  // use fonts from assets
			try {
				String[] fontFamily = context.getResources().getStringArray(R.array.fontFamily);
				// Font 4 with no style gives index 16, the first fontFamily entry; each later font
				// skips four entries, one per style.
				typeface = Typeface.createFromAsset(context.getAssets(), fontFamily[style - 16]);
			} catch (Resources.NotFoundException e) {   // when the asset font is not available
				// Reached with font of 4 or more, which has no factory face, so the default one
				// stands in.
				typeface = Typeface.create(TYPEFACE[0], Typeface.NORMAL);					
			}
		}
		return typeface;
	}

	// read drawing settings from file : return Drawing and error code
	static Drawing ReadData(Context context, String fileName, int[] errorId) {

		FileInputStream fis = null;
		ObjectInputStream ois = null;
		Object object = null;
		boolean error = false;
		
		try {
			fis = context.openFileInput(fileName);
			ois = new ObjectInputStream(fis);
			object = ois.readObject();  // throw: StreamCorruptedException, ClassNotFoundException, OptionalDataException
		} catch (FileNotFoundException e) {
			errorId[0] = R.string.dataFileNotFound;
			error = true;
		} catch (StreamCorruptedException e) {
			errorId[0] = R.string.dataStreamCorrupted;
			error = true;
	    } catch (ClassNotFoundException e) {
	    	errorId[0] = R.string.dataClassNotFound;
	    	error = true;
	    } catch (OptionalDataException e) {
			errorId[0] = R.string.dataOptionErr;
			error = true;
	    } catch (IOException e) {
			errorId[0] = R.string.dataIOErr;
			error = true;
		} finally {
			try { 
				if (ois != null) 
					ois.close();
				if (fis != null) 
					fis.close();
			} catch (IOException e) { 
				// A close failure after a read error goes to slot 1 so the first error code is
				// kept in slot 0.
				errorId[error ? 1 : 0] = R.string.dataCloseErr;
				error = true;  // a failed close discards the data
			}
		}

		if (error)
			return null;

		// check the class to make sure the data class
		if (!(object instanceof Drawing)) {
			errorId[0] = R.string.dataClassErr;
			return null;
		}
        
		return (Drawing) object;
	}
	
	// write drawing settings from Drawing to file : return error codes
	static int[] WriteData(Context context, String fileName, Drawing drawing) {
	
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		// A zero in slot 0 means the write succeeded; slot 1 is used only for a close error after
		// a write error.
		int[] errorId = new int[2];
		
		try {
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
	
			///// create object to serialize into data file
			oos = new ObjectOutputStream(fos);
			oos.writeObject(drawing);
		} catch (FileNotFoundException e) {
			errorId[0] = R.string.dataSaveErr;
		} catch (IOException e) {
			errorId[0] = R.string.dataIOErr;
		} finally {
			try { 
				if (oos != null) 
					oos.close();
				if (fos != null) 
					fos.close();
			} catch (IOException e) { 
				// Any nonzero code in slot 0 maps to index 1, so a write error is not overwritten
				// by the close error.
				errorId[Math.min(errorId[0], 1)] = R.string.dataCloseErr;
			}
		}

		return errorId;
	}

}
