/*
 * Shows one bitmap from the layout and, on each click of four buttons, redraws it through a Matrix
 * onto a new bitmap that replaces the ImageView's image. Every handler draws from the original
 * bitmap captured in onCreate, so transforms never build on earlier output. Only the counters in
 * the fields carry state from one click to the next, and each output bitmap shares the source's
 * config.
 */
package com.ralneren.AlligatorLow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class MatrixRotateScaleSkewTranslateActivity extends AppCompatActivity {

	/**
	 * Angle in degrees; the rotate button adds 60 per click and never wraps it, since 360 is
	 * already a full turn for the matrix.
	 */
	private float rotation = 0;
	private float scaleX = 1;
	private float scaleY = 1;
	int translateX = 0;
	int translateY = 0;
	double skewX = 0;
	double skewY = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_matrix_rotate_scale_skew_translate);
		
		final ImageView imageView = findViewById(R.id.imageViewOriginal);
		// The cast expects the layout to give the ImageView a BitmapDrawable, and this original
		// stays the source for every redraw even after setImageBitmap changes what is shown.
		final Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		final Bitmap.Config config = bitmap.getConfig();
		
		
		Button rotate = findViewById(R.id.buttonRotateImage);
		rotate.setOnClickListener(new View.OnClickListener() {
		public void onClick(View view) {
		      rotation += 60;
		      
		      // The output keeps the source size, so corners that swing outside it when rotated
		      // about the centre are cut off.
		      Bitmap bmOut = Bitmap.createBitmap(width, height, config);
		      Canvas canvas = new Canvas(bmOut);
		      Matrix matrix = new Matrix();
		      matrix.setRotate(rotation,bitmap.getWidth()/2, bitmap.getHeight()/2);
		      Paint paint = new Paint();
		      canvas.drawBitmap(bitmap, matrix, paint);
		      imageView.setImageBitmap(bmOut);
		      imageView.setVisibility(View.VISIBLE);
		    	  
		      
		}
		});
		
		Button scale = findViewById(R.id.buttonScaleImage);
		scale.setOnClickListener(new View.OnClickListener() {
		 public void onClick(View view) {
			scaleX -= 0.1;
		    scaleY -= 0.1;
		    
		    
		    // Resetting at zero or below keeps the bitmap size positive, so repeated clicks shrink
		    // in steps of 0.1 and then start again at full size.
		    if(scaleX <= 0)
		    	scaleX = 1;
		    if(scaleY <= 0)
		    	scaleY = 1;
		    
		    // The canvas matches the scaled size: a 200 by 100 source at 0.9 gives 180 by 90,
		    // truncated by the int casts.
		    Bitmap bmOut = Bitmap.createBitmap(
		    (int) (width * scaleX),
		    (int)(height * scaleY),
		    config);
		    Canvas canvas = new Canvas(bmOut);
		    Matrix matrix = new Matrix();
		    matrix.setScale(scaleX,scaleY);
		    Paint paint = new Paint();
		    canvas.drawBitmap(bitmap, matrix, paint);
		    imageView.setImageBitmap(bmOut);
		 }
		});
		
		Button skew = findViewById(R.id.buttonSkewImage);
		skew.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View view) {
				 
				 // skewX drops by 0.5 per click and skewY is reset to 0. The translate pulls the
				 // content right and the canvas widens by |skewX| times the height. Example: width
				 // 100 and height 80 after one click give xtran 40 and wnew 140.
				 skewX -= 0.5;
				 skewY = 0;
				 
				 double xtran = (height * -1) * skewX;
				 double wnew = width + height * Math.abs(skewX);
				 

				 Bitmap bmpOut = Bitmap.createBitmap((int)wnew,height, config);
				 Canvas canvas = new Canvas(bmpOut);
				 Matrix matrix = new Matrix();
				 // With a negative kx, setSkew moves each row left by |skewX| times its y, so the
				 // bottom row moves furthest, and the postTranslate moves everything back by that
				 // amount.
				 matrix.setSkew((float)skewX, (float)skewY);
				 matrix.postTranslate((float)xtran, 0);
				 Paint paint = new Paint();
				 canvas.drawBitmap(bitmap, matrix, paint);
				 imageView.setImageBitmap(bmpOut);

				 }
			});
		
		Button translate = findViewById(R.id.buttonTranslateImage);
		translate.setOnClickListener(new View.OnClickListener() {
		 public void onClick(View view) {
		     // Matrix order is scale 0.7, then skew -0.5, then two shifts. translateX grows by 10
		     // per click and translateY stays 0. Example: width 200 and height 100 give offset 35
		     // and canvas width 175 + translateX.
		     translateX += 10;
		     
		     
		     double scale = 0.7;
		     // This is the leftward shift of the bottom row after the 0.7 scale and -0.5 skew, so
		     // translating by it puts that row's left edge back at x 0.
		     float offset = height * (float)scale * .5f;
		     Bitmap bmOut = Bitmap.createBitmap((int)(width*scale + offset + translateX), 
		     (int)(height * scale),config);
		     Canvas canvas = new Canvas(bmOut);
		     Matrix matrix = new Matrix();
		     matrix.setScale((float)scale,(float)scale);
		     matrix.postSkew(-.5f, 0);
		     matrix.postTranslate(offset,translateY);
		     // This runs after the offset and moves the image further right by translateX, and the
		     // canvas width above grows by the same amount.
		     matrix.postTranslate(translateX, translateY);
		     Paint paint = new Paint();
		     canvas.drawBitmap(bitmap,matrix , paint);
		     imageView.setImageBitmap(bmOut);

		 }
		});
		
		

		
	}


}
