/*
 * Provides a white drawing surface backed by an RGB_565 bitmap, which onDraw paints at the view's
 * top-left corner. A touch-down stamps a dot with drawDot and stores the point in lastX and lastY.
 * Each move calls drawLine from that stored point to the new one and then updates it, so the line
 * code depends on onTouchEvent keeping those fields current. Strokes are always black, and every
 * touch event invalidates the bitmap area. clearCanvas resets the surface, loadFromFile replaces
 * it with an image of exactly the same size, and saveToFile writes it as PNG.
 */
package com.altavo.ufimobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This view is an implementation of a View that allows the user to draw on the
 * touch screen. It provides methods to clear the screen and to load and save
 * images to a file.
 */
public class CaptureView extends View {

	/**
	 * The mutable surface every stroke is written into; onDraw only copies it to the screen.
	 */
	private Bitmap canvasBitmap;

	/**
	 * Start point for drawLine; both fields begin at 0, so a move with no earlier down draws from
	 * the top-left corner.
	 */
	private int lastX;
	private int lastY;

	/**
	 * Fallback size for smaller screens; the size in force is also the only size loadFromFile
	 * accepts.
	 */
	private int canvasWidth = 480;
	private int canvasHeight = 200;

	private static String logTag = "ufimobile-CaptureView";

	/**
	 * Create a new CaptureView
	 * 
	 * @param context
	 *            The Context the view is running in
	 */
	public CaptureView(Context context) {
		super(context);

		// Larger screens get 70% of each side, truncated: an 800 by 480 screen gives a 560 by 336
		// canvas, fixed at construction.
		if (Capture.screenWidth > 799 && Capture.screenHeight > 470) {
			canvasWidth = (int) ((double) Capture.screenWidth * 0.7);
			canvasHeight = (int) ((double) Capture.screenHeight * 0.7);
		}

		// Create the bitmap (note: could restore from a previous saved instance
		// state)
		canvasBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.RGB_565);

