/*
 * Adapter for a font chooser that shows each name in the face it names. The list position doubles
 * as the font index passed to Drawing.GetTypeface, so the order of names must match that index.
 * The text size is scaled from the view height by a per-font pair of ratios, so different faces
 * fill a similar height.
 */
package com.melteto.NeonLightBoard;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

// adapter to display each font name in its own font
class FontAdapter	extends ArrayAdapter<String> {
	
	private static final String TAG = "FontAdapter";
	private static final boolean DBG = false;
	
	private Context context;
	private String[] fontNames;  // names for the fonts
	/**
	 * Holds two ints per position: the height ratio at 2*position and the size ratio at
	 * 2*position+1.
	 */
	private int[] fontSizes;  // ratio in between font height and size
	private int fontHeight;  // height to fit in the view 
	private boolean fontBold, fontItalic;
	
	FontAdapter(Context context, int resource, String[] names, int[] sizes, int height, boolean bold, boolean italic) {
		super(context, resource, names);
		this.context = context;
		fontNames = names;
		fontSizes = sizes;
		fontHeight = height;
		fontBold = bold;
		fontItalic = italic;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String name = fontNames[position];
		int heightRatio = fontSizes[position * 2];
		int sizeRatio = fontSizes[position * 2 + 1];

		Typeface typeface = Drawing.GetTypeface(context, position, fontBold, fontItalic);		
        TextView textView = (TextView) super.getView(position, convertView, parent);
        
        // set up text size
        ViewGroup.LayoutParams params = textView.getLayoutParams();
        int height = params.height;
        // A negative height is a layout constant such as match_parent or wrap_content, not pixels,
        // so the height given to the constructor is used instead.
        if (height < 0)
        	height = fontHeight;
        // Integer math runs left to right, so each division truncates; e.g. ratios 10 and 8 with
        // height 60 give 600/8 = 75, then 225/2 = 112 px.
        int size = heightRatio * height / sizeRatio * 3 / 2;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        textView.setHeight(height);
        
        // show on list
		textView.setText(name);
        textView.setTypeface(typeface);
        textView.setGravity(Gravity.CENTER);
        
        return textView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		String name = fontNames[position];
		int heightRatio = fontSizes[position * 2];
		int sizeRatio = fontSizes[position * 2 + 1];

		Typeface typeface = Drawing.GetTypeface(context, position, fontBold, fontItalic);
        TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
        
        // set up text size
        ViewGroup.LayoutParams params = textView.getLayoutParams();
        int height = params.height;
        int size = height * heightRatio / sizeRatio;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        
        // show on list
		textView.setText(name);
        textView.setTypeface(typeface);
        textView.setGravity(Gravity.CENTER);
        
        return textView;
	}
	
}
