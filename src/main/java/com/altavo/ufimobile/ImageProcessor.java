/*
 * Straightens a photographed document using OpenCV and shared static state. detectCorners decodes
 * an image at quarter size, thresholds it, takes the largest outer contour and picks one point per
 * image quadrant into topLeft, bottomLeft, topRight and bottomRight. correctPerspective works from
 * a separate set of corners (leftTop, leftBottom, rightTop, rightBottom): it scales them by
 * sampleSize, estimates the page's aspect ratio, and warps the full-size scanned.jpeg into the
 * given file. processImageFile drives one run: it numbers the image in preferences, warps into a
 * temp file, rotates it 90 degrees, moves it over scanned.jpeg and records that path.
 */
package com.altavo.ufimobile;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

public class ImageProcessor {

	/**
	 * Only 4 and 8 change anything in correctPerspective; any other value leaves the corners at
	 * the scale they already have.
	 */
	public static int sampleSize;
	static String logTag = "DocTrack-opencv2";
	/**
	 * Written by detectCorners, in pixel coordinates of its reduced decode.
	 */
	public static Point topLeft = new Point(0,0);
	public static Point bottomLeft = new Point(0,0);
	public static Point topRight = new Point(0,0);
	public static Point bottomRight = new Point(0,0);
	
	/**
	 * Read by correctPerspective and multiplied in place there, so each call scales whatever these
	 * currently hold.
	 */
	public static Point leftTop = new Point(0,0);
	public static Point leftBottom = new Point(0,0);
	public static Point rightTop = new Point(0,0);
	public static Point rightBottom = new Point(0,0);
	
	/**
	 * detectCorners assigns these the very Point objects it stores in topLeft and the others, so
	 * the two sets alias until reassigned.
	 */
	public static Point savedTopLeft = new Point(0,0);
	public static Point savedBottomLeft = new Point(0,0);
	public static Point savedTopRight = new Point(0,0);
	public static Point savedBottomRight = new Point(0,0);
	
	/**
	 * Width and height of the quarter-size bitmap last decoded by detectCorners.
	 */
	public static int imageWidth=0;
	public static int imageHeight=0;
	
	public static void processImageFile() {
		Log.d(logTag,"Starting processimagefile");
		
		// prefs reads and myedit writes the same "uFollowit" file.
		SharedPreferences prefs = AppState.context.getSharedPreferences("uFollowit", 0);
		SharedPreferences.Editor myedit = AppState.context.getSharedPreferences("uFollowit", 0).edit();
		
		Log.d(logTag,"imported preferences");
		// The counter is bumped and committed before any image work, so every call uses a new
		// number even if a later step fails; a missing key gives 1.
		int imgcount = prefs.getInt("imgcount", 0) + 1;
		myedit.putInt("imgcount",imgcount);
		myedit.commit();
		Log.d(logTag,"commited preferences");
		
		int doctype_choice = prefs.getInt("doc_type_choice", 0);

		Log.d(logTag,"set dimensions ");		
		
		// scannedfile is both the input that correctPerspective reads and the final result written
		// at the end.
		final String scannedfile = Environment.getExternalStorageDirectory() + "/scanned.jpeg";
		File mydir = new File(Environment.getExternalStorageDirectory().toString() + AppState.context.getString(R.string.image_directory));
		boolean setdirectory=false;
        if (!mydir.exists()){
        	setdirectory=mydir.mkdirs();
        } else {
	        Log.d(logTag,"folder exists " );
	        setdirectory=false;
        }
        if(!setdirectory){
	        Log.d(logTag,"directory created " );
        }else {
	        Log.d(logTag,"directory not created " );
        }
        
        // Example: imgcount 3, doc type 1 and score 7 give "tp3-1-7-0-0-0-0-1.jpg" appended to the
        // image directory path.
        String tempfile = Environment.getExternalStorageDirectory().toString() + AppState.context.getString(R.string.image_directory) + "tp" + imgcount + "-" + doctype_choice + "-" + CropProcessing.imageScore+ "-0-0-0-0-1.jpg";

        Log.d(logTag,"set source destination");
		
		// perspective transformation of the scanned image into the temporary file
		correctPerspective(tempfile);
		// Asks for collection once the warp's bitmaps and matrices are dropped, before the
		// rotation decodes the file again.
		System.gc();
		
		// the image is rotated by 90 degrees in either case
		if (!CropImage.imageRotated) {
			// Exactly one of the two branches runs; each rotation swaps width and height and
			// recompresses the JPEG at quality 70.
			rotateImage(tempfile,90);
		}
		if (CropImage.imageRotated) {
			rotateImage(tempfile,90);
		}
		
		Log.d(logTag,"back from crop");
		
		// The old scan is removed before the temp copy takes its name, and then the temp file is
		// removed.
		CropImage.removeFile(scannedfile);
		CropImage.copyFile(tempfile,scannedfile);
		CropImage.removeFile(tempfile);
		
		// Stores the fixed scanned.jpeg path, not the numbered temp name.
		myedit.putString("lastimgfile", scannedfile ).commit();
	}
	
