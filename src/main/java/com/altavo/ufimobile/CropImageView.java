/*
 * Draws a draggable four-corner crop box over the image and converts corners between image and
 * screen pixels. onMeasure and checkScale read the ImageView matrix scale and the displayed image
 * size, then layoutCropBox maps ImageProcessor's detected corners onto the screen with that scale
 * plus centering offsets and clamps them. dispatchTouchEvent picks a corner on press and moves it
 * by each drag delta, keeping it in its screen quadrant. onDraw shades outside the box and, until
 * CropImage.cropStarted is set, writes the screen corners back into ImageProcessor's leftTop,
 * rightTop, leftBottom and rightBottom in image pixels.
 */
package com.altavo.ufimobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {
  private static String logTag = "ufimobile-CropImageView";
  /**
   * Corner positions in screen pixels; set by layoutCropBox, moved by dragging, mapped back to
   * image pixels in onDraw.
   */
  float upperLeftX;
  float upperLeftY;
  float lowerLeftX;
  float lowerLeftY;
  
  /**
   * Last touch position; each move uses the difference from it as the drag delta.
   */
  float touchX;
  float touchY;
  /**
   * Displayed image size: intrinsic drawable size times the matrix scale.
   */
  float scaledWidth;
  float scaledHeight;
  float maxY;
  float maxX;
  float minY;
  float minX;
  float upperRightX;
  float upperRightY;
  float lowerRightX;
  float lowerRightY;
  /**
   * Screen centre; each corner is held on its own side of both lines.
   */
  float midY;
  float midX;
  /**
   * Screen position of the image's top-left corner after centering.
   */
  int offsetX = 0;
  int offsetY = 0;
  String promptText;
  /**
   * One of "UL", "UR", "LL", "LR", or empty while no corner is held; set on press, cleared on
   * release.
   */
  String selectedCorner = "";
  /**
   * Last matrix scale seen, static and so shared by every instance. Both x and y mapping use
   * scaleX, which matches scaleY only when the image is scaled uniformly.
   */
  static float scaleX;
  static float scaleY;
  boolean ready = true;
  /**
   * Subtracted in the horizontal centering; the constructor sets it to 0 outside edit mode.
   */
  int navigationBarOffset;
  Context context; 

  public CropImageView (Context context, AttributeSet attrs) {
      super(context, attrs);
      this.context = context;
      logTag = getResources().getString(R.string.log_app_name) + "-CropImageView";
      Log.d (logTag, " Start ");
      if (!isInEditMode()) { 
    	  navigationBarOffset = 0;
      } 
  }

  /**
   * Needs scaledWidth, scaledHeight and scaleX already set, plus CropImage's screen fields and
   * cropView. It rebuilds the corners from ImageProcessor's detected points each time, so any
   * dragged positions are lost.
   */
  public void layoutCropBox() {
	  ready = false;
	  Log.i (logTag, "offset  screen " + CropImage.screenWidth + " " + CropImage.screenHeight + " bmp " + CropImage.imageWidth + " " + CropImage.imageHeight);
	  Log.i (logTag, "percent h w " + scaleX + "   " + scaleY);
	  Rect rectangle = new Rect();
	    CropImage.cropView.getWindowVisibleDisplayFrame(rectangle);
		Log.i (logTag, "rectangle " + rectangle.left + "  " + rectangle.top + "  "  +rectangle.right + "  "  + rectangle.bottom + "  " + "baroffset " + navigationBarOffset);
	  maxY = (float) CropImage.screenHeight - 1;
	  minY = 1;
	  Log.i (logTag, "offset height " + offsetY + " " + scaleX);
	  // Center the scaled image horizontally, leaving room for the navigation bar
	  offsetX = (int) ((CropImage.screenWidth / 2) - (scaledWidth / 2) - (navigationBarOffset / 2) );
	  Log.i (logTag, "offset width " + offsetX + " " + scaleY + "  " + CropImage.screenWidth + "   " + scaledWidth + "  bar "  + navigationBarOffset);
	  maxX = (offsetX + scaledWidth) - 1;
	  minX = (float) offsetX + 1;
	  // E.g. screenHeight 1080 and scaledHeight 1080 give 0; an image taller than the screen would
	  // go negative, hence the reset to 0.
	  offsetY = (int) ((CropImage.screenHeight / 2) - (scaledHeight / 2) );
	  if (CropImage.screenHeight < scaledHeight){
		  offsetY = 0;
	  }
	  if (minY < 0){
		  minY = 1;
	  }
	  if (maxY > CropImage.screenHeight){
		  maxY = CropImage.screenHeight - 1;
	  }
	  if (minX < 0){
		  minX = Math.abs(minX);
	  }
	   Log.i (logTag, "offset2 " + offsetX   + " " + scaleY + "   " + minX  + "   " + maxX  + "  " + CropImage.getNavigationBarHeight() + "  " + CropImage.screenWidth + "  offsetheight " + offsetY);
	   Log.i (logTag, "current settings " + minX  + " "  + maxX + " "  + minY + " " + maxY);
	  promptText = context.getString(R.string.crop_box_prompt);
	  Log.i (logTag, "current settings2 " + ImageProcessor.topLeft.x  + " "  + ImageProcessor.topLeft.y + " "  + ImageProcessor.bottomLeft.x + " " + ImageProcessor.bottomLeft.y + " " + ImageProcessor.imageWidth + " " +ImageProcessor.imageHeight + " "  +  offsetX);
	  Log.i (logTag, "current settings3 " + ImageProcessor.topRight.x  + " "  + ImageProcessor.topRight.y + " "  + ImageProcessor.bottomRight.x + " " + ImageProcessor.bottomRight.y + " " + ImageProcessor.imageWidth + " " +ImageProcessor.imageHeight + " "  +  offsetX);

	  Log.i (logTag, "screen rotationss 1 ");
	  // Map the detected corners from image coordinates to screen coordinates
	  upperLeftX = (((float) ImageProcessor.topLeft.x * scaleX) + (float) offsetX);
      // The y mapping also uses scaleX.
      upperLeftY = (((float) ImageProcessor.topLeft.y * scaleX) + (float) offsetY);
      lowerLeftX = (((float) ImageProcessor.bottomLeft.x * scaleX) + (float) offsetX);
      lowerLeftY = (((float) ImageProcessor.bottomLeft.y * scaleX) + (float) offsetY);
      upperRightX = (((float) ImageProcessor.topRight.x * scaleX) + (float) offsetX);
      upperRightY = (((float) ImageProcessor.topRight.y *  scaleX) + (float) offsetY);	
      lowerRightX= (((float) ImageProcessor.bottomRight.x * scaleX) + (float) offsetX);
      lowerRightY = (((float) ImageProcessor.bottomRight.y *  scaleX) + (float) offsetY);
	  Log.i (logTag, "current settings2 " + upperLeftX  + " "  + upperLeftY + " "  + lowerLeftX + " " + lowerLeftY + " " + ImageProcessor.imageWidth + " " +ImageProcessor.imageHeight + " "  +  offsetX);
	  Log.i (logTag, "current settings3 " + upperRightX  + " "  + upperRightY + " "  + lowerRightX + " " + lowerRightY + " " + ImageProcessor.imageWidth + " " +ImageProcessor.imageHeight + " "  +  offsetX);

      if (upperRightX > CropImage.screenWidth)
      {
    	  upperRightX = CropImage.screenWidth - 2;
      }
      if (lowerRightX > CropImage.screenWidth)
      {
    	  lowerRightX = CropImage.screenWidth - 2;
      }
      if (upperLeftX < 0)
      {
    	  upperLeftX = 2;
      }
      if (lowerLeftX < 0)
      {
    	  lowerLeftX = 2;
      }
      // Top corners may not rise above the image's top edge, bottom corners may not drop below
      // screenHeight - offsetY, the image's bottom when centered.
      if (upperLeftY < offsetY)
      {
    	  upperLeftY = offsetY;
      }
      if (upperRightY < offsetY)
      {
    	  upperRightY = offsetY;
      }
      if (lowerRightY > CropImage.screenHeight - offsetY)
      {
    	  lowerRightY = CropImage.screenHeight  - offsetY;
      }
      if (lowerLeftY > CropImage.screenHeight - offsetY)
      {
    	  lowerLeftY = CropImage.screenHeight - offsetY;
      }
      
      // Right corners are also pulled in by offsetX, the bar height and 4 pixels: width 1920,
      // offsetX 240 and bar 0 give 1676, four pixels inside the image's right edge at 1680.
      if (upperRightX > CropImage.screenWidth - offsetX - CropImage.getNavigationBarHeight() - 4)
      {
    	  upperRightX = CropImage.screenWidth - offsetX - 4 - CropImage.getNavigationBarHeight();
      }
      if (lowerRightX > CropImage.screenWidth - offsetX - CropImage.getNavigationBarHeight() - 4)
      {
    	  lowerRightX = CropImage.screenWidth - offsetX - 4 - CropImage.getNavigationBarHeight();
      }

      midY = (float) (CropImage.screenHeight / 2);
      midX = (float) (CropImage.screenWidth / 2);
	  
	  Log.i (logTag, "current settings4 " + upperLeftX  + " "  + upperLeftY + " "  + lowerLeftX + " " + lowerLeftY + " " + midY + " " +midX + " ");
      // Keep each corner in its own quadrant of the screen
      if (upperLeftY > midY) {
    	  upperLeftY = midY;
      }
      if (lowerLeftY < midY) {
    	  lowerLeftY = midY;
      }
      if (upperRightY > midY) {
    	  upperRightY = midY;
      }
      if (lowerRightY < midY) {
    	  lowerRightY = midY;
      }
  
      
      if (upperLeftX > midX) {
    	  upperLeftX = midX;
      }
      if (lowerLeftX > midX) {
    	  lowerLeftX = midX;
      }
      if (upperRightX < midX) {
    	  upperRightX = midX;
      }
      if (lowerRightX < midX) {
    	  lowerRightX = midX;
      }
  }
	
  
  /**
   * Called from every onDraw; only when the matrix scale differs from the stored one does it
   * recompute the displayed size and re-run layoutCropBox, which resets dragged corners.
   */
  public void checkScale()
  {
     float[]matrix=new float[9];
     getImageMatrix().getValues(matrix);
     float scaleXTemp=matrix[Matrix.MSCALE_X];
     float scaleYTemp=matrix[Matrix.MSCALE_Y];
     Log.e("DBG", "scales: x=" + scaleXTemp + " y=" + scaleYTemp + "  offset " + (int) ((CropImage.screenHeight / 2) - (scaledHeight / 2) ) + "  " + offsetY);
     
     if (!((scaleXTemp == scaleX) && (scaleYTemp == scaleY))) {
    	 Log.e("DBG", "scale wrong");
        Drawable d=getDrawable();
        int origW=d.getIntrinsicWidth();
        int origH=d.getIntrinsicHeight();
        int actW=Math.round(origW*scaleXTemp);
        int actH=Math.round(origH*scaleYTemp);
        scaleX = scaleXTemp;
        scaleY = scaleYTemp;
    	scaledHeight = actH;
    	scaledWidth = actW;
        
        layoutCropBox();
        
        // This redraw runs checkScale again, which now finds equal scales and stops.
        invalidate();
    }
        
  }

	@Override
	  public boolean dispatchTouchEvent( MotionEvent event ){
	    // Returns true without calling super, so the view consumes every touch and its own
	    // onTouchEvent handling does not run.
	    switch( event.getAction() ){
	      case MotionEvent.ACTION_MOVE:
	    	  final float eventX;
	    	  final float eventY;
	        eventX = event.getX();
	        eventY = event.getY();
	        
	        final float delX;
	        final float delY;
	        // Delta since the previous event, applied to the held corner so it moves with the
	        // finger.
	        delX = eventX - touchX;
	        delY = eventY - touchY;
	        
	        touchX = eventX;
	        touchY = eventY;
	        
	        // Upper right: kept left of screenWidth - offsetX and the screen edge, at or below the
	        // top, and one pixel right of midX and above midY.
	        if (selectedCorner.equals("UR")){
	        	upperRightY = upperRightY + delY;
		        upperRightX = upperRightX + delX;
		        if (upperRightX > CropImage.screenWidth - offsetX
			            ) {
		    		
		        	upperRightX = CropImage.screenWidth - offsetX ;
		            
		        }
		        
		        if (upperRightX > CropImage.screenWidth) {
			    		
		        	upperRightX = CropImage.screenWidth - 1;
		           
		        }
		        if (upperRightY < 0) {
		    		
		        	upperRightY = 1;
		            
		        }
		        if (upperRightX < midX){
		        	upperRightX = midX + 1;
		        }
		        if (upperRightY > midY){
		        	upperRightY = midY - 1;
		        }
	        }
	        // Upper left: kept right of offsetX, below the top, and one pixel left of midX and
	        // above midY.
	        if (selectedCorner.equals("UL")){
	        	
	        	upperLeftY = upperLeftY + delY;
		        upperLeftX = upperLeftX + delX;
		        if (upperLeftX < offsetX) {
		    		
		        	upperLeftX = offsetX + 1;
		            
		        }
		        if (upperLeftY < 0) {
		    		
		        	upperLeftY = 1;
		            
		        }
		        if (upperLeftX > midX){
		        	upperLeftX = midX - 1;
		        }
		        if (upperLeftY > midY){
		        	upperLeftY = midY - 1;
		        }
		        if (upperLeftY < 1){
		        	upperLeftY = 1 ;
		        }
	        }
	        // Lower left: kept right of offsetX, above the screen bottom, and one pixel left of
	        // midX and below midY.
	        if (selectedCorner.equals("LL")){
	        	
	        	lowerLeftY = lowerLeftY + delY;
	        	lowerLeftX = lowerLeftX + delX;
		        if (lowerLeftX < offsetX) {
		    		
		        	lowerLeftX = offsetX + 1;
		            
		        }
		        if (lowerLeftY > (float) CropImage.screenHeight ) {
		    		
		        	lowerLeftY = (float) CropImage.screenHeight - 1;
		            
		        }
		        if (lowerLeftX > midX){
		        	lowerLeftX = midX - 1;
		        }
		        if (lowerLeftY < midY){
		        	lowerLeftY = midY + 1;
		        }
	        }
	        // Lower right: kept left of screenWidth - offsetX and the screen edge, above the
	        // bottom, and one pixel right of midX and below midY.
	        if (selectedCorner.equals("LR")){
	        	
	        	lowerRightY = lowerRightY + delY;	
		        lowerRightX = lowerRightX + delX;
		        if (lowerRightX > CropImage.screenWidth - offsetX
			            ) {
		    		
		        	lowerRightX = CropImage.screenWidth  - offsetX
			           ;
		            
		        }
		        
		        if (lowerRightX > CropImage.screenWidth){
		        	lowerRightX = CropImage.screenWidth - 1;
		        }
		        
		        if (lowerRightY > CropImage.screenHeight) {
		    		
		        	lowerRightY = CropImage.screenHeight - 1;
		            
		        }
		        if (lowerRightX < midX){
		        	lowerRightX = midX + 1;
		        }
		        if (lowerRightY < midY){
		        	lowerRightY = midY + 1;
		        }
	        }
	        
	        invalidate();
	        break;
	      case MotionEvent.ACTION_DOWN:
	    	  Log.i (logTag, "ACTION_DOWN ");
	        touchX = event.getX();
	        touchY = event.getY();
	        
	        final float eventX2;
	    	final float eventY2;
	        eventX2 = event.getX();
	        eventY2 = event.getY();
	        
	        final int leftTopX = (int) upperLeftX;
	        final int leftTopY = (int) upperLeftY;
	        final int rightTopX = (int) upperRightX;
	        final int rightTopY = (int) upperRightY;
	        final int rightBottomX = (int) lowerRightX;
	        final int rightBottomY = (int) lowerRightY;
	        final int leftBottomX = (int) lowerLeftX;
	        final int leftBottomY = (int) lowerLeftY;
	        
	        // A corner is picked when it lies within this many pixels of the touch
	        int bufferCorners=200;
	        // A 400-pixel square around the touch, strict on every side: a touch at (500,300)
	        // matches corners with x 301 to 699 and y 101 to 499.
	        final int bufferRightEdge = ((int) eventX2 + bufferCorners);
  	      final int bufferLeftEdge = ((int) eventX2 - bufferCorners);
  	      final int bufferLowerEdge = ((int) eventY2 + bufferCorners);
  	      final int bufferUpperEdge = ((int) eventY2 - bufferCorners);
  	     
  	      // Tests run UR, LR, UL, LL and each match overwrites the last, so when several corners
  	      // are in range the later test wins, e.g. LL over UL.
  	      if ( (rightTopX < bufferRightEdge) && (rightTopX > bufferLeftEdge) && (rightTopY < bufferLowerEdge) && (rightTopY > bufferUpperEdge)){	    	 
  	    	Log.i (logTag, "UR BOX SELECTED ");
  	    	selectedCorner = "UR";
  	      }
  	      if ( (rightBottomX < bufferRightEdge) && (rightBottomX > bufferLeftEdge) && (rightBottomY < bufferLowerEdge) && (rightBottomY > bufferUpperEdge)){	    	 
  	    	Log.i (logTag, "LR BOX SELECTED ");
  	    	selectedCorner = "LR";
  	      }
	  	   if ( (leftTopX < bufferRightEdge) && (leftTopX > bufferLeftEdge) && (leftTopY < bufferLowerEdge) && (leftTopY > bufferUpperEdge)){	    	 
	  	    	Log.i (logTag, "UL BOX SELECTED ");
	  	    	selectedCorner = "UL";
	  	      }
		  	   if ( (leftBottomX < bufferRightEdge) && (leftBottomX > bufferLeftEdge) && (leftBottomY < bufferLowerEdge) && (leftBottomY > bufferUpperEdge)){	    	 
		  	    	Log.i (logTag, "LL BOX SELECTED ");
		  	    	selectedCorner = "LL";
		  	      }
	        break;
	      case MotionEvent.ACTION_UP:
        	// Releasing drops the selection so later moves change nothing until the next press.
        	selectedCorner = "";
        	invalidate();
        	break;
        }
	    return true;        
	  }
	
	  @Override
	  protected void onDraw( Canvas c) {
		  
	    super.onDraw(c);
	    Log.d (logTag, " ondraw ");
	    
	    // Runs first so the box matches the current matrix scale before it is drawn.
	    checkScale();
	    
	    // Darken everything outside the crop box
	    Paint paint = new Paint();
	    paint.setColor(Color.BLACK);
	    paint.setStrokeWidth(10);
	    paint.setAlpha(220);
	    
	    
	    Path path = new Path();
	    path.moveTo(upperLeftX, upperLeftY);
	    path.lineTo(upperRightX, upperRightY);
	    path.lineTo(lowerRightX, lowerRightY);
	    path.lineTo(lowerLeftX, lowerLeftY);
	    path.lineTo(upperLeftX, upperLeftY);
	    // The inverse fill type makes drawPath fill the area outside the closed quadrilateral with
	    // alpha 220 black, leaving the box itself clear.
	    path.setFillType(Path.FillType.INVERSE_EVEN_ODD);
		
	    c.drawPath(path, paint);
        
	    Paint linePaint = new Paint();
	    linePaint.setColor(getResources().getColor(R.color.u_orange));
	    linePaint.setStrokeWidth(4);
	    c.drawLine(upperLeftX, upperLeftY, upperRightX, upperRightY, linePaint);
	    c.drawLine(lowerLeftX, lowerLeftY, lowerRightX, lowerRightY, linePaint);
	    c.drawLine(lowerLeftX, lowerLeftY, upperLeftX, upperLeftY, linePaint);
	    c.drawLine(lowerRightX, lowerRightY, upperRightX, upperRightY, linePaint);
	    
        // Circles of radius 16.1 mark the four draggable corner handles.
        c.drawCircle(upperLeftX, upperLeftY, 16.1f, linePaint);
        c.drawCircle(upperRightX, upperRightY, 16.1f, linePaint);
        c.drawCircle(lowerLeftX, lowerLeftY, 16.1f, linePaint);
        c.drawCircle(lowerRightX, lowerRightY, 16.1f, linePaint);
// Once cropping has started, ImageProcessor's points stay as they were when the button was
// pressed, even if the view redraws.
if (!CropImage.cropStarted){
        Log.i (logTag, "current OpenCV2 l " + ImageProcessor.topLeft.x  + " "  + ImageProcessor.topLeft.y + " "  + ImageProcessor.bottomLeft.x + " " + ImageProcessor.bottomLeft.y + " " + offsetX + " " + offsetY + " ");
		Log.i (logTag, "current OpenCV2 r " + ImageProcessor.topRight.x  + " "  + ImageProcessor.topRight.y + " "  + ImageProcessor.bottomRight.x + " " + ImageProcessor.bottomRight.y + " " + offsetX + " " + offsetY + " ");
        // Map the screen corners back to image coordinates
        ImageProcessor.leftTop.x = (upperLeftX - offsetX ) / scaleX;
        ImageProcessor.leftTop.y = (upperLeftY  - offsetY) / scaleX;
        ImageProcessor.leftBottom.x = (lowerLeftX - offsetX) / scaleX;
        ImageProcessor.leftBottom.y = (lowerLeftY  - offsetY) / scaleX;
        ImageProcessor.rightTop.x = (upperRightX  - offsetX) / scaleX;
        ImageProcessor.rightTop.y = (upperRightY - offsetY) / scaleX;
        ImageProcessor.rightBottom.x = (lowerRightX - offsetX) / scaleX;
        ImageProcessor.rightBottom.y = (lowerRightY - offsetY) / scaleX;
	    Log.i (logTag, "current OpenCV2 l " + ImageProcessor.topLeft.x  + " "  + ImageProcessor.topLeft.y + " "  + ImageProcessor.bottomLeft.x + " " + ImageProcessor.bottomLeft.y + " " + offsetX + " " + offsetY + " ");
		Log.i (logTag, "current OpenCV2 r " + ImageProcessor.topRight.x  + " "  + ImageProcessor.topRight.y + " "  + ImageProcessor.bottomRight.x + " " + ImageProcessor.bottomRight.y + " " + offsetX + " " + offsetY + " ");
} else {
		 Log.i (logTag, "Not updating OpenCV2");
	}
        }
	  
	  @Override
	  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		 
		    float[]matrix=new float[9];
		     getImageMatrix().getValues(matrix);
		     float scaleXTemp = matrix[Matrix.MSCALE_X];
		     float scaleYTemp=matrix[Matrix.MSCALE_Y];
		     
		        Drawable d=getDrawable();
		        int origW=d.getIntrinsicWidth();
		        int origH=d.getIntrinsicHeight();
		        // E.g. a 1000-pixel-wide drawable at scale 1.44 is shown 1440 pixels wide;
		        // rounding keeps the size whole.
		        int actW=Math.round(origW*scaleXTemp);
		        int actH=Math.round(origH*scaleYTemp);
	    		scaleX = scaleXTemp;
	    		scaleY = scaleYTemp;
	    	
	    	scaledHeight = actH;
	    	scaledWidth = actW;
		          
	    	Log.e("DBG", "[" + origW + "," + origH + "] -> [" + actW+","+actH + "] & scales: x=" + scaleXTemp + " y=" + scaleYTemp);
	    	
		        layoutCropBox();
		        invalidate();
	}
}
