/*
 * Shows a server-side interstitial as a full-screen view. It draws an optional image and optional
 * text on black, with a "yes" image in the bottom-right corner and a "no" image in the
 * bottom-left. All drawing and touch handling work in game-space coordinates, and a matrix or a
 * divisor converts between game space and screen space. A press on the "no" area goes back to the
 * game. Any other press logs a click, opens clickUrl and goes back. Going back runs only once: it
 * releases the bitmaps, notifies AdManager and finishes the hosting Activity, so the context
 * passed in must be an Activity.
 */
package com.taltavik.riextensions.admanager.implementations;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.Utility;

import java.io.InputStream;

class AdView extends View implements View.OnTouchListener {

    Bitmap bitmap;
    String text;
    String clickUrl;
    String beacons[];
    Matrix matrix = new Matrix();
    Context context;
    Bitmap yesBitmap;
    Bitmap noBitmap;
    /**
     * onDraw can run many times, so this flag makes AdManager.onAdShownEvent fire on the first
     * draw only.
     */
    boolean isDrawn = false;
    private String spot;
    private float cachetime;
    /**
     * Guards returnToGame so that a second tap or a later draw failure does not notify AdManager
     * or finish the Activity again.
     */
    private boolean returned = false;

    public AdView(Context context, String text, String clickUrl, String beacons[], Bitmap bitmap,String spot,float cachetime) {
        super(context);
        this.context = context;
        this.text = text;
        this.clickUrl = clickUrl;
        this.bitmap = bitmap;
        this.spot = spot;
        this.cachetime = cachetime;

        // The view handles its own touches, and onTouch always returns true, so it consumes every
        // event.
        setOnTouchListener(this);
        // Asset paths are relative, so loadBitmap turns "/donotdelete/yes.png" into
        // "donotdelete/yes.png"; a missing asset gives null and that button is then not drawn.
        yesBitmap = loadBitmap("/donotdelete/yes.png");
        noBitmap = loadBitmap("/donotdelete/no.png");

    }

    private void deallocate() {
        // Also clears the shared static ServersideAd.cacheImage, so a later ad must supply its
        // image again.
        ServersideAd.cacheImage = null;
        bitmap = null;
        noBitmap = null;
        yesBitmap = null;

    }