    /**
     * The input is always the full-size scanned.jpeg; tmpfile is only where the warped result is
     * written.
     */
    public static void correctPerspective(String tmpfile) {
		Log.d(logTag, " insample size "+ sampleSize);  
		
		Log.i(logTag, "current OpenCV2 l " + leftTop.x + " " + leftTop.y + " " + leftBottom.x + " " + leftBottom.y);
		Log.i(logTag, "current OpenCV2 r " + rightTop.x + " " + rightTop.y + " " + rightBottom.x + " " + rightBottom.y);

		
		// Brings corners from a reduced decode up to full size, e.g. with sampleSize 4 a corner at
		// (100, 50) becomes (400, 200).
		if (sampleSize==8) {
			Log.d(logTag, " insample size 8 ");  
			leftTop.x=leftTop.x*8;
			leftTop.y=leftTop.y*8;
			leftBottom.x=leftBottom.x*8;
			leftBottom.y=leftBottom.y*8;
			rightTop.x=rightTop.x*8;
			rightTop.y=rightTop.y*8;
			rightBottom.x=rightBottom.x*8;
			rightBottom.y=rightBottom.y*8;
		}	
		
		if (sampleSize==4) {
			Log.d(logTag, " insample size 4 ");  
			leftTop.x=leftTop.x*4;
			leftTop.y=leftTop.y*4;
			leftBottom.x=leftBottom.x*4;
			leftBottom.y=leftBottom.y*4;
			rightTop.x=rightTop.x*4;
			rightTop.y=rightTop.y*4;
			rightBottom.x=rightBottom.x*4;
			rightBottom.y=rightBottom.y*4;
		}

		BitmapFactory.Options limitOptions = new BitmapFactory.Options();
		// RGB_565 takes 2 bytes per pixel; no inSampleSize is set, so the scan is decoded at full
		// size to match the scaled corners.
		limitOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		limitOptions.inPurgeable = true;
		limitOptions.inTempStorage = new byte[16 * 1024];
		Bitmap inputBitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/scanned.jpeg",limitOptions);
		Mat imgSource = new Mat();
		// bitmapToMat yields a 4-channel RGBA Mat, which is what warpPerspective later resamples.
		Utils.bitmapToMat(inputBitmap, imgSource);
		inputBitmap.recycle();
		System.gc();

		// matrix type 5 is CV_32F
		Mat cameraMatrix = new Mat(3, 3, CvType.CV_32F);
		// A 3x3 matrix with the same constant at (0,0) and (1,1), the image centre at (0,2) and
		// (1,2), and 1 at (2,2); the centre uses integer division, so 3001 columns give 1500.
		cameraMatrix.put(0, 0, 786.42938232);
		cameraMatrix.put(0, 1, 0.00000000);
		cameraMatrix.put(0, 2, imgSource.cols()/2);
		cameraMatrix.put(1, 0, 0.00000000);
		cameraMatrix.put(1, 1, 786.42938232);
		cameraMatrix.put(1, 2, imgSource.rows()/2);
		cameraMatrix.put(2, 0, 0.00000000);
		cameraMatrix.put(2, 1, 0.00000000);
		cameraMatrix.put(2, 2, 1.00000000);
		// Each corner becomes a float homogeneous column (x, y, 1) so that cross and dot products
		// can be taken on it.
		Mat imagePoints1 = new Mat(3, 1, CvType.CV_32F);
		imagePoints1.put(0, 0, leftTop.x);
		imagePoints1.put(1, 0, leftTop.y);
		imagePoints1.put(2, 0, 1.0);
		Mat imagePoints2 = new Mat(3, 1, CvType.CV_32F);
		imagePoints2.put(0, 0, leftBottom.x);
		imagePoints2.put(1, 0, leftBottom.y);
		imagePoints2.put(2, 0, 1.0);
		Mat imagePoints3 = new Mat(3, 1, CvType.CV_32F);
		imagePoints3.put(0, 0, rightTop.x);
		imagePoints3.put(1, 0, rightTop.y);
		imagePoints3.put(2, 0, 1.0);
		Mat imagePoints4 = new Mat(3, 1, CvType.CV_32F);
		imagePoints4.put(0, 0, rightBottom.x);
		imagePoints4.put(1, 0, rightBottom.y);
		imagePoints4.put(2, 0, 1.0);	
		// Scale factors for corners 2 and 3: multiple1 = ((p1 x p4) . p3) / ((p2 x p4) . p3) and
		// multiple2 = ((p1 x p4) . p2) / ((p3 x p4) . p2); a zero denominator gives an infinite or
		// NaN double.
		double multiple1 = (imagePoints1.cross(imagePoints4).dot(imagePoints3))/(imagePoints2.cross(imagePoints4).dot(imagePoints3));
		double multiple2 = (imagePoints1.cross(imagePoints4).dot(imagePoints2))/(imagePoints3.cross(imagePoints4).dot(imagePoints2));
		// Edge vectors from corner 1: vector2to1 = multiple1 * p2 - p1 and vector3to4 = multiple2
		// * p3 - p1.
		Mat vector2to1 = new Mat(3, 1, CvType.CV_32F);
		Core.multiply(imagePoints2, new Scalar(multiple1), vector2to1);
		Core.subtract(vector2to1, imagePoints1, vector2to1);
		Mat vector3to4 = new Mat(3, 1, CvType.CV_32F);
		Core.multiply(imagePoints3, new Scalar(multiple2), vector3to4);
		Core.subtract(vector3to4, imagePoints1, vector3to4);
		Mat dotProduct2to1 = new Mat(1, 3, CvType.CV_32F);
		// Despite the names, the "dot" results are rows v^T * K^-T and the "cross" results are
		// columns K^-1 * v; gemm with an empty third matrix and beta 0 just multiplies the first
		// two.
		Core.gemm(vector2to1.t(),cameraMatrix.inv().t(), 1.0f, new Mat(),0.0f, dotProduct2to1, 0);
		Mat crossProduct2to1 = new Mat(3, 1, CvType.CV_32F);
		Core.gemm(cameraMatrix.inv(),vector2to1,1.0f,new Mat(),0.0f,crossProduct2to1,0);
		Mat dotProduct3to4 = new Mat(1, 3, CvType.CV_32F);
		Core.gemm(vector3to4.t(),cameraMatrix.inv().t(), 1.0f, new Mat(),0.0f, dotProduct3to4, 0);
		Mat crossProduct3to4 = new Mat(3, 1, CvType.CV_32F);
		Core.gemm(cameraMatrix.inv(),vector3to4,1.0f,new Mat(),0.0f,crossProduct3to4,0);
		Mat dotProduct2to1toProduct3to4 = new Mat(1, 1, CvType.CV_32F);
		// Each 1x1 result is v^T * K^-T * K^-1 * v for its edge, so the square root of their
		// quotient compares the two edge lengths after undoing the camera matrix.
		Core.gemm(dotProduct2to1,crossProduct2to1, 1.0f, new Mat(),0.0f, dotProduct2to1toProduct3to4, 0);
		Mat dotProduct3to4toProduct2to1 = new Mat(1, 1, CvType.CV_32F);
		Core.gemm(dotProduct3to4,crossProduct3to4, 1.0f, new Mat(),0.0f, dotProduct3to4toProduct2to1, 0);
		double aspectRatio = Math.sqrt(dotProduct2to1toProduct3to4.get(0,0)[0] / dotProduct3to4toProduct2to1.get(0,0)[0]);	
	    Log.d(logTag,"got crop rectangle");
		
		int outLength = 0;
		int outHeight = 0;
		outLength=imgSource.cols();
		outHeight=imgSource.rows();
		
		// Both branches make outHeight / outLength equal aspectRatio while keeping one source
		// dimension: a 2000x1500 source with ratio 0.5 gives 2000x1000, and with ratio 2 gives
		// 750x1500.
		if(aspectRatio<1) {
			outHeight = (int)(aspectRatio * outLength);
		}
		else {
			outLength= (int)((double) outHeight / aspectRatio);
		}
		
		// Source order TL, TR, BL, BR must match the destination order below, since
		// getPerspectiveTransform pairs the four points by index.
		List<Point> source = new ArrayList<Point>(4);
        source.add(new Point(leftTop.x,leftTop.y));
        source.add(new Point(rightTop.x,rightTop.y));
        source.add(new Point(leftBottom.x,leftBottom.y));
        source.add(new Point(rightBottom.x,rightBottom.y));			
        
		List<Point> dest = new ArrayList<Point>(4);
        dest.add(new Point(0,0));
        dest.add(new Point(outLength-1,0));
        dest.add(new Point(0,outHeight-1));
        dest.add(new Point(outLength-1,outHeight-1));

        // Both lists become 4-point float Mats, the input form getPerspectiveTransform expects.
        Mat startM = Converters.vector_Point2f_to_Mat(source);
        Mat endM = Converters.vector_Point2f_to_Mat(dest);
        
        // we can now release matrices
        cameraMatrix.release();
        imagePoints1.release();
        imagePoints2.release();
        imagePoints3.release();
        imagePoints4.release();
        vector2to1.release();
        vector3to4.release();
        dotProduct2to1.release();
        crossProduct2to1.release();
        dotProduct3to4.release();
        crossProduct3to4.release();
        dotProduct2to1toProduct3to4.release();
        dotProduct3to4toProduct2to1.release();
		
		// Maps the four source corners exactly onto the corners of the output rectangle.
		Mat perspectiveMatrix = Imgproc.getPerspectiveTransform(startM, endM);
        Mat outputMat = new Mat();
        // Output pixels that fall outside the source are filled with the default constant border,
        // which is black.
        Imgproc.warpPerspective(imgSource, outputMat, perspectiveMatrix, new Size(outLength, outHeight));
        imgSource.release();
        System.gc();
        
        // The output bitmap takes its size from outputMat, and matToBitmap converts the RGBA data
        // down to RGB_565.
        Bitmap outputBitmap = Bitmap.createBitmap(outputMat.cols(), outputMat.rows(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(outputMat, outputBitmap);
        outputMat.release();
		System.gc();
		
		try {
			    // JPEG quality 60; if the file cannot be opened or written, the error is only
			    // printed and the bitmap is still recycled below.
			    FileOutputStream fOut = new FileOutputStream(tmpfile);
			    int jpegQuality = 60;
			    Log.d(logTag,"new ratio " + jpegQuality);    
			    outputBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fOut);
			    fOut.close();
			} catch (FileNotFoundException e) {
			    e.printStackTrace();
			} catch (IOException e) {
			    e.printStackTrace();
			}
    		outputBitmap.recycle();
    		System.gc();
    		
	}
	
    /**
     * Overwrites filepath with the rotated image, so each call recompresses the JPEG in place.
     */
    public static void rotateImage (String filepath,int angle) {

    	
		BitmapFactory.Options limitOptions = new BitmapFactory.Options();
		limitOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		limitOptions.inPurgeable = true;
		limitOptions.inTempStorage = new byte[16 * 1024];
  
	    Bitmap src = BitmapFactory.decodeFile(filepath, limitOptions);
	    Matrix matrix = new Matrix();

	    matrix.postRotate(angle);

	    // For 90 degrees the result swaps dimensions, e.g. 1500x2000 becomes 2000x1500; filtering
	    // is on for smoother resampling.
	    Bitmap bmRotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	    
	    try
	    {
	          FileOutputStream out = new FileOutputStream(filepath);
	          bmRotated.compress(Bitmap.CompressFormat.JPEG, 70, out);
	          out.close();
	    } catch (Exception e) {
	          e.printStackTrace();
	    }
	    bmRotated.recycle();
    }
	
    
	/**
	 * Fills topLeft, bottomLeft, topRight and bottomRight, plus imageWidth and imageHeight, from
	 * tmpfile.
	 */
	public static void detectCorners(String tmpfile,String ufifile) {
		
        Log.d(logTag,"start fixdocument");
        BitmapFactory.Options limitOptions = new BitmapFactory.Options();
		// The decode is a quarter of each side, e.g. 4000x3000 becomes about 1000x750, and every
		// coordinate found here is in those units.
		limitOptions.inSampleSize=4;
		limitOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		limitOptions.inPurgeable = true;
		limitOptions.inTempStorage = new byte[16 * 1024];
		Bitmap tempBitmap = BitmapFactory.decodeFile(tmpfile, limitOptions);
		imageWidth=tempBitmap.getWidth();
		imageHeight=tempBitmap.getHeight();
		Mat tempMat = new Mat();
		Utils.bitmapToMat(tempBitmap, tempMat);
		tempBitmap.recycle();
		System.gc();
		
        // gray scaling only
		Imgproc.cvtColor(tempMat,tempMat,Imgproc.COLOR_RGBA2GRAY);
        
        // Block size 235 is the odd neighbourhood side that adaptiveThreshold averages over; with
        // constant 0, a pixel turns white when it is above its local mean.
        Mat imageBW = new Mat();
        // binary adaptive threshold
        Imgproc.adaptiveThreshold(tempMat, imageBW, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 235,0);
        
        // RETR_EXTERNAL keeps only outermost contours, and CHAIN_APPROX_SIMPLE stores only the
        // ends of straight runs, which keeps the point count small.
        List<MatOfPoint> contourList = new ArrayList<MatOfPoint>();
        Mat contourHeirarchy = new Mat();
        // external contours with simple chain approximation (modes 0 and 2)
        Imgproc.findContours(imageBW, contourList, contourHeirarchy,Imgproc.RETR_EXTERNAL,Imgproc.CHAIN_APPROX_SIMPLE,new Point(0,0));
        imageBW.release();
		Log.d(logTag,"found contours");
        
        // find largest contour
		double maxArea = 0;
        // A strictly greater area is needed to replace the best one, so ties keep the earlier
        // contour, and index 0 stays chosen if every area is 0.
        int maxAreaIdx = 0;        
        for (int i = 0; i < contourList.size(); i++)
        {
            double contourArea = Imgproc.contourArea(contourList.get(i));            
            if (maxArea < contourArea)
            {
                maxArea = contourArea;
                maxAreaIdx = i;
            }
            
        }
        // A blank image has no contour: an empty one leaves every corner at its default.
        MatOfPoint bestContour = contourList.isEmpty() ? new MatOfPoint() : contourList.get(maxAreaIdx);
        
        // retrieve corner points
        Point[] docCorners = bestContour.toArray(); 
        // The corner array has already been copied out by toArray, so the list can be cleared.
        contourList.clear();
        
        // Each corner starts at its own image corner, so a quadrant with no contour point keeps
        // this default.
        topLeft= new Point(0, 0);
        bottomLeft = new Point(0,tempMat.rows());
        topRight = new Point(tempMat.cols(),0);
        bottomRight = new Point(tempMat.cols(),tempMat.rows());
        
    	// image dimensions
    	int w = tempMat.cols();
    	int h = tempMat.rows();
        
        // find corners for crop
        int cornerTL = (w * w) + (h * h);
        // Every search starts above any reachable squared distance, e.g. 1000x750 gives 1,562,500,
        // so the first point in a quadrant always wins.
        int cornerBL = (w * w) + (h * h);
        int cornerTR = (w * w) + (h * h);
        int cornerBR = (w * w) + (h * h);
        
        // Each point competes only within its quadrant, by squared distance to that quadrant's
        // image corner. E.g. in a 1000x750 image, (100, 50) is top-left with distance 100*100 +
        // 50*50 = 12,500.
        for (int i = 0; i < docCorners.length; i++) {
         int x = (int) docCorners[i].x;
         int y = (int) docCorners[i].y;
         
         // The halves use integer division, so points exactly on the middle column or row count as
         // right or bottom.
         if (x<tempMat.cols()/2) {
          	if (y<tempMat.rows()/2) {
               if ((x*x) + (y*y)< cornerTL) {
                cornerTL = (x*x) + (y*y);
                topLeft= new Point(x, y);
               }		    		
          	}
          	else  {
               if ((x*x) + ((tempMat.rows()-y)*(tempMat.rows()-y))< cornerBL) {
                   cornerBL = (x*x) + ((tempMat.rows()-y)*(tempMat.rows()-y));
                   bottomLeft = new Point(x, y);
               }		    		
          	}
         }
         else {
          	if (y<tempMat.rows()/2) {
               if (((tempMat.cols()-x)*(tempMat.cols()-x)) + (y*y)< cornerTR) {
                   cornerTR = ((tempMat.cols()-x)*(tempMat.cols()-x)) + (y*y);
                   topRight = new Point(x, y);
               }		    		
          	}
          	else {
               if (((tempMat.cols()-x)*(tempMat.cols()-x)) + ((tempMat.rows()-y)*(tempMat.rows()-y)) < cornerBR) {
                   cornerBR = ((tempMat.cols()-x)*(tempMat.cols()-x)) + ((tempMat.rows()-y)*(tempMat.rows()-y));
                   bottomRight = new Point(x, y);
               }		    		
          	}
         }
        }
	    Log.d(logTag,"got crop coordinates");
        tempMat.release();
        contourHeirarchy.release();
        
        // Object references are copied, not the points, so these share the Point objects just
        // chosen.
        savedTopLeft= topLeft;
        savedBottomLeft = bottomLeft;
        savedTopRight = topRight;
        savedBottomRight = bottomRight;
        
        Log.i(logTag,"settings2 " + topLeft.x + " " + topLeft.y + " " + bottomLeft.x + " " + bottomLeft.y + " " + imageWidth + " " + imageHeight );
	    Log.i(logTag,"settings3 " + topRight.x + " " + topRight.y + " " + bottomRight.x + " " + bottomRight.y + " " + imageWidth + " " + imageHeight );
	    System.gc();
	}    
}
