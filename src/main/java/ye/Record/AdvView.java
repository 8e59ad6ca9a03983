/*
 * Draws a level meter: the background image stretched over the whole view, then a white filled
 * wedge used as a needle, pivoted at the bottom centre and turned by the angle last passed to
 * setAngle. The two-argument constructor picks the wedge size from the screen width before
 * makePath builds the wedge, because the path uses those sizes. makePath then resets the needle to
 * -90. Each setAngle call redraws the view, and onDraw reads the stored rotation.
 */
package ye.Record;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.norneTra.R;

import ye.MyDefinition.MyDefinition;

// Dial-like level meter: draws the "soundwave" background image and a
// needle rotated according to the angle passed to setAngle().
class AdvView extends View {
	/**
	 * Background image drawn first on every frame and stretched to the whole view. Decoded in the
	 * two-argument constructor, which the one-argument one calls first.
	 */
	private Bitmap    bk;
    private boolean  mAnimate;
    private float    mValues = 0.0f;
    private Paint    mPaint;
    private Path     mPath;
    private String TAG = "AdvView";
    
    private int iXSize, iYSize;     // size of the needle wedge
    
    public AdvView(Context context) {
        // The two-argument constructor runs first and sets the wedge sizes and the bitmap. The
        // paint and path are then replaced and rebuilt with those sizes.
        this(context, null);
        
        Log.v("myring","AdvView 1 called "); 
        mPaint = new Paint();
        mPath  = new Path();
        makePath();
    }

    public AdvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
		// Widths other than 240, 320 and 480 use the default branch: a 720-pixel screen gets a
		// wedge 8 px wide and 200 px long.
		int iScreenWidth = (int)MyDefinition.SCREEN.width;
		switch(iScreenWidth)
		{
			case 240:
				iXSize = 1;
				iYSize = 80;
				break;
			case 320:
				iXSize = 2;
				iYSize = 100;
				break;
			case 480:
				iXSize = 3;
				iYSize = 150;
				break;
			default:
				iXSize = 4;
				iYSize = 200;
				break;
				
		}
        Log.v("myring","AdvView 2 called "); 
        mPaint = new Paint();
        mPath  = new Path();
        bk = BitmapFactory.decodeResource(getResources(), R.drawable.soundwave);
        makePath();
        
    }

    /**
     * The rectangle spans x from -iXSize to iXSize and y from 0 to iYSize, so the canvas origin
     * sits at one end and the needle turns about that end.
     */
    private void makePath() {
        mPath.moveTo(-iXSize, 0);
        mPath.lineTo(iXSize, 0);
        mPath.lineTo(iXSize, iYSize);
        mPath.lineTo(-iXSize, iYSize);
        mPath.lineTo(-iXSize, 0);
        mPath.close();
        setAngle(-90);
    }
    
    public void setAngle(float fAngle)
    {
    	// The wedge points down when unrotated, and canvas.rotate turns clockwise. So -90 gives 90
    	// degrees (needle left), 0 gives 180 (up), and 90 gives 270 (right).
    	mValues = 180+fAngle;
    	Log.v("myring","setAngle fAngle = "+fAngle);
    	invalidate();
    }
    
    @Override protected void onDraw(Canvas canvas) {
    	Paint paint = mPaint;
    	
		Log.v("myring","onDraw fAngle = "+mValues);
    	 
    	// The image is drawn before translate and rotate, so it stays unmoved.
    	canvas.drawBitmap(bk, new Rect(0,0,bk.getWidth(),bk.getHeight()), new RectF(0,0,getWidth(),getHeight()), paint);
        paint.setAntiAlias(true);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);
        
    	int w = this.getWidth();
        int h = this.getHeight();
        int cx = w / 2;
        // The pivot is centred horizontally and sits 10 px above the bottom edge.
        int cy = h -10 ;
        
        canvas.translate(cx, cy);
        canvas.rotate(mValues);
        
        canvas.drawPath(mPath, mPaint);
    }
}