    /**
     * Appends ".png" when it is absent and strips one leading slash, so "/a" opens "a.png"; any
     * exception is printed and null is returned.
     */
    private Bitmap loadBitmap(String name) {
        Debug.print("Loding..." + name);
        if (!name.endsWith(".png")) name = name + ".png";
        if (name.startsWith("/")) name = name.substring(1, name.length());
        Bitmap bitmap = null;
        try {
            AssetManager assetManager = context.getAssets();
            InputStream is = assetManager.open(name);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas g) {
        try {
            if(!isDrawn){
                isDrawn = true;
                AdManager.onAdShownEvent();
            }
            // The matrix is reset before scaling so the ratio is not applied twice; with a screen
            // width of 1920 and a game width of 1280 it scales by 1.5, and all later coordinates
            // are in game space.
            matrix.reset();
            matrix.preScale(
                    Utility.getScreenWidth()/(float)Utility.getGameScreenWidth() ,
                    Utility.getScreenHeight()/(float)Utility.getGameScreenHeight());
            g.setMatrix(matrix);

            g.drawRGB(0, 0, 0);

            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

            // Centred in game space: with a game width of 1280 and an image 400 wide, x = 640 -
            // 200 = 440.
            if (bitmap != null)
                g.drawBitmap(bitmap, (Utility.getGameScreenWidth() / 2) - bitmap.getWidth() / 2, (Utility.getGameScreenHeight() / 2) - bitmap.getHeight() / 2, paint);

            if (text != null) {
                Paint textPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
                textPaint.setColor(Color.rgb(255, 255, 255));
                textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                // One 32nd of the larger game-space side (1280 gives 40); the matrix then scales this
                // like everything else.
                textPaint.setTextSize(Math.max(Utility.getGameScreenWidth(), Utility.getGameScreenHeight()) / 32);
                // Without an image, the text is centred vertically; ascent is negative, so
                // subtracting half of ascent+descent lowers the baseline until the glyphs sit on
                // the middle line. With an image, the text goes one text size below the image's
                // bottom edge.
                if (bitmap == null) {
                    g.drawText(text, (Utility.getGameScreenWidth() / 2) - textPaint.measureText(text) / 2,
                            (Utility.getGameScreenHeight() / 2) - (textPaint.ascent() + textPaint.descent()) / 2,
                            textPaint);
                } else
                    g.drawText(text, (Utility.getGameScreenWidth() / 2) - textPaint.measureText(text) / 2,
                            (Utility.getGameScreenHeight() / 2) + bitmap.getHeight() / 2 + textPaint.getTextSize(),
                            textPaint);
            }
            // The "yes" image sits flush with the bottom-right corner and the "no" image with the
            // bottom-left; pointerPressed tests the "no" position the same way.
            if (yesBitmap != null)
                g.drawBitmap(yesBitmap, Utility.getGameScreenWidth() - yesBitmap.getWidth(), Utility.getGameScreenHeight() - yesBitmap.getHeight(), paint);

            if (noBitmap != null)
                g.drawBitmap(noBitmap, 0, Utility.getGameScreenHeight() - noBitmap.getHeight(), paint);
        } catch (Throwable t) {
            // Any failure while drawing closes the ad instead of leaving a broken screen.
            t.printStackTrace();
            returnToGame();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent mEvent) {

        int pointerIndex, pointerId;
        int pX, pY;

        // Coordinates are converted from screen space to game space
        switch (mEvent.getActionMasked()) {
            // Dividing by the screen/game ratio inverts the draw matrix: a touch at screen x 960
            // with ratio 1.5 reaches pointerPressed as game x 640.
            case MotionEvent.ACTION_DOWN:
                for (int i = 0; i < mEvent.getPointerCount(); i++) {
                    pX = (int) mEvent.getX(i);
                    pY = (int) mEvent.getY(i);
                    pointerId = mEvent.getPointerId(i);
                    pointerPressed((int) (pX / (Utility.getScreenWidth() / (float) Utility.getGameScreenWidth())), (int) (pY / (Utility.getScreenHeight() / (float) Utility.getGameScreenHeight())), 0);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // For secondary pointers, the index of the pointer that changed is packed into the
                // action bits and must be masked and shifted out.
                pointerIndex = (mEvent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                pX = (int) mEvent.getX(pointerIndex);
                pY = (int) mEvent.getY(pointerIndex);
                pointerPressed((int) (pX / (Utility.getScreenWidth() / (float) Utility.getGameScreenWidth())), (int) (pY / (Utility.getScreenHeight() / (float) Utility.getGameScreenHeight())), pointerIndex);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pointerIndex = (mEvent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                pX = (int) mEvent.getX(pointerIndex);
                pY = (int) mEvent.getY(pointerIndex);
                pointerReleased((int) (pX / (Utility.getScreenWidth() / (float) Utility.getGameScreenWidth())), (int) (pY / (Utility.getScreenHeight() / (float) Utility.getGameScreenHeight())), pointerIndex);
                break;
            // Moves are forwarded with the real pointer id, but pointerDragged does nothing.
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < mEvent.getPointerCount(); i++) {
                    pX = (int) mEvent.getX(i);
                    pY = (int) mEvent.getY(i);
                    pointerId = mEvent.getPointerId(i);
                    pointerDragged((int) (pX / (Utility.getScreenWidth() / (float) Utility.getGameScreenWidth())), (int) (pY / (Utility.getScreenHeight() / (float) Utility.getGameScreenHeight())), pointerId);
                }
                break;
            case MotionEvent.ACTION_UP:
                for (int i = 0; i < mEvent.getPointerCount(); i++) {
                    pX = (int) mEvent.getX(i);
                    pY = (int) mEvent.getY(i);
                    pointerId = mEvent.getPointerId(i);
                    pointerReleased((int) (pX / (Utility.getScreenWidth() / (float) Utility.getGameScreenWidth())), (int) (pY / (Utility.getScreenHeight() / (float) Utility.getGameScreenHeight())), 0);
                }
                break;
        }

        // Returning true claims the gesture, so the later move and up events keep arriving.
        return true;
    }

    public void pointerDragged(int x, int y, int pointerId) {

    }

    public void pointerPressed(int x, int y, int pointerId) {
        try{
            // The "no" hit box is the bottom-left image's area in game space: x below its width
            // and y below its top edge; every other press, including on the "yes" image, counts as
            // a click.
            if (x < noBitmap.getWidth() && y > Utility.getGameScreenHeight() - noBitmap.getHeight()) {
                returnToGame();
            } else {
                AdManager.logAdClickedEvent(AdManager.INTERSTITIAL_CLICKED,cachetime,"serverside",spot,"NA");
                Utility.openURL(clickUrl);
                returnToGame();
            }
        }catch (Exception e){
            e.printStackTrace();
            // A failure here, such as a null "no" image, still closes the ad.
            returnToGame();
        }

    }

    public void pointerReleased(int x, int y, int pointerId) {

    }

    public void returnToGame() {
        if (returned) return;
        // The flag is set before deallocating, so any re-entry during teardown returns at once.
        returned = true;
        deallocate();
        AdManager.onReturnFromAdEvent();
        ((Activity) context).finish();
    }
}
