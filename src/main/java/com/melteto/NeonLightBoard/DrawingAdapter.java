package com.melteto.NeonLightBoard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

// adapter to display drawing in each list bar
class DrawingAdapter	extends ArrayAdapter<String> {
	/**
	 * Fractions of the list bar height; for example a 100 px bar gives 80 px text and 20 px error
	 * message.
	 */
	private static final float ERR_HEIGHT = .2f;
	private static final float TEXT_HEIGHT = .8f;
		
	private Context context;
    private LayoutInflater layoutInflater;
	private Bitmap[] imageBmps;
	private String drawFileName, imageFileName;  // base file name for data, and image
	private int listWidth, listHeight;           // size of a list bar
	private float textHeight, errHeight;         // normalized text height, and error msg height
	private String errorMsg;
	private int[] errorId;
	
	// holder to store views
	private class ViewHolder {
		NeonView neonView;    // drawing
		View menuIcon;  //menu icon
	}
	
	// constructor
	DrawingAdapter(Context context, int id, List<String> nameList) {
		super(context, id, nameList);
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		
		drawFileName = context.getString(R.string.drawFileName);
		imageFileName = context.getString(R.string.imageFileName);
		// Bars span the full screen width, so background images are scaled to that width.
		listWidth = context.getResources().getDisplayMetrics().widthPixels;
		listHeight = context.getResources().getDimensionPixelSize(R.dimen.listHeight);
		errorMsg = context.getString(R.string.dataAccessErr);
		
		textHeight = listHeight * TEXT_HEIGHT;
		errHeight = listHeight * ERR_HEIGHT;
		errorId = new int[2];
	}
	
	// create image bitmaps to show as list bar background
    void createImageBmps(String[] numFormatArray) {
    	Bitmap bitmap;
    	String fileName;
    	
    	// With no format array every slot stays null, so getView falls back to plain background
    	// colors.
    	if (numFormatArray == null) {
    		imageBmps = new Bitmap[getCount()];
    		return;
    	}
    	
    	imageBmps = new Bitmap[numFormatArray.length];
    	for (int i = 0; i < numFormatArray.length; i++) {
    		// A "0" entry marks a drawing with no image, so its slot stays null.
    		if (numFormatArray[i].equals("0"))
    			continue;
    		
			fileName = imageFileName + numFormatArray[i];
			bitmap = Util.ReadBitmap(context, fileName, errorId);
			// Slot i matches list position i, which getView relies on when it looks up the
			// background.
			imageBmps[i] = Util.ConvertBitmap(bitmap, listWidth, listHeight, errorId);
    	}
    }

    // return the NeonView for the given position
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// check if view is null or need to be recycled
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.list_drawing, parent, false);
			
			// created view holder
			holder = new ViewHolder();
			holder.menuIcon = convertView.findViewById(R.id.menuIcon);
			holder.menuIcon.setOnClickListener(contextMenuOpener);
			holder.neonView = convertView.findViewById(R.id.listNeonView);
			// Software layer is set once when the view is created and kept when the view is
			// recycled.
			holder.neonView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			convertView.setTag(holder);
		}
		else {  // reuse view and get holder
			holder = (ViewHolder) convertView.getTag();
		}
		
		// get NeonView to display
		NeonView neonView = holder.neonView;
		
		// read drawing contents from file
		String filePath = drawFileName + getItem(position) + ".dat";
		// The file is reread on every getView call; errorId is shared across rows and keeps the
		// last codes written.
		Drawing drawing = Drawing.ReadData(context, filePath, errorId);
		// Called before the null check, so it also receives null when the read failed.
		NeonManager.updateDrawingVersion(context, drawing);
		
		if (drawing == null) { // file not found or data read error
			// preset default view settings
			neonView.setBackgroundColor(Color.BLACK);
			
			// preset default settings for NeonView
			neonView.setWindowSize(parent.getWidth(), listHeight);
			neonView.setDrawMode(2);
			neonView.setNeonText(errorMsg, Typeface.DEFAULT);
			neonView.setTextHeight(errHeight);
			neonView.setOutlineWidth(0f);
			neonView.setGlowSpread(0f);
			neonView.setMainColor(Color.RED);
			neonView.setBrightness(0f);
		}
		else {  // show the Data from file
			// modify NeonView settings from loaded data
			neonView.setBackground(null);  // drop the black an error row left on a recycled view
			Bitmap bitmap = null;  // image for background bitmap
			// The bounds check covers a list that has grown since createImageBmps built the array.
			if (drawing.hasBackground && position < imageBmps.length)
				bitmap = imageBmps[position];
			if (bitmap == null) {
				// Also replaces any layered background left on a recycled row.
				convertView.setBackgroundColor(drawing.backColor);
			}
			else {
				// Color layer sits under the bitmap so transparent parts of the image show the
				// drawing's background color.
				ColorDrawable colorDrawable = new ColorDrawable(drawing.backColor);
				BitmapDrawable bmpDrawable = new BitmapDrawable(context.getResources(), bitmap);
				Drawable[] drawables = new Drawable[2];
				drawables[0] = colorDrawable;
				drawables[1] = bmpDrawable;
				LayerDrawable layerDrawable = new LayerDrawable(drawables);
				convertView.setBackground(layerDrawable);
			}
			
			Typeface typeface = Drawing.GetTypeface(context, drawing.textFont, drawing.textBold, drawing.textItalic);
			
			neonView.setWindowSize(parent.getWidth(), listHeight);
			neonView.setDrawMode(drawing.mode);
			neonView.setNeonText(drawing.text, typeface);
			neonView.setTextHeight(textHeight);
			neonView.setOutlineWidth(drawing.outlineWidth);
			neonView.setGlowSpread(drawing.glowSpread);
			neonView.setMainColor(drawing.mainColor);
			neonView.setBrightness(drawing.brightness);
		}

		return convertView;
	}
	
	// open context menu for related drawing bar
	private View.OnClickListener contextMenuOpener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			((AppCompatActivity)context).openContextMenu(view);
		}
	};

}