		// Just paint everything white for now
		canvasBitmap.eraseColor(android.graphics.Color.WHITE);
	}

	/**
	 * Draw a line from the last point to the given point
	 * 
	 * @param x
	 *            X coord of the end point
	 * @param y
	 *            Y coord of the end point
	 * @param color
	 *            The color of the line to draw
	 */
	private void drawLine(int x, int y, int color) {
		// establish deltas
		int dx = x - lastX;
		int dy = y - lastY;

		// there are four cases based on the direction of the line; in each
		// the longer axis is stepped one pixel at a time and the other axis
		// is advanced by the slope m

		int absDy;
		int absDx;
		float m;
		int i;

		// Worked case from (10,10) to (14,12): dx is 4 and dy is 2, so x steps and m is 0.5; i
		// from 1 to 4 gives y offsets 0, 1, 1, 2 and dots at (11,10), (12,11), (13,11), (14,12).
		if (dx > 0) {
			if (dy > 0) {
				// down to the right
				if (dx > dy) {
					m = (float) dy / dx; // m < 1
					// Loops start at 1 so the start point, drawn by the previous call, is not
					// stamped again, and they end on the target point.
					for (i = 1; i <= dx; i++)
						drawDot(lastX + i, lastY + (int) (i * m), color);
				} else {
					m = (float) dx / (float) dy; // m <= 1
					for (i = 1; i <= dy; i++)
						drawDot(lastX + (int) (i * m), lastY + i, color);
				}
			} else {
				// up to the right
				absDy = -dy;
				// A dy of 0 lands here; absDy is 0, so m is 0 and the run is horizontal.
				if (dx > absDy) {
					m = (float) absDy / dx;
					for (i = 1; i <= dx; i++)
						drawDot(lastX + i, lastY - (int) (i * m), color);
				} else {
					m = (float) dx / (float) absDy;
					for (i = 1; i <= absDy; i++)
						drawDot(lastX + (int) (i * m), lastY - i, color);
				}
			}

		} else {
			// This branch also takes a dx of 0: with dy positive, absDx is 0, m is 0 and the run
			// goes straight down.
			if (dy > 0) {
				// down to the left
				absDx = -dx;
				if (absDx > dy) {
					m = (float) dy / absDx;
					for (i = 1; i <= absDx; i++)
						drawDot(lastX - i, lastY + (int) (i * m), color);
				} else {
					m = (float) absDx / dy;
					for (i = 1; i <= dy; i++)
						drawDot(lastX - (int) (i * m), lastY + i, color);
				}
			} else {
				// up to the left
				absDx = -dx;
				absDy = -dy;

				// When both deltas are 0, m becomes the float NaN rather than throwing, and the
				// loop bound of 0 means it is never used and nothing is drawn.
				if (absDx > absDy) {
					m = (float) absDy / absDx;
					for (i = 1; i <= absDx; i++)
						drawDot(lastX - i, lastY - (int) (i * m), color);
				} else {
					m = (float) absDx / absDy;
					for (i = 1; i <= absDy; i++)
						drawDot(lastX - (int) (i * m), lastY - i, color);
				}
			}
		}
	}

	/**
	 * Draw a point at a specified coordinate
	 * 
	 * This function sends a blur of color around the region
	 * 
	 * @param x
	 *            The x coord at which to draw
	 * @param y
	 *            The y coord at which to draw
	 * @param color
	 *            The color to be drawn
	 */
	private void drawDot(int x, int y, int color) {

		// deal with case where x or y is -ve
		// or x and y exceeds bounds of canvasBitmap

		if (x < 1)
			x = 1;
		if (y < 1)
			y = 1;
		// Clamping x to 1..width-3 and y to 1..height-3 keeps every stamped pixel inside the
		// bitmap, because the stamp reaches one pixel left or up and two right or down, and
		// setPixel throws outside the bitmap; a touch at (0,0) stamps around (1,1).
		if (x > canvasBitmap.getWidth() - 3)
			x = canvasBitmap.getWidth() - 3;
		if (y > canvasBitmap.getHeight() - 3)
			y = canvasBitmap.getHeight() - 3;

		// main dot
		canvasBitmap.setPixel(x, y, color);
		// The stamp is a 4 by 4 block over x-1..x+2 and y-1..y+2 without its four corners, 12
		// pixels, all in the same colour.
		canvasBitmap.setPixel(x, y + 1, color);
		canvasBitmap.setPixel(x + 1, y, color);
		canvasBitmap.setPixel(x + 1, y + 1, color);

		// gradient for sides
		canvasBitmap.setPixel(x - 1, y, color);
		canvasBitmap.setPixel(x - 1, y + 1, color);
		canvasBitmap.setPixel(x + 2, y, color);
		canvasBitmap.setPixel(x + 2, y + 1, color);

		// gradient for top and bottom
		canvasBitmap.setPixel(x, y - 1, color);
		canvasBitmap.setPixel(x + 1, y - 1, color);
		canvasBitmap.setPixel(x, y + 2, color);
		canvasBitmap.setPixel(x + 1, y + 2, color);
	}

	/**
	 * Clear the screen, erasing all color information on the bitmap
	 */
	public void clearCanvas() {
		// Erasing keeps the same bitmap object and size; only its pixels are reset.
		canvasBitmap.eraseColor(android.graphics.Color.WHITE);
		invalidate(new Rect(0, 0, canvasBitmap.getWidth(), canvasBitmap.getHeight()));
	}

	/**
	 * Load a bitmap from the specified file into the bitmap
	 * 
	 * @param file
	 *            The name of the file to load the bitmap from
	 */
	public void loadFromFile(String file) {
		if (file != null) {
			if ((new File(file)).exists()) {
				// Load a bitmap from the file
				Bitmap fileBitmap = BitmapFactory.decodeFile(file);
				// A file that does not decode, or whose size differs from the canvas, is ignored
				// silently and the current drawing stays; a match is copied as mutable because
				// setPixel needs a mutable bitmap and decodeFile returns an immutable one.
				if (fileBitmap != null && fileBitmap.getWidth() == canvasWidth
						&& fileBitmap.getHeight() == canvasHeight) {
					// Set the canvas bitmap as a copy of the file bitmap
					canvasBitmap = fileBitmap.copy(Bitmap.Config.RGB_565, true);
					// Invalidate the specified area (probably the whole
					// screen!)
					invalidate(new Rect(0, 0, canvasBitmap.getWidth(), canvasBitmap.getHeight()));
				}
			}
		}
	}

	/**
	 * Save the current state of the bitmap to a file
	 * 
	 * @param file
	 *            The name of the file to save the bitmap to
	 * @return whether the file was written
	 */
	public boolean saveToFile(String file) {

		try {
			// Create the output stream
			Log.d(logTag, " output png " + file);
			// FileNotFoundException is an IOException, so a bad path also reaches the catch and
			// returns false.
			OutputStream fout = new FileOutputStream(file);

			// Save the bitmap as a PNG
			boolean written = canvasBitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
			fout.flush();
			fout.close();
			// Returns the encoder's own result, so a false from compress reaches the caller even
			// though the file was opened.
			return written;

		} catch (IOException ex) {
			Logger.getLogger(CaptureView.class.getName()).log(Level.SEVERE, null, ex);
			return false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Draw the bitmap onto the view
		canvas.drawBitmap(canvasBitmap, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Only ACTION_DOWN and ACTION_MOVE draw; up, cancel and other actions only trigger the
		// redraw below.
		int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN) // start of draw action
		{
			// Develop starting point and set as current point

			int currentX = (int) event.getX();
			int currentY = (int) event.getY();

			// Touching the screen draws a point
			drawDot(currentX, currentY, Color.BLACK);

			lastX = currentX;
			lastY = currentY;
		} else if (action == MotionEvent.ACTION_MOVE) // continue draw
		{
			int currentX = (int) event.getX();
			int currentY = (int) event.getY();

			drawLine(currentX, currentY, Color.BLACK);

			lastX = currentX;
			lastY = currentY;
		}

		// Invalidate the whole view
		invalidate(new Rect(0, 0, canvasBitmap.getWidth(), canvasBitmap.getHeight()));

		// Returning true claims the gesture, so the view goes on receiving the move events that
		// follow the down event.
		return true;
	}

}
