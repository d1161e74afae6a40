/*
 * Handles a font-width request by reading "text,fontName,size" from the event value and building a
 * white anti-aliased paint with that typeface and size. It measures the text width, rounded up,
 * and sends it to native code as get_font_width_event, with the width in the type field.
 */
package com.norberen.game.event;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

public class FontTool implements  ExcuteEventInterface{
	
	//helper
	public  Paint newPaint(String pFontName, int pFontSize, int pHorizontalAlignment) {
	        Paint paint = new Paint();
	        paint.setColor(Color.WHITE);
	        paint.setTextSize(pFontSize);
	        paint.setAntiAlias(true);
	        paint.setTypeface(Typeface.create(pFontName, Typeface.NORMAL));

	        return paint;
	    }

	public void excuteEvent(SBEventObject obj) throws Exception {
		String [] parts = obj.value.split(",");
		String pString = parts[0];
		String pFontName = parts[1];
		// For example "Hi,serif,24" gives text Hi, family serif and size 24; a missing or
		// non-numeric third part throws.
		int pFontSize = Integer.parseInt(parts[2]);
		
		int pHorizontalAlignment=15;
		int pWidth=0;
		
		Log.d("cocos2d",pString+"--"+pFontName+"--"+pFontSize);
		
		
		Paint pPaint = newPaint(pFontName, pFontSize, pHorizontalAlignment);
		
		
        Paint.FontMetricsInt fm = pPaint.getFontMetricsInt();
        int bottom = (int) Math.ceil(fm.bottom - fm.top);
        
     // 计算内容文本的显示宽度
        
        int maxContentWidth = 0;
		
        // 如果用户没指定显示宽度
        
        String [] lines={pString};
		
        // pWidth is fixed at 0, so the width always comes from measuring the single line.
        if (pWidth != 0) {
            maxContentWidth = pWidth;
        } else {
            for (String line : lines) {
                int lineWidth = (int) Math.ceil(pPaint.measureText(line, 0, line.length()));
                if (lineWidth > maxContentWidth) {
                    maxContentWidth = lineWidth;
                }
            }
        }
		
        
        
        SBEventObject2 event_Obj = new SBEventObject2();
        event_Obj.type = maxContentWidth;
        event_Obj.value = "123";
		EventManager.fireEventToHchlGameLib("get_font_width_event", event_Obj);
		
		
	}
}
