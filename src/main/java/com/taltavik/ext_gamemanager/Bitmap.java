/*
 * Loads images as libGDX textures or atlas regions and draws them through a PolygonSpriteBatch,
 * along with lines, outlines, circles, points, filled rectangles and text. Each Bitmap pairs a
 * Texture with a Sprite that is flipped vertically when it is created. The path constructor first
 * resolves the path through directoryMapping, then looks for a matching region in the loaded
 * TextureAtlas packages, and only then loads the file itself. Most drawing overloads end in the
 * seventeen-argument drawBitmap, which reuses the shared tintingColor and clipSprite; shape
 * helpers draw the scaled and rotated pixelBitmap, and text goes through the static font.
 * initStatics creates these shared objects and must run before any drawing. When GL work is
 * requested off the UI thread, it is posted as a runnable and the caller polls a volatile flag
 * until that runnable sets it.
 */
package com.taltavik.ext_gamemanager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.ScreenUtils;
import com.taltavik.ext_gamemanager.assetbundles.AssetsBundleManager;
import com.taltavik.multispine.ri_spine.BoneRI;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.utilities.Debug;

import java.io.IOException;

/**
 * Every constructor registers the new instance with ListsToDisposeLists and takes the next id from
 * the static currentID counter.
 */
public class Bitmap
{
    /**
     * getFilter and getMagFilter treat FILTER_NEAREST as nearest filtering and any other value,
     * including FILTER_LINEAR, as linear filtering.
     */
    public static final int FILTER_NEAREST = 1;
    public static final int FILTER_LINEAR = 2;
   public static int drawOrder;
    /**
     * Set by initStatics from PlatformService.getMaxAtlasSize.
     */
    private static int DEVICE_MAX_TEXTURE_SIZE;
    /**
     * Keyed by the normalized atlas path, which ends in ".atlas" and has no leading slash.
     * loadPackage adds entries and removePackage disposes and removes them. getRegionFromPackage
     * and packageContainsBitmap search every entry. removeAllPackages sets the map to null, and
     * the next loadPackage call recreates it.
     */
    public static DictionaryKeyValueTyped<String,TextureAtlas> packages;
    /**
     * Created in initStatics. Every drawString, drawStringCentered and string-measuring method
     * reads it, so text calls need initStatics to have succeeded first.
     */
    public static GameFont font;
    /**
     * setWrap maps WRAP_REPEAT to Texture.TextureWrap.Repeat and every other value to ClampToEdge.
     */
    public static final int WRAP_REPEAT = 1;
    public static final int WRAP_CLAMP= 2;
    /**
     * A single completion flag shared by loadPackage and readTextureAtlas when they run off the UI
     * thread. Each sets it to false, posts its work, and polls until the runnable sets it to true.
     */
    static volatile boolean isLoadedStatic = false;
    /**
     * One mutable Color that the main drawBitmap overwrites with the requested tint on every call
     * before handing it to a sprite, so its value only holds for the duration of one call.
     */
    static Color tintingColor;
    /**
     * Scratch buffer that DrawTexturedPolygon fills on every call. A vertex array passed in must
     * hold at most 500 floats, which is 100 vertices of five floats each.
     */
    private static float verts[] = new float[500];
    /**
     * One sprite, created in initStatics, that is reused for every clipped draw. Each clipped draw
     * resets its texture, region, size, flip, colour and position.
     */
    static Sprite clipSprite;
    /**
     * Result slot for readTextureAtlas. It is static so that the posted runnable can write it and
     * the waiting caller can read it afterwards.
     */
    static TextureAtlas textureAtlas;
    /**
     * getFilter uses mipmap filters only when this flag is set and the texture's data was built
     * with mipmaps.
     */
    public static boolean useMipMaps = false;
  /**
   * Maps a requested image path to the path that is actually loaded. The path constructor consults
   * it, and initStatics recreates it empty.
   */
  public static DictionaryKeyValueTyped<String,String> directoryMapping;	
  /**
   * Completion flag for packImage. It is static, so overlapping calls to packImage share one flag.
   */
  private static volatile boolean isPacked;

  /**
   * Per-instance completion flag. The path constructor, setFiltering, setWrap and
   * getSpriteFromPixmapAtlas all reuse it while waiting on posted work.
   */
  volatile boolean isLoaded = false;

  /**
   * Loaded in initStatics. drawLine, fillColor and drawPoint draw this bitmap stretched through
   * the sprite's scale, so a width or length given to them acts as a scale factor on this image.
   */
  public static Bitmap pixelBitmap;
  /**
   * Set when the sprite is a region of a package atlas. dispose then leaves the shared atlas
   * texture to the package that owns it.
   */
  boolean isFromPackage;

  public static boolean isDebugMode;

  /**
   * GPU texture that the sprite draws from. For packaged bitmaps and for bitmaps made by
   * getImageRegion, it is the same object as another owner's texture.
   */
  public Texture image;
  /**
   * Region that is drawn. It is flipped on the Y axis once when created, and getImageRegion and
   * the clipped path of drawBitmap both account for that flip.
   */
  public Sprite sprite;
  /**
   * Guards dispose against freeing the same texture twice. When dispose runs off the UI thread, it
   * also serves as the flag the caller polls.
   */
  boolean isDisposed = false;
  /**
   * Completion flag that disposeAtlases polls off the UI thread.
   */
  private static volatile boolean isAtlasDisposed;

  /**
   * Set while loadTextuerAtlas reads an atlas. Other callers sleep in 2 ms steps until it clears.
   */
  private static boolean isReadingTextureAtlas;
  /**
   * Completion flag for geRegionUsingPixmap.
   */
  private static volatile boolean isAtlasLoaded;
  /**
   * Taken from currentID at construction. Ids restart from 0 after initStatics resets the counter.
   */
  public int id;

  static int currentID;
  /**
   * Multiplies both scale factors in drawBitmap. Any value other than 1 makes drawBitmap call
   * setScale on every draw.
   */
  public float runtimePackerScaleFactor = 1f;
  public float downscaleLoss;
  public boolean downscaled;

  /**
   * The normalized path the bitmap was loaded from. getImageRegion copies it, and toString prints
   * it.
   */
  public String path = "";
  /**
   * Only logs, and only for names ending in ".tex" whose width or height fails
   * GameManagerUtility.isPowerOf2.
   */
  private static void checkForPoT(Texture texture, String name)
  {
	  if(name.endsWith(".tex"))
	  {
		if(!GameManagerUtility.isPowerOf2(texture.getWidth()) || !GameManagerUtility.isPowerOf2(texture.getHeight()))
		{  
		  Debug.print("Non Power Of 2 texture : " + name);
		}   
	  }
  }

	/**
	 * Builds an empty bitmap with no texture or sprite. getImageRegion creates one this way and
	 * then fills in its fields.
	 */
	public Bitmap()
	{
		id = currentID++;
		ListsToDisposeLists.addToList(this);
	}

	/**
	 * Each vertex is five floats: x and y relative to (x, y), a packed colour, and u and v from 0
	 * to 1 across the bitmap's region. u maps to U + (U2 - U) * u and v maps to V2 + (V - V2) * v,
	 * so v = 0 lands on V2. For example, a region with U = 0.25 and U2 = 0.5 turns a vertex u of
	 * 0.5 into 0.375. The z argument is not read.
	 */
	public static void DrawTexturedPolygon(PolygonSpriteBatch polygonSpriteBatch, float vertices [], float x, float y, float z, float angle, float scaleX, float scaleY, short indices[], Bitmap texture, int red, int green, int blue, int alpha)
	{
        float x0 =  texture.sprite.getU();
        float y0 = texture.sprite.getV2();
        float x1 = texture.sprite.getU2();
        float y1 = texture.sprite.getV();
        float uFactor = x1 -x0;
        float vFactor = y1 -y0;
        // Sine and cosine are computed once per call and reused for every vertex.
        float sinA = GameManagerUtility.getSin(angle);
		float cosA = GameManagerUtility.getCos(angle);
		
		// When the tint is opaque white, each vertex keeps the colour float from the input array.
		// Otherwise one packed colour replaces the colour of every vertex.
		if(red == 255 && green == 255 && blue == 255 && alpha == 255){
			for (int i = 0; i < vertices.length; i += 5) {
                verts[i] = vertices[i] + x;
                verts[i + 1] = vertices[i + 1] + y;
				verts[i + 2] = vertices[i + 2];
				verts[i + 3] = uFactor* vertices[i + 3] + x0;
				verts[i + 4] = vFactor*vertices[i + 4] +y0;
				// Vertices are rotated and scaled about (x, y), the same point they were
				// translated by. The rotation step is skipped only when the angle is 0 and both
				// scales are 1.
				if (angle != 0|| scaleX != 1 || scaleY != 1) {
					float oldX = verts[i];
					float oldY = verts[i + 1];
					verts[i] = GameManagerUtility.getRotatedScaledPointXOpt(x, y, oldX, oldY, sinA, cosA, scaleX, scaleY);
					verts[i + 1] = GameManagerUtility.getRotatedScaledPointYOpt(x, y, oldX, oldY, sinA, cosA, scaleX, scaleY);
				}
			}
            // Only the first vertices.length floats of the shared buffer are drawn, so floats left
            // over from an earlier, larger polygon are ignored.
            polygonSpriteBatch.draw(texture.image, verts, 0, vertices.length, indices, 0, indices.length);
        } else{
			// Color.toFloatBits takes 0 to 255 integer channels here, so the ints pass straight
			// through.
			float packedColor = Color.toFloatBits(red, green, blue, alpha);
			for (int i = 0; i < vertices.length; i += 5) {
				verts[i] = vertices[i] + x;
				verts[i + 1] = vertices[i + 1] + y;
				verts[i + 2] = packedColor;
				verts[i + 3] = uFactor* vertices[i + 3] + x0;
				verts[i + 4] = vFactor*vertices[i + 4] +y0;
				if (angle != 0 || scaleX != 1 || scaleY != 1) {
					float oldX = verts[i];
					float oldY = verts[i + 1];
					verts[i] = GameManagerUtility.getRotatedScaledPointXOpt(x, y, oldX, oldY, sinA, cosA, scaleX, scaleY);
					verts[i + 1] = GameManagerUtility.getRotatedScaledPointYOpt(x, y, oldX, oldY, sinA, cosA, scaleX, scaleY);
				}
			}
			polygonSpriteBatch.draw(texture.image, verts, 0, vertices.length, indices, 0, indices.length);
		}
	}

	/**
	 * Draws the whole image untinted with its top-left at (x, y), with no rotation and scale 1.
	 */
	public static void drawBitmap(PolygonSpriteBatch polygonSpriteBatch, Bitmap bitmap, float x, float y)
	{
		drawBitmap(polygonSpriteBatch, bitmap, x, y, -1, -1, -1, -1, 255, 255, 255,255, 0, 0, 0, 1,1);
	}

	/**
	 * Centres the bitmap on (x, y) and scales it about its centre. The call goes to the anchor
	 * overload, which truncates the position to int. Half sizes use integer division, so a 5 pixel
	 * wide bitmap uses 2 as its half width.
	 */
	public static void drawBitmap(PolygonSpriteBatch polygonSpriteBatch, float x, float y, float scaleX, float scaleY, Bitmap bitmap)
	{
		drawBitmap(polygonSpriteBatch, bitmap, x - bitmap.getWidth() / 2, y - bitmap.getHeight() / 2, bitmap.getWidth() / 2, bitmap.getHeight() / 2, 0, scaleX, scaleY);
	}
	
	/**
	 * The angle is negated before Sprite.setRotation, so positive angles here turn the opposite
	 * way to libGDX's counter-clockwise degrees. Colour channels are 0 to 255 and are divided by
	 * 255; for example, 128 becomes about 0.502.
	 */
	public static void drawBitmap(PolygonSpriteBatch polygonSpriteBatch, Bitmap bitmap, float x, float y, float srcX, float srcY, float srcWidth, float srcHeight, int red, int green, int blue,int alpha, float originX, float originY, float angle, float scaleX, float scaleY)
	{
		float angleInDegrees = -angle;
		Color TINTING_COLOR = tintingColor;
		TINTING_COLOR.r = red / 255f;
		TINTING_COLOR.g = green / 255f;
		TINTING_COLOR.b = blue / 255f;
		TINTING_COLOR.a = alpha / 255f;
		// The whole region is drawn only when all four source values are -1. Any other
		// combination, even one with only some values at -1, takes the clipped path.
		if (srcX == -1 && srcY == -1 && srcWidth == -1 &&	srcHeight == -1)
			{
            // The bitmap's own sprite keeps its position, origin, rotation and scale between
            // calls. Every draw sets these again, so one bitmap can be drawn at several places in
            // a frame.
            bitmap.sprite.setColor(TINTING_COLOR);
            bitmap.sprite.setPosition(x, y);

            // Origin, rotation and scale are set only when they differ from the current values,
            // which avoids making the sprite rebuild its vertices when nothing changed.
            if (bitmap.sprite.getOriginX() !=originX || bitmap.sprite.getOriginY() != originY) {
                bitmap.sprite.setOrigin(originX, originY);
            }

            if (bitmap.sprite.getRotation() != angleInDegrees)
                    bitmap.sprite.setRotation(angleInDegrees);

            // The stored sprite scale is the requested scale times runtimePackerScaleFactor, so it
            // only matches the request when the factor is 1. That is why the factor forces the
            // setter.
            if (bitmap.sprite.getScaleX() != scaleX || bitmap.sprite.getScaleY() != scaleY || bitmap.runtimePackerScaleFactor != 1) {
                bitmap.sprite.setScale(scaleX* bitmap.runtimePackerScaleFactor, scaleY* bitmap.runtimePackerScaleFactor);
            }
            bitmap.sprite.draw(polygonSpriteBatch);
			}
			else {
			  // Flips are cleared for a moment because a flipped TextureRegion reports its region
			  // X and Y from the swapped edge. With flips cleared, getRegionX and getRegionY
			  // return the top-left corner. For example, a region at (64, 32) with source (2, 3,
			  // 8, 8) gives a clip region of (66, 35, 8, 8). The original flips are restored
			  // afterwards.
			  boolean flipX = bitmap.sprite.isFlipX();
			  boolean flipY = bitmap.sprite.isFlipY();
			  bitmap.sprite.setFlip(false, false);
			  clipSprite.setTexture(bitmap.image);
			  clipSprite.setRegion((int) (srcX + bitmap.sprite.getRegionX()), (int) (srcY + bitmap.sprite.getRegionY()), (int) srcWidth, (int) srcHeight);
			  // The size uses absolute values, so negative source sizes still give a positive
			  // drawn size.
			  clipSprite.setSize(Math.abs(srcWidth), Math.abs(srcHeight));
			  // Matches the vertical flip that every bitmap's sprite gets when it is created, so
			  // the clipped part has the same orientation as a whole-image draw.
			  clipSprite.flip(false, true);
			  bitmap.sprite.setFlip(flipX, flipY);

			  clipSprite.setColor(TINTING_COLOR);
			  clipSprite.setPosition(x, y);
			  if(clipSprite.getOriginX() !=originX || clipSprite.getOriginY() != originY) {
                  clipSprite.setOrigin(originX, originY);
			  }
			  if (clipSprite.getRotation() != angleInDegrees)
                clipSprite.setRotation(angleInDegrees);
              if (clipSprite.getScaleX() != scaleX || clipSprite.getScaleY() != scaleY || bitmap.runtimePackerScaleFactor != 1) {
                clipSprite.setScale(scaleX * bitmap.runtimePackerScaleFactor, scaleY * bitmap.runtimePackerScaleFactor);
            }
            clipSprite.draw(polygonSpriteBatch);
    }
}

/**
 * Keeps the float position without truncation and draws the whole image untinted.
 */
public static void drawBitmapNoCastingToInt(PolygonSpriteBatch polygonSpriteBatch, Bitmap bitmap, float x, float y, float originX, float originY,  float angle, float scaleX, float scaleY)
{
	drawBitmap(polygonSpriteBatch, bitmap, x, y, -1, -1, -1, -1, 255, 255, 255,255, originX, originY, angle, scaleX, scaleY);
}

/**
 * Identical to drawBitmapNoCastingToInt.
 */
public static void drawBitmapFloat(PolygonSpriteBatch polygonSpriteBatch, Bitmap bitmap, float x, float y, float originX, float originY,  float angle, float scaleX, float scaleY)
{
	drawBitmap(polygonSpriteBatch, bitmap, x, y, -1, -1, -1, -1, 255, 255, 255,255, originX, originY, angle, scaleX, scaleY);
}

/**
 * Scales uniformly about (x, y), because the origin is 0, 0.
 */
public static void drawBitmap(PolygonSpriteBatch polygonSpriteBatch,Bitmap bitmap, float x, float y, float scale)
{
	drawBitmap(polygonSpriteBatch, bitmap, x, y, -1, -1, -1, -1, 255, 255, 255,255, 0, 0, 0, scale, scale);
}

/**
 * Draws the whole image with a 0 to 255 tint at integer coordinates.
 */
public static void drawBitmap(PolygonSpriteBatch polygonSpriteBatch,Bitmap bitmap, int x, int y, int red, int greenValue, int blueValue,int alpha)
{
	drawBitmap(polygonSpriteBatch, bitmap, (float) x, (float) y, -1, -1, -1, -1, red, greenValue, blueValue,alpha, 0, 0, 0, 1,1);
}

/**
 * Reads R, G, B and A from the ColorRGBA as 0 to 255 channels.
 */
public static void drawBitmap(PolygonSpriteBatch polygonSpriteBatch,Bitmap bitmap, int x, int y, ColorRGBA color)
{
	drawBitmap(polygonSpriteBatch, bitmap, (float) x, (float) y, -1, -1, -1, -1, color.R, color.G, color.B, color.A, 0, 0, 0, 1,1);
}

/**
 * The Rect's values are pixel offsets inside the bitmap's region and are truncated to int.
 */
public static void drawBitmap(PolygonSpriteBatch polygonSpriteBatch, Bitmap bitmap, int x, int y, Rect clip)
{
	drawBitmap(polygonSpriteBatch, bitmap, (float) x, (float) y, (int) clip.getX(), (int) clip.getY(), (int) clip.getWidth(), (int) clip.getHeight(), 255, 255, 255,255, 0, 0, 0, 1, 1);
}

/**
 * The anchor is the top-left position and is truncated to int. x and y are the rotation and scale
 * origin, measured from that corner.
 */
public static void drawBitmap(PolygonSpriteBatch polygonSpriteBatch, Bitmap bitmap, float anchorX, float anchorY, float x, float y, float angle, float scaleX, float scaleY)
{
	drawBitmap(polygonSpriteBatch, bitmap, (int) anchorX, (int) anchorY, -1, -1, -1, -1, 255, 255, 255,255, x, y, angle, scaleX, scaleY);
}

/**
 * Same as the anchor overload above, with a 0 to 255 tint.
 */
public static void drawBitmap(PolygonSpriteBatch polygonSpriteBatch, Bitmap bitmap, float anchorX, float anchorY, float x, float y, float angle,float scaleX, float scaleY,int red, int green, int blue,int alpha)
{
	drawBitmap(polygonSpriteBatch, bitmap, (int) anchorX, (int) anchorY, -1, -1, -1, -1, red, green, blue,alpha, x, y, angle, scaleX, scaleY);
}

/**
 * Both the position and the alpha value are truncated to int before delegating.
 */
public static void drawBitmap(PolygonSpriteBatch polygonSpriteBatch, Bitmap bitmap, float x, float y, float originX, float originY, float angle, float scaleX, float scaleY, float alpha)
{
	drawBitmap(polygonSpriteBatch, bitmap, (int) x, (int) y, -1, -1, -1, -1, 255, 255, 255, (int) alpha, originX, originY, angle, scaleX, scaleY);
}

// Draws the part of the bitmap covered by a pie slice of fillAngle degrees (up to 360) around its centre
public static void drawBitmap(PolygonSpriteBatch polygonSpriteBatch, Bitmap bitmap, int x, int y, float fillAngle, float angle, float scaleX, float scaleY, int red, int green, int blue, int alpha)
{
	// Builds a triangle fan in coordinates local to the bitmap's centre. Vertex 0 is the centre,
	// with uv (0.5, 0.5), and vertex 1 is the middle of the right edge, with uv (1, 0.5). The next
	// vertices are corners taken in turn: top-right, top-left, bottom-left, bottom-right. The last
	// vertex sits at fillAngle. Negative local y is treated as the top and given v = 0, which
	// DrawTexturedPolygon then flips.
	int halfWidth = bitmap.getWidth() / 2;
	int negHalfHeight = -bitmap.getHeight() / 2;
	// Every vertex carries opaque white. This keeps the untinted path in DrawTexturedPolygon from
	// changing the texture's colours.
	float white = Color.toFloatBits(1f, 1f, 1f, 1f);
	float[] vertices;
	short[] indices;
	if (fillAngle <= 90)
	{
		vertices = new float[20];
		vertices[0] = 0;
		vertices[1] = 0;
		vertices[2] = white;
		vertices[3] = 0.5f;
		vertices[4] = 0.5f;
		float right = halfWidth;
		vertices[5] = right;
		vertices[6] = 0;
		vertices[7] = white;
		vertices[8] = 1;
		vertices[9] = 0.5f;
		vertices[10] = right;
		float top = negHalfHeight;
		vertices[11] = top;
		vertices[12] = white;
		vertices[13] = 1;
		vertices[14] = 0;
		// The final vertex is (halfWidth * cos, negHalfHeight * sin), which lies on the ellipse
		// inscribed in the bitmap. For a 100 x 100 bitmap and a fillAngle whose sine and cosine
		// are both 0.707, it is (35.4, -35.4), with uv (0.854, 0.146).
		vertices[15] = right * GameManagerUtility.getCos(fillAngle);
		vertices[16] = top * GameManagerUtility.getSin(fillAngle);
		vertices[17] = white;
		vertices[18] = GameManagerUtility.getCos(fillAngle) / 2 + 0.5f;
		vertices[19] = 0.5f - GameManagerUtility.getSin(fillAngle) / 2;
		// This gives two triangles: centre, right-middle, angle point; and angle point,
		// right-middle, top-right corner.
		indices = new short[]{0, 1, 3, 3, 1, 2};
	}
	else if (fillAngle <= 180)
	{
		vertices = new float[25];
		vertices[0] = 0;
		vertices[1] = 0;
		vertices[2] = white;
		vertices[3] = 0.5f;
		vertices[4] = 0.5f;
		float right = halfWidth;
		vertices[5] = right;
		vertices[6] = 0;
		vertices[7] = white;
		vertices[8] = 1;
		vertices[9] = 0.5f;
		vertices[10] = right;
		float top = negHalfHeight;
		vertices[11] = top;
		vertices[12] = white;
		vertices[13] = 1;
		vertices[14] = 0;
		vertices[15] = -bitmap.getWidth() / 2;
		vertices[16] = top;
		vertices[17] = white;
		vertices[18] = 0;
		vertices[19] = 0;
		vertices[20] = right * GameManagerUtility.getCos(fillAngle);
		vertices[21] = top * GameManagerUtility.getSin(fillAngle);
		vertices[22] = white;
		vertices[23] = GameManagerUtility.getCos(fillAngle) / 2 + 0.5f;
		vertices[24] = 0.5f - GameManagerUtility.getSin(fillAngle) / 2;
		// Vertex 4 is the angle point. The triangles pair it with the centre and right-middle,
		// with the right-middle and top-right corner, and with the top-left and top-right corners.
		indices = new short[]{4, 0, 1, 4, 1, 2, 3, 4, 2};
	}
	else if (fillAngle <= 270)
	{
		vertices = new float[30];
		vertices[0] = 0;
		vertices[1] = 0;
		vertices[2] = white;
		vertices[3] = 0.5f;
		vertices[4] = 0.5f;
		float right = halfWidth;
		vertices[5] = right;
		vertices[6] = 0;
		vertices[7] = white;
		vertices[8] = 1;
		vertices[9] = 0.5f;
		vertices[10] = right;
		float top = negHalfHeight;
		vertices[11] = top;
		vertices[12] = white;
		vertices[13] = 1;
		vertices[14] = 0;
		vertices[15] = -bitmap.getWidth() / 2;
		vertices[16] = top;
		vertices[17] = white;
		vertices[18] = 0;
		vertices[19] = 0;
		vertices[20] = -bitmap.getWidth() / 2;
		vertices[21] = bitmap.getHeight() / 2;
		vertices[22] = white;
		vertices[23] = 0;
		vertices[24] = 1;
		vertices[25] = right * GameManagerUtility.getCos(fillAngle);
		vertices[26] = top * GameManagerUtility.getSin(fillAngle);
		vertices[27] = white;
		vertices[28] = GameManagerUtility.getCos(fillAngle) / 2 + 0.5f;
		vertices[29] = 0.5f - GameManagerUtility.getSin(fillAngle) / 2;
		// Vertex 3, the top-left corner, is shared by all four triangles. It is joined to the
		// edges from the centre to the right-middle, the right-middle to the top-right, the angle
		// point to the centre, and the bottom-left to the angle point.
		indices = new short[]{3, 0, 1, 3, 1, 2, 3, 5, 0, 3, 4, 5};
	}
	else if (fillAngle <= 360)
	{
		vertices = new float[35];
		vertices[0] = 0;
		vertices[1] = 0;
		vertices[2] = white;
		vertices[3] = 0.5f;
		vertices[4] = 0.5f;
		float right = halfWidth;
		vertices[5] = right;
		vertices[6] = 0;
		vertices[7] = white;
		vertices[8] = 1;
		vertices[9] = 0.5f;
		vertices[10] = right;
		float top = negHalfHeight;
		vertices[11] = top;
		vertices[12] = white;
		vertices[13] = 1;
		vertices[14] = 0;
		vertices[15] = -bitmap.getWidth() / 2;
		vertices[16] = top;
		vertices[17] = white;
		vertices[18] = 0;
		vertices[19] = 0;
		vertices[20] = -bitmap.getWidth() / 2;
		vertices[21] = bitmap.getHeight() / 2;
		vertices[22] = white;
		vertices[23] = 0;
		vertices[24] = 1;
		vertices[25] = right;
		vertices[26] = bitmap.getHeight() / 2;
		vertices[27] = white;
		vertices[28] = 1;
		vertices[29] = 1;
		vertices[30] = right * GameManagerUtility.getCos(fillAngle);
		vertices[31] = top * GameManagerUtility.getSin(fillAngle);
		vertices[32] = white;
		vertices[33] = GameManagerUtility.getCos(fillAngle) / 2 + 0.5f;
		vertices[34] = 0.5f - GameManagerUtility.getSin(fillAngle) / 2;
		// Vertex 5 is the bottom-right corner and vertex 6 is the angle point. The last two
		// triangles close the fan from the centre through the bottom-left corner to the angle
		// point.
		indices = new short[]{3, 0, 1, 3, 1, 2, 3, 4, 0, 0, 4, 6, 6, 4, 5};
	}
	else
	{
		// fillAngle must not exceed 360. Above that, and for NaN, both arrays stay null when they
		// are passed to the draw call below. Any negative angle takes the first branch.
		vertices = null;
		indices = null;
	}
	// The centre passed on is (x, y) plus half the size, so (x, y) is the top-left corner.
	// Rotation and scaling then happen about the bitmap's centre.
	drawTexturedPolygon(polygonSpriteBatch, vertices, x + halfWidth, y + bitmap.getHeight() / 2, 0, angle, scaleX, scaleY, indices, bitmap, red, green, blue, alpha);
}

/**
 * Draws one clipped copy of the source rectangle at (x, y) minus ignoreXY, with the position
 * truncated to int. No tiling happens here.
 */
public static void drawRepeatingBitmap(PolygonSpriteBatch polygonSpriteBatch, Bitmap bitmap, float x, float y, int srcX, int srcY,  int srcWidth, int srcHeight, float originX, float originY, float angle, float scaleX, float scaleY, Point ignoreXY)
{
    drawBitmap(polygonSpriteBatch, bitmap, (int) (x - ignoreXY.x), (int) (y - ignoreXY.y), srcX, srcY, srcWidth, srcHeight,255,255,255,255,originX, originY, angle, scaleX, scaleY);
}

/**
 * Same as the overload above, with a 0 to 255 tint.
 */
public static void drawRepeatingBitmap(PolygonSpriteBatch polygonSpriteBatch, Bitmap bitmap, float x, float y, int srcX, int srcY,  int srcWidth, int srcHeight, float originX, float originY, float angle, float scaleX, float scaleY, Point ignoreXY, int red, int green, int blue, int alpha)
{
    drawBitmap(polygonSpriteBatch, bitmap, (int) (x - ignoreXY.x), (int) (y - ignoreXY.y), srcX, srcY, srcWidth, srcHeight,red,green,blue,alpha,originX, originY, angle, scaleX, scaleY);
}

/**
 * Only the first count points are read, not the whole array. Consecutive points are joined, and
 * the last point is joined back to the first only when isClosed is set. When count is 1 and
 * isClosed is set, a zero-length line is drawn.
 */
public static void drawPolygon(PolygonSpriteBatch polygonSpriteBatch, Point[] vertices, int strokeWidth, int count, int red, int green, int blue,int alpha, float xCoordinate, float yCoordinate, boolean isClosed)
{
	if (count <= 0)
		return;
	for (int i = 0; i < count-1; i++)
		drawLine(polygonSpriteBatch, vertices[i].x + xCoordinate, vertices[i].y + yCoordinate, vertices[i+1].x + xCoordinate, vertices[i+1].y + yCoordinate, strokeWidth, red, green, blue, alpha);
	if(isClosed)
		drawLine(polygonSpriteBatch, vertices[count -1].x + xCoordinate, vertices[count -1].y + yCoordinate, vertices[0].x + xCoordinate, vertices[0].y + yCoordinate, strokeWidth, red, green, blue, alpha);
}

/**
 * Always closed. count must not exceed the array length.
 */
public static void drawPolygon(PolygonSpriteBatch polygonSpriteBatch,Vector2[] vertices, int strokeWidth, int count, int red, int green, int blue,int alpha)
{
	if (count <= 0)
		return;
	for (int i = 0; i < count-1; i++)
		drawLine(polygonSpriteBatch, vertices[i].x, vertices[i].y, vertices[i+1].x, vertices[i+1].y, strokeWidth, red, green, blue, alpha);
	drawLine(polygonSpriteBatch, vertices[count -1].x, vertices[count -1].y, vertices[0].x, vertices[0].y, strokeWidth, red, green, blue, alpha);
}

/**
 * Points are stored as interleaved x, y pairs, so the array needs 2 * count floats. With count 4,
 * edges start at indices 0, 2 and 4, and the closing edge runs from (6, 7) back to (0, 1).
 */
public static void drawPolygon(PolygonSpriteBatch polygonSpriteBatch,float[] vertices, int strokeWidth, int count, int red, int green, int blue,int alpha, float xCoordinate, float yCoordinate)
{
	if (count <= 0)
		return;
	for (int i = 0; i < count*2-2; i+=2)
		drawLine(polygonSpriteBatch, vertices[i] + xCoordinate, vertices[i+1] + yCoordinate, vertices[i+2] + xCoordinate, vertices[i+3] + yCoordinate, strokeWidth, red, green, blue, alpha);
	drawLine(polygonSpriteBatch, vertices[count*2-2] + xCoordinate, vertices[count*2-2+1] + yCoordinate, vertices[0]+ xCoordinate, vertices[1]+ yCoordinate, strokeWidth, red, green, blue, alpha);
}

/**
 * Truncates every value to int before drawing.
 */
public static void drawBorder(PolygonSpriteBatch polygonSpriteBatch, float x, float y, float width, float height, int red, int green, int blue, int alpha, int strokeWidth)
{
	drawBorder(polygonSpriteBatch, (int) x, (int) y, (int) width, (int) height, red, green, blue, alpha, strokeWidth);
}

/**
 * The corners go (x, y), (x + w, y), (x + w, y + h), (x, y + h) as four interleaved pairs, and the
 * outline is drawn as a closed four-point polygon with no offset.
 */
public static void drawBorder(PolygonSpriteBatch polygonSpriteBatch, int x, int y, int width, int height, int red, int green, int blue, int alpha, int strokeWidth)
{
	float[] vertices = new float[8];
	float left = vertices[0] = x;
	float top = vertices[1] = y;
	float right = vertices[2] = x + width;
	vertices[3] = top;
	vertices[4] = right;
	float bottom = vertices[5] = y + height;
	vertices[6] = left;
	vertices[7] = bottom;
	drawPolygon(polygonSpriteBatch, vertices, strokeWidth, 4, red, green, blue, alpha, 0, 0);
}

/**
 * Approximates the circle with accuracy points spaced 2π / accuracy radians apart, starting at
 * (centre.x + radius, centre.y). For example, an accuracy of 4 gives the offsets (r, 0), (0, r),
 * (-r, 0) and (0, -r). An accuracy of 0 draws nothing, because drawPolygon returns early when
 * count is 0. A new Vector2 is allocated for every point on every call.
 */
public static void drawCircle(PolygonSpriteBatch polygonSpriteBatch, Vector2 centre, float radius, int strokeWidth, int accuracy, int red, int green, int blue,int alpha)
{
	Vector2[] vertices = new Vector2[accuracy];
	double angleBetween = 2*Math.PI/accuracy;
	double currentAngle = 0;
	for (int i = 0; i < vertices.length; i++) {
		float x = (float) Math.cos(currentAngle);
		float y = (float) Math.sin(currentAngle);
		x *= radius;
		y *= radius;
		x += centre.x;
		y += centre.y;
		vertices[i] = new Vector2(x,y);
		currentAngle += angleBetween;
	}
	drawPolygon(polygonSpriteBatch,vertices, strokeWidth, accuracy, red, green, blue,alpha);
}

/**
 * Same as the Vector2 version, with ignoreXY subtracted from the centre.
 */
public static void drawCircle(PolygonSpriteBatch polygonSpriteBatch, float centreX, float centreY, float radius, int strokeWidth, int accuracy, int red, int green, int blue,int alpha, Point ignoreXY)
{
	Vector2[] vertices = new Vector2[accuracy];
	double angleBetween = 2*Math.PI/accuracy;
	double currentAngle = 0;
	for (int i = 0; i < vertices.length; i++) {
		float x = (float) Math.cos(currentAngle);
		float y = (float) Math.sin(currentAngle);
		x *= radius;
		y *= radius;
		x += centreX - ignoreXY.x;
		y += centreY - ignoreXY.y;
		vertices[i] = new Vector2(x,y);
		currentAngle += angleBetween;
	}
	drawPolygon(polygonSpriteBatch,vertices, strokeWidth, accuracy, red, green, blue,alpha);
}

/**
 * Same as the Vector2 version, with a Point centre and ignoreXY subtracted.
 */
public static void drawCircle(PolygonSpriteBatch polygonSpriteBatch, Point centre, float radius, int strokeWidth, int accuracy, int red, int green, int blue,int alpha, Point ignoreXY)
{
	Vector2[] vertices = new Vector2[accuracy];
	double angleBetween = 2*Math.PI/accuracy;
	double currentAngle = 0;
	for (int i = 0; i < vertices.length; i++) {
		float x = (float) Math.cos(currentAngle);
		float y = (float) Math.sin(currentAngle);
		x *= radius;
		y *= radius;
		x += centre.x - ignoreXY.x;
		y += centre.y - ignoreXY.y;
		vertices[i] = new Vector2(x,y);
		currentAngle += angleBetween;
	}
	drawPolygon(polygonSpriteBatch,vertices, strokeWidth, accuracy, red, green, blue,alpha);
}

public static void drawLine(PolygonSpriteBatch polygonSpriteBatch, float x1, float y1, float x2, float y2, int strokeWidth, int red, int green, int blue,int alpha)
{
	// atan2 is converted to degrees and negated; drawBitmap negates it again, so the sprite's
	// rotation equals the line's direction. From (0, 0) to (3, 4), the length is 5, the angle here
	// is about -53.13, and the sprite rotation is about 53.13.
	float angle		 = (float) (-(180 / Math.PI) * Math.atan2((double) y2 - y1, (double) x2 - x1));
	float length	 = (float) Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
	// With origin 0, 0, pixelBitmap is stretched by length along x and by strokeWidth along y, and
	// rotated about the start point. The start point is truncated to int.
	drawBitmap(polygonSpriteBatch, pixelBitmap, (int)x1, (int)y1,  -1, -1, -1, -1, red, green, blue, alpha, 0, 0, angle, length, strokeWidth);
}

/**
 * White line with a stroke scale of 1, offset by ignoreXY.
 */
public static void drawLine(PolygonSpriteBatch polygonSpriteBatch, Point start, Point end, Point ignoreXY)
{
	float angle		 = (float) (-(180 / Math.PI) * Math.atan2(end.y - start.y, end.x - start.x));
	float length	 = (float) Math.sqrt(Math.pow(end.x - start.x, 2) + Math.pow(end.y - start.y, 2));
	drawBitmap(polygonSpriteBatch, pixelBitmap, (int)start.x - ignoreXY.x, (int)start.y - ignoreXY.y, -1, -1, -1, -1,255, 255, 255,255, 0, 0, angle, length, 1);
}

/**
 * Same as the white overload, with a given alpha.
 */
public static void drawLine(PolygonSpriteBatch polygonSpriteBatch, Point start, Point end, Point ignoreXY, int alpha)
{
	float angle		 = (float) (-(180 / Math.PI) * Math.atan2(end.y - start.y, end.x - start.x));
	float length	 = (float) Math.sqrt(Math.pow(end.x - start.x, 2) + Math.pow(end.y - start.y, 2));
	drawBitmap(polygonSpriteBatch, pixelBitmap, (int)start.x - ignoreXY.x, (int)start.y - ignoreXY.y, -1, -1, -1, -1,255, 255, 255,alpha, 0, 0, angle, length, 1);
}

/**
 * Same as the white overload, with a given 0 to 255 colour.
 */
public static void drawLine(PolygonSpriteBatch polygonSpriteBatch, Point start, Point end, Point ignoreXY, int red, int green, int blue,int alpha)
{
	float angle		 = (float) (-(180 / Math.PI) * Math.atan2(end.y - start.y, end.x - start.x));
	float length	 = (float) Math.sqrt(Math.pow(end.x - start.x, 2) + Math.pow(end.y - start.y, 2));
	drawBitmap(polygonSpriteBatch, pixelBitmap, (int)start.x - ignoreXY.x, (int)start.y - ignoreXY.y, -1, -1, -1, -1, red, green, blue, alpha, 0, 0, angle, length, 1);
}

/**
 * Subtracts ignoreXY from both ends and then draws as the float overload does.
 */
public static void drawLine(PolygonSpriteBatch polygonSpriteBatch, float x1, float y1, float x2, float y2, Point ignoreXY, int strokeWidth, int red, int green, int blue,int alpha)
{
	drawLine(polygonSpriteBatch, x1-ignoreXY.x, y1-ignoreXY.y, x2-ignoreXY.x, y2-ignoreXY.y, strokeWidth, red, green, blue,alpha);
}

/**
 * Fills the rectangle by stretching pixelBitmap with width and height as its scale factors,
 * starting from (x, y).
 */
public static void fillColor(PolygonSpriteBatch polygonSpriteBatch,int x, int y, int width, int height, int red, int green, int blue,int alpha)
{
	drawBitmap(polygonSpriteBatch,pixelBitmap, x, y,  -1, -1, -1, -1, red, green, blue, alpha, 0, 0, 0, width, height);
}

/**
 * Clears only the colour buffer, using the colour last set with setClearScreenColor.
 */
public static void clearScreen()
{
	Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
}

/**
 * Converts 0 to 255 channels into the 0 to 1 range that glClearColor expects.
 */
public static void setClearScreenColor(ColorRGBA color)
{
	Gdx.gl.glClearColor((float)color.R / 255f, (float)color.G / 255f, (float)color.B / 255f, (float)color.A / 255f);
}

/**
 * Scales the frame's offset (fx, fy) by scaleX and scaleY, rotates it with getCos and getSin, adds
 * it to the position, and truncates the result. At angle 0, the position is (x + scaleX * fx, y +
 * scaleY * fy). When the cosine is 0 and the sine is 1, it is (x + scaleY * fy, y - scaleX * fx).
 */
public static void drawSpriteRotateScale(PolygonSpriteBatch polygonSpriteBatch, SpriteFrame frame, float xCoordinate, float yCoordinate, float anchorX, float anchorY, float scaleX, float scaleY, float angle)
{
	drawBitmap(polygonSpriteBatch, frame.bitmap, (int)(xCoordinate + scaleX * frame.fx * GameManagerUtility.getCos(angle) + scaleY * frame.fy * GameManagerUtility.getSin(angle)), (int)(yCoordinate - scaleX * frame.fx * GameManagerUtility.getSin(angle) + scaleY * frame.fy * GameManagerUtility.getCos(angle)), -1, -1, -1, -1, 255, 255, 255,255, anchorX, anchorY, angle, scaleX, scaleY);
}

/**
 * Same as drawSpriteRotateScale, with an alpha value.
 */
public static void drawSpriteRotateScale(PolygonSpriteBatch polygonSpriteBatch, SpriteFrame frame, float xCoordinate, float yCoordinate, float anchorX, float anchorY, float scaleX, float scaleY, float angle, int alphaValueToApply)
{
	drawBitmap(polygonSpriteBatch, frame.bitmap, (int)(xCoordinate + scaleX * frame.fx * GameManagerUtility.getCos(angle) + scaleY * frame.fy * GameManagerUtility.getSin(angle)), (int)(yCoordinate - scaleX * frame.fx * GameManagerUtility.getSin(angle) + scaleY * frame.fy * GameManagerUtility.getCos(angle)), -1, -1, -1, -1, 255, 255, 255,alphaValueToApply, anchorX, anchorY, angle, scaleX, scaleY);
}

/**
 * Same as drawSpriteRotateScale, with a full 0 to 255 tint.
 */
public static void drawSprite2(PolygonSpriteBatch polygonSpriteBatch, SpriteFrame frame, float xCoordinate, float yCoordinate, float anchorX, float anchorY, float scaleX, float scaleY, float angle, int red, int green, int blue,int alpha)
{
	drawBitmap(polygonSpriteBatch, frame.bitmap, (int)(xCoordinate + scaleX * frame.fx * GameManagerUtility.getCos(angle) + scaleY * frame.fy * GameManagerUtility.getSin(angle)), (int)(yCoordinate - scaleX * frame.fx * GameManagerUtility.getSin(angle) + scaleY * frame.fy * GameManagerUtility.getCos(angle)), -1, -1, -1, -1, red, green, blue,alpha, anchorX, anchorY, angle, scaleX, scaleY);
}

/**
 * Moves back by half the integer size and keeps float coordinates.
 */
public static void drawBitmapCentered(PolygonSpriteBatch polygonSpriteBatch, Bitmap bitmap, float x, float y)
{
	drawBitmap(polygonSpriteBatch,bitmap, x - bitmap.getWidth()/2, y - bitmap.getHeight()/2);
}

/**
 * Passes the position minus half the scaled size, puts the origin at the unscaled centre, and
 * scales about that origin.
 */
public static void drawBitmapCentered(PolygonSpriteBatch polygonSpriteBatch, Bitmap bitmap, float x, float y, float scale)
{
	drawBitmap(polygonSpriteBatch, bitmap, x - bitmap.getWidth() * scale / 2f, y - bitmap.getHeight() * scale / 2f, -1, -1, -1, -1, 255, 255, 255, 255, bitmap.getWidth() / 2, bitmap.getHeight() / 2, 0, scale, scale);
}

/**
 * Adds the frame's unscaled offset (fx, fy) to the position and truncates it to int.
 */
public static void drawSprite(PolygonSpriteBatch polygonSpriteBatch,SpriteFrame frame, float xCoordinate, float yCoordinate, int alpha)
{
	drawBitmap(polygonSpriteBatch,frame.bitmap, (int)(xCoordinate + frame.fx), (int)(yCoordinate + frame.fy), -1, -1, -1, -1,255, 255, 255,alpha, 0, 0,  0, 1,1);
}

public static void drawSprite(PolygonSpriteBatch polygonSpriteBatch,SpriteFrame frame, float xCoordinate, float yCoordinate)
{
	drawBitmap(polygonSpriteBatch, frame.bitmap, (int)(xCoordinate + frame.fx), (int)(yCoordinate + frame.fy),  -1, -1, -1, -1,255, 255, 255,255, 0, 0, 0, 1, 1);
}

/**
 * Adds the frame offset, subtracts ignoreXY, and truncates the result.
 */
public static void drawSprite(PolygonSpriteBatch polygonSpriteBatch,SpriteFrame frame, float xCoordinate, float yCoordinate, Point ignoreXY)
{
	drawBitmap(polygonSpriteBatch, frame.bitmap, (int)(xCoordinate + frame.fx - ignoreXY.x), (int)(yCoordinate + frame.fy - ignoreXY.y),-1, -1, -1, -1,255, 255, 255,255, 0,0 ,0, 1, 1);
}

/**
 * Fills a 5 x 5 red square whose top-left corner is at the point, not centred on it.
 */
public static void drawPoint(PolygonSpriteBatch polygonSpriteBatch,float x, float y)
{
	fillColor(polygonSpriteBatch, (int)x, (int)y, 5, 5, 255, 0, 0,255);
}

/**
 * Same as drawPoint, but 20 x 20.
 */
public static void drawPoint2(PolygonSpriteBatch polygonSpriteBatch,float x, float y)
{
	fillColor(polygonSpriteBatch, (int)x, (int)y, 20, 20, 255, 0, 0,255);
}

public static void drawPoint(PolygonSpriteBatch polygonSpriteBatch,float x, float y, ColorRGBA color)
{
	fillColor(polygonSpriteBatch, (int)x, (int)y, 5, 5, color.R, color.G, color.B,color.A);
}

/**
 * Draws a 5 x 5 square in the given colour at the point minus ignoreXY.
 */
public static void drawPoint(PolygonSpriteBatch polygonSpriteBatch,float x, float y, Point ignoreXY, ColorRGBA color)
{
	// Passes float sizes, so this call goes to the float fillColor overload.
	fillColor(polygonSpriteBatch, (int)x - ignoreXY.x, (int)y - ignoreXY.y, 5f, 5f, color.R, color.G, color.B,color.A);
}

public static void drawPoint(PolygonSpriteBatch polygonSpriteBatch,Point position)
{
	drawPoint(polygonSpriteBatch, position.x, position.y);
}

/**
 * Subtracts ignoreXY, then draws the default red 5 x 5 square.
 */
public static void drawPoint(PolygonSpriteBatch polygonSpriteBatch,Point position, Point ignoreXY)
{
	drawPoint(polygonSpriteBatch,position.x - ignoreXY.x, position.y - ignoreXY.y);
}

public static void drawPoint(PolygonSpriteBatch polygonSpriteBatch,float positionX, float positionY, Point ignoreXY)
{
	drawPoint(polygonSpriteBatch,positionX - ignoreXY.x, positionY - ignoreXY.y);
}

/**
 * Truncates the position to int. The width and height stay floats and are used as scale factors on
 * pixelBitmap.
 */
public static void fillColor(PolygonSpriteBatch polygonSpriteBatch,float x, float y, float width, float height, ColorRGBA color)
{
	drawBitmap(polygonSpriteBatch,pixelBitmap, (int)x, (int)y, -1, -1, -1, -1, color.R, color.G, color.B, color.A, 0, 0, 0, width, height);
}

public static void fillColor(PolygonSpriteBatch polygonSpriteBatch,float x, float y, float width, float height, int red, int green, int blue,int alpha)
{
	drawBitmap(polygonSpriteBatch,pixelBitmap, (int)x, (int)y, -1, -1, -1, -1,red, green, blue,alpha, 0, 0,  0, width,height);

}

public static void drawPoint(PolygonSpriteBatch polygonSpriteBatch,Point position, Point ignoreXY, ColorRGBA color)
{
	fillColor(polygonSpriteBatch, (int)position.x - ignoreXY.x, (int)position.y - ignoreXY.y, 5f, 5f, color.R, color.G, color.B,color.A);
}

/**
 * Same as the coloured drawPoint, with a custom width and height.
 */
public static void drawPoint(PolygonSpriteBatch polygonSpriteBatch,Point position, Point ignoreXY, ColorRGBA color, int width, int height)
{
	fillColor(polygonSpriteBatch, (int)position.x - ignoreXY.x, (int)position.y - ignoreXY.y, width, height, color.R, color.G, color.B,color.A);
}

/**
 * Draws in opaque red, the default colour for overloads without a colour argument, at truncated
 * coordinates.
 */
public static void drawString(PolygonSpriteBatch polygonSpriteBatch,String text, float x, float y)
{
	drawString(polygonSpriteBatch,text, (int) x, (int) y, 255, 0,0,255);
}

/**
 * Same as the red default, offset by ignoreXY.
 */
public static void drawString(PolygonSpriteBatch polygonSpriteBatch,String text, float x, float y,Point ignoreXY)
{
	drawString(polygonSpriteBatch, text, (int) x - ignoreXY.x, (int) y - ignoreXY.y, 255, 0,0,255);
}

public static void drawString(PolygonSpriteBatch polygonSpriteBatch,String text, float x, float y, ColorRGBA color)
{
	drawString(polygonSpriteBatch, text, (int) x, (int) y, color.R, color.G, color.B, color.A);
}

public static void drawString(PolygonSpriteBatch polygonSpriteBatch,String text, float x, float y, ColorRGBA color, float scale)
{
	drawString(polygonSpriteBatch, text, (int) x, (int) y, color.R, color.G, color.B, color.A, scale);
}

public static void drawString(PolygonSpriteBatch polygonSpriteBatch,String text, Point position, Point ignoreXY)
{
	drawString(polygonSpriteBatch, text, position.x - ignoreXY.x, position.y - ignoreXY.y);
}

public static void drawString(PolygonSpriteBatch polygonSpriteBatch,String text, Point position, Point ignoreXY, float scale)
{
	drawString(polygonSpriteBatch, text, position.x - ignoreXY.x, position.y - ignoreXY.y, scale);
}

/**
 * All integer-position text overloads end here and pass through to the static font.
 */
public static void drawString(PolygonSpriteBatch polygonSpriteBatch,String text, int x, int y, int red, int green, int blue,int alpha)
{
	font.drawString(text, polygonSpriteBatch, x, y, red, green, blue,alpha);
}

public static void drawString(PolygonSpriteBatch polygonSpriteBatch,String text, float x, float y, int red, int green, int blue,int alpha)
{
	font.drawString(text, polygonSpriteBatch, (int) x, (int) y, red, green, blue,alpha);
}

/**
 * Measures the text's width and height, scales both, and moves back by half of each. For example,
 * text 40 wide at scale 2 becomes 80 wide and shifts 40 to the left. The text is drawn in opaque
 * red.
 */
public static void drawStringCentered(PolygonSpriteBatch polygonSpriteBatch, String text, float x, float y, Point ignoreXY, float scale)
{
	int width	= (int) (getStringWidth(text) * scale);
	int height	= (int) (font.stringHeight() * scale);

	drawString(polygonSpriteBatch, text, (int)x - ignoreXY.x - width/2, (int)y - ignoreXY.y - height/2, 255, 0, 0, 255, scale);
}

public static void drawStringCentered(PolygonSpriteBatch polygonSpriteBatch, String text, float x, float y, Point ignoreXY)
{
    drawStringCentered(polygonSpriteBatch, text, x, y, ignoreXY, 1f);
}

public static void drawStringCentered(PolygonSpriteBatch polygonSpriteBatch, String text, Point position, Point ignoreXY)
{
	drawStringCentered(polygonSpriteBatch, text, position.x,position.y, ignoreXY);
}

public static void drawStringCentered(PolygonSpriteBatch polygonSpriteBatch, String text, Point position, Point ignoreXY, float scale)
{
	drawStringCentered(polygonSpriteBatch, text, position.x, position.y, ignoreXY, scale);
}

/**
 * Uses the bone's world position. Point.Zero means nothing is subtracted.
 */
public static void drawStringCentered(PolygonSpriteBatch polygonSpriteBatch, String text, BoneRI bone)
{
	drawStringCentered(polygonSpriteBatch, text, bone.getWorldX(), bone.getWorldY(), Point.Zero);
}

public static int getStringWidth(String text)
{
	return font.stringWidth(text);
}

public static int getStringHeight()
{
	return font.stringHeight();
}

/**
 * Float-position text at a given scale, in the default red.
 */
public static void drawString(PolygonSpriteBatch polygonSpriteBatch, String text, float x, float y, float scale)
{
	font.drawString(text, polygonSpriteBatch, x, y, 255, 0, 0, 255, scale);
}

public static void drawString(PolygonSpriteBatch polygonSpriteBatch, String text, float x, float y, int red, int green, int blue,int alpha, float scale)
{
	font.drawString(text, polygonSpriteBatch, x, y, red, green, blue,alpha, scale);
}

/**
 * Passes the rotation angle and pivot through to the font unchanged.
 */
public static void drawString(PolygonSpriteBatch polygonSpriteBatch, String text, float x, float y, int red, int green, int blue,int alpha, float rotationAngle, float xPivot, float yPivot, float scale)
{
	font.drawString(text, polygonSpriteBatch, x, y, red, green, blue,alpha, rotationAngle, xPivot, yPivot, scale);
}

/**
 * position[0] is x and position[1] is y.
 */
public static void drawString(PolygonSpriteBatch polygonSpriteBatch, String text, float[] position, Point ignoreXY)
{
	drawString(polygonSpriteBatch, text, position[0] - ignoreXY.x, position[1] - ignoreXY.y);
}

/**
 * x and y are relative to the source bitmap's region. Because the source sprite is flipped
 * vertically, its getRegionY reports the region's bottom edge, so subtracting the height gives the
 * top. For example, a region at y = 32 that is 64 high reports 96, and 96 - 64 + y gives 32 + y.
 */
public static Bitmap getImageRegion(Bitmap bitmap, int x, int y, int width, int height)
{
	Bitmap sourceBitmap	= new Bitmap();
	sourceBitmap.path			= bitmap.path;
	sourceBitmap.image		= bitmap.image;
	sourceBitmap.isFromPackage	= bitmap.isFromPackage;
	// The new Bitmap shares the source's Texture and path. Disposing either one disposes the
	// texture for both, unless the texture belongs to a package.
	sourceBitmap.sprite 	= new Sprite(sourceBitmap.image,bitmap.sprite.getRegionX() + x, bitmap.sprite.getRegionY() - bitmap.getHeight() + y, width, height);
	// Flips the new region the same way as every other bitmap, so it draws in the same orientation
	// and can itself be split again with getImageRegion.
	sourceBitmap.sprite.flip(false, true);
    return sourceBitmap;
}

public static Bitmap[] extractFrames(Bitmap bitmap, int x, int y, int columns, int rows)
{
	// Frames are stored row by row, left to right. A zero columns or rows value makes the size
	// division below throw ArithmeticException.
	Bitmap[] frameBitmap	= new Bitmap[columns*rows];
	int count				= 0;
	// Frame size comes from the full bitmap size using integer division, so any remainder is left
	// out. A 100 x 50 bitmap in 3 columns and 2 rows gives 33 x 25 frames, ignoring the last pixel
	// column. The size does not account for x or y.
	int frameWidth			= bitmap.getWidth()/columns;
	int frameHeight			= bitmap.getHeight()/rows;

	for(int i = 0; i < rows; i++) {
		for(int j = 0; j < columns; j++)
			frameBitmap[count++] = getImageRegion(bitmap, x + j*frameWidth, y + i*frameHeight, frameWidth, frameHeight);
	}
	return frameBitmap;
}

/**
 * Uses the given frame size instead of dividing the bitmap, so frames may overlap or leave gaps.
 */
public static Bitmap[] extractFrames(Bitmap bitmap, int x, int y, int columns, int rows, int frameWidth, int frameHeight)
{
	Bitmap[] frameBitmap	= new Bitmap[columns*rows];
	int count				= 0;
	for(int i = 0; i < rows; i++) {
		for(int j = 0; j < columns; j++)
			frameBitmap[count++] = getImageRegion(bitmap, x + j*frameWidth, y + i*frameHeight, frameWidth, frameHeight);
	}
	return frameBitmap;
}

/**
 * Returns the same frames as extractFrames in reverse order, with the bottom-right frame first.
 */
public static Bitmap[] extractFramesReverse(Bitmap bitmap, int x, int y, int columns,int rows)
{
    Bitmap[]  allFrameBitmap= extractFrames(bitmap,x,y,columns,rows);

    Bitmap[] frameBitmap	= new Bitmap[allFrameBitmap.length];

    for(int i = 0; i < allFrameBitmap.length; i++)
        frameBitmap[i] = allFrameBitmap[allFrameBitmap.length -1 -i];

    return frameBitmap;
}

/**
 * Right-aligns by moving x back by the scaled text width. y is left unchanged.
 */
public static void drawString_TopRightAligned(PolygonSpriteBatch polygonSpriteBatch, String text, float x, float y, float scale)
{
	float width		= getStringWidth(text) * scale;
	float height	= getStringHeight() * scale;
	font.drawString(polygonSpriteBatch, text, x - width, y, scale);
}

/**
 * Same right alignment, with a 0 to 255 colour.
 */
public static void drawString_TopRightAligned(PolygonSpriteBatch polygonSpriteBatch, String text, float x, float y, float scale, int red, int green, int blue,int alpha)
{
	float width		= getStringWidth(text) * scale;
	float height	= getStringHeight() * scale;
	font.drawString(polygonSpriteBatch, text, x - width, y, scale, red, green, blue,alpha);
}

/**
 * Moves y up by the scaled text height so the text ends at y.
 */
public static void drawString_bottomLeftAligned(PolygonSpriteBatch polygonSpriteBatch, String text, float x, float y, float scale)
{
	float width		= getStringWidth(text);
	float height	= getStringHeight() * scale;
	font.drawString(polygonSpriteBatch, text, x, y - height, scale);
}

/**
 * Lower-case alias that forwards every argument to DrawTexturedPolygon unchanged.
 */
public static void drawTexturedPolygon(PolygonSpriteBatch polygonSpriteBatch, float[] vertices, float x, float y, float zAngle, float angle, float scaleX, float scaleY, short[] indices, Bitmap texture, int red, int green, int blue, int alpha)
{
	DrawTexturedPolygon(polygonSpriteBatch, vertices, x, y, zAngle, angle, scaleX, scaleY, indices, texture, red, green, blue, alpha);
}


/**
 * Starts with an end point at length along +x from the centre, rotates it about the centre by
 * angle, subtracts position from both ends, and draws an opaque line with stroke 4.
 */
public static void drawLineAtAnAngle(PolygonSpriteBatch polygonSpriteBatch, float xCenter, float yCenter, float angle, float length, Point position, int red, int green, int blue)
{
	float xEnd = xCenter + length, yEnd = yCenter;
	float xEndRotated = GameManagerUtility.getRotatedPointX(xCenter, yCenter, xEnd, yEnd, angle);
	float yEndRotated = GameManagerUtility.getRotatedPointY(xCenter, yCenter, xEnd, yEnd, angle);
	drawLine(polygonSpriteBatch, xCenter - position.x, yCenter - position.y, xEndRotated - position.x, yEndRotated - position.y,4, red, green, blue,255);
}

/**
 * Draws in yellow (255, 255, 0).
 */
public static void drawLineAtAnAngle(PolygonSpriteBatch polygonSpriteBatch, float xCenter, float yCenter, float angle, float length, Point position)
{
	drawLineAtAnAngle(polygonSpriteBatch, xCenter, yCenter, angle, length, position, 255, 255, 0);
}

/**
 * Rotates and scales about the bitmap's centre at (x, y) minus ignoreXY. The call goes to the
 * alpha overload, which truncates the position to int.
 */
public static void drawBitmap(PolygonSpriteBatch polygonSpriteBatch,Bitmap bitmap, float x, float y, float angle, float scaleX, float scaleY, Point ignoreXY)
{
	drawBitmap(polygonSpriteBatch,bitmap, x - ignoreXY.x, y - ignoreXY.y, bitmap.getWidth() / 2, bitmap.getHeight() / 2, angle, scaleX, scaleY, 255f);
}

/**
 * Puts the origin at the centre with no rotation and scale 1, so only the alpha changes the
 * result.
 */
public static void drawBitmap(PolygonSpriteBatch polygonSpriteBatch, Bitmap bitmap, float x, float y, int alpha)
{
	drawBitmap(polygonSpriteBatch, bitmap, x, y, bitmap.getWidth() / 2, bitmap.getHeight() / 2, 0, 1,1,alpha);
}

public static void drawBitmap(PolygonSpriteBatch polygonSpriteBatch,Bitmap bitmap, int x, int y, int red, int green, int blue, int alpha, int unused)
{
	drawBitmap(polygonSpriteBatch, bitmap, x, y, red, green, blue, alpha);
}

/**
 * Scales the frame offset by scaleX and scaleY but does not rotate it, subtracts ignoreXY, and
 * truncates the result. The source rectangle follows the clipping rules of the main drawBitmap.
 */
public static void drawSprite(PolygonSpriteBatch polygonSpriteBatch,SpriteFrame frame, float xCoordinate, float yCoordinate, int srcX, int srcY, int srcWidth, int srcHeight, float originX, float originY, float angle, float scaleX, float scaleY, Point ignoreXY)
{
	drawBitmap(polygonSpriteBatch,frame.bitmap, (int)(xCoordinate + frame.fx*scaleX - ignoreXY.x), (int)(yCoordinate + frame.fy*scaleY - ignoreXY.y), srcX, srcY, srcWidth, srcHeight, 255, 255, 255, 255, originX, originY, angle, scaleX, scaleY);
}

/**
 * The call goes to the anchor overload, which truncates the computed position to int.
 */
public static void drawSprite(PolygonSpriteBatch polygonSpriteBatch,SpriteFrame frame, float xCoordinate, float yCoordinate, float originX, float originY, float angle, float scaleX, float scaleY, Point ignoreXY)
{
	drawBitmap(polygonSpriteBatch,frame.bitmap, xCoordinate + frame.fx*scaleX - ignoreXY.x, yCoordinate + frame.fy*scaleY - ignoreXY.y, originX, originY, angle, scaleX, scaleY);
}

/**
 * The call goes to the tinted anchor overload with white RGB and the given alpha.
 */
public static void drawSprite(PolygonSpriteBatch polygonSpriteBatch, SpriteFrame frame, float xCoordinate, float yCoordinate, float originX, float originY, float angle, float scaleX, float scaleY, Point ignoreXY, int alphaValueToApply)
{
	drawBitmap(polygonSpriteBatch, frame.bitmap, xCoordinate + frame.fx*scaleX - ignoreXY.x, yCoordinate + frame.fy*scaleY - ignoreXY.y, originX, originY, angle, scaleX, scaleY, 255, 255, 255, alphaValueToApply);
}

/**
 * Same effect as setClearScreenColor(ColorRGBA). The batch is not read.
 */
public static void setClearScreenColor(PolygonSpriteBatch polygonSpriteBatch,ColorRGBA color)
{
	Gdx.gl.glClearColor((float)color.R / 255f, (float)color.G / 255f, (float)color.B / 255f, (float)color.A / 255f);
}

public static void clearScreen(PolygonSpriteBatch polygonSpriteBatch)
{
	Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
}

/**
 * Must run before any drawing, because drawBitmap writes to tintingColor and the line, fill and
 * text helpers use pixelBitmap and font. directoryMapping and packages are created, both empty,
 * before pixelBitmap is loaded, so the pixel image is always read from its file. currentID
 * restarts at 0.
 */
public static void initStatics()
{
	setClearScreenColor(ColorRGBA.CLEAR_SCREEN);
	isReadingTextureAtlas = false;
	currentID = 0;

	tintingColor = new Color(Color.WHITE);
	directoryMapping=new DictionaryKeyValueTyped<>();
	DEVICE_MAX_TEXTURE_SIZE = PlatformService.getMaxAtlasSize();
	packages = new DictionaryKeyValueTyped<>();

	// The catch exists because GameFont's constructor declares IOException. If it throws, the
	// exception is logged and neither font nor ExtensionGDX.fontPrice is assigned, while
	// pixelBitmap has already been loaded.
	try {
		clipSprite = new Sprite();
		isDebugMode = false;
		pixelBitmap 								= new Bitmap("donotdelete/pixel.png");
		ExtensionGDX.fontPrice = font    			= new GameFont("/donotdelete/font");
	} catch (IOException e) {
        Debug.printException("Bitmap->static initializer", e);
	}
}

/**
 * Disposes each package through removePackage, then sets the map to null. The next loadPackage
 * call recreates it.
 */
public static void removeAllPackages()
{
	if(packages == null)
		return;
	Object[] keys = packages.getAllKeys();
	for(int i =0; i < keys.length;i++)
	{
		removePackage((String) keys[i]);
	}
	packages = null;
}

/**
 * Normalizes the name the same way loadPackage does, so both use the same key; for example,
 * "/ui/menu.png" becomes "ui/menu.atlas". Bitmaps built from this atlas's regions still point at
 * its texture after it is disposed. When packages is null, nothing happens and nothing is logged.
 */
public static void removePackage(String atlasName )
{
	if(atlasName.endsWith(".png"))
		atlasName = atlasName.replace(".png", "");
	if(!atlasName.endsWith(".atlas"))
		atlasName += ".atlas";
	if(atlasName.startsWith("/"))
	{
		atlasName = atlasName.substring(1);
	}
	if(packages!=null&&!packages.containsKey(atlasName))
	{
		Debug.print("***Package not found: " + atlasName, Debug.WARNING);
		return;
	}
	try{
		if(packages!=null) {
			// Exceptions from removal or disposal are printed and do not reach the caller.
			TextureAtlas textureAtlas = packages.remove(atlasName);
			textureAtlas.dispose();
			Debug.print("***Removed package");
		}
	}catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Posts the pack through ExtensionGDX.postRunnable even on the UI thread, then polls every 5 ms
 * until the runnable sets isPacked. A null pixmap calls the pack overload that takes only the
 * atlas path.
 */
public static void packImage(final PixmapAtlas pixmapAtlas, final String atlasPath,final Pixmap pixmap)
{
	isPacked = false;	
	ExtensionGDX.postRunnable(new Runnable()
	{	
		public void run()
		{
			if(pixmap == null){
				pixmapAtlas.pack(atlasPath);
			    }
			else
				pixmapAtlas.pack(atlasPath,pixmap);
			isPacked = true;
		}
	});

	while(!isPacked)
	{
        PlatformService.sleepThread(5);
	}
}

/**
 * Forwards all arguments to packImage.
 */
public static void packImageInAtlas(PixmapAtlas pixmapAtlas, String atlasPath, Pixmap pixmap)
{
	packImage(pixmapAtlas, atlasPath, pixmap);
}

/**
 * The one-element array carries the result out of the anonymous runnable, because locals captured
 * by an anonymous class must be effectively final. Polls every 2 ms until isAtlasLoaded is set.
 */
private static TextureAtlas.AtlasRegion geRegionUsingPixmap(final PixmapAtlas pixmapAtlas, final String atlasPath)
{
	final TextureAtlas.AtlasRegion[] region = new TextureAtlas.AtlasRegion[1];
	isAtlasLoaded = false;
	ExtensionGDX.postRunnable(new Runnable()
	{
		public boolean NO_STUB = true;

		public void run()
		{
			region[0] = pixmapAtlas.getAtlasRegion(atlasPath);
			isAtlasLoaded = true;
		}
	});

	while(!isAtlasLoaded)
	{
		PlatformService.sleepThread(2);
	}
	return region[0];
}

/**
 * Replaces this bitmap's sprite and image with the named atlas region, waits on the instance flag
 * isLoaded, and returns the new sprite. Unlike the constructors, it does not flip the sprite.
 */
private Sprite getSpriteFromPixmapAtlas(final PixmapAtlas pixmapAtlas, final String filePath)
{
	isLoaded = false;
	ExtensionGDX.postRunnable(new Runnable()
	{
		public void run()
		{
			TextureAtlas.AtlasRegion atlasRegion = pixmapAtlas.getAtlasRegion(filePath);
			Sprite regionSprite = new Sprite(atlasRegion);
			sprite = regionSprite;
			image = regionSprite.getTexture();
			isLoaded = true;
		}
	});

	while(!isLoaded)
	{
		PlatformService.sleepThread(5);
	}
	return sprite;
}

/**
 * Normalizes the name, then returns without loading when the key is already present or the file
 * does not exist. Otherwise it builds the TextureAtlas, stores it under the normalized key, and
 * registers it with ListsToDisposeLists. For example, "/ui/menu.png" is stored as "ui/menu.atlas".
 */
public static void loadPackage(String atlasName)
{
	if(packages == null)
		packages = new DictionaryKeyValueTyped<>();

	if(atlasName.endsWith(".png"))
		atlasName = atlasName.replace(".png", "");
	if(!atlasName.endsWith(".atlas"))
		atlasName += ".atlas";
	if(atlasName.startsWith("/"))
	{
		atlasName = atlasName.substring(1);
	}
	// A repeated load returns here, so an atlas is built and registered only once per key.
	if(packages.containsKey(atlasName))
	{
		return;
	}

	if(!LoadResources.isFileExists(atlasName))
	{
		return;
	}
	// Off the UI thread the atlas is built inside a runnable handed to Gdx.app, and this thread
	// polls every 1 ms. isLoadedStatic is shared with readTextureAtlas, so the two must not wait
	// at the same time.
	if(Thread.currentThread().getId() != ExtensionGDX.uiThreadID){
		isLoadedStatic = false;

		final String filePath = atlasName;

		// Uses Gdx.app.postRunnable, which runs the runnable on the libGDX rendering thread; the
		// caller sleeps 1 ms between polls.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				FileHandle fh = AssetsBundleManager.checkAndReturnFileHandle(filePath);
				TextureAtlas textureAtlas = new TextureAtlas(fh);
				packages.put(filePath,textureAtlas);
				isLoadedStatic = true;			}
		});

		while(!isLoadedStatic){
			PlatformService.sleepThread(1);
		}
	}else{
		FileHandle fh = AssetsBundleManager.checkAndReturnFileHandle(atlasName);
		TextureAtlas textureAtlas = new TextureAtlas(fh);
		packages.put(atlasName,textureAtlas);
	}
	// Runs in both branches. In the posted branch, the wait loop above guarantees the entry
	// already exists when this line reads it.
	ListsToDisposeLists.addToList(packages.get(atlasName));
}
	
/**
 * Synchronized, and it also waits on isReadingTextureAtlas, which is cleared on both return paths.
 * If the atlas's own PNG is itself a region of a loaded package, every region of the atlas is
 * moved into that package's texture and offset by the package region's position.
 */
public static synchronized TextureAtlas loadTextuerAtlas(String textureAtlasPath)
{
	String atlasPath = textureAtlasPath;
	// Collapses every double slash in the path into a single slash before reading.
	if(textureAtlasPath.contains("//"))
	{
		atlasPath = textureAtlasPath.replace("//","/");
	}

	long start = System.currentTimeMillis();
	Debug.print("loadTextuerAtlas: " + textureAtlasPath);

 	while(isReadingTextureAtlas)
	{
        PlatformService.sleepThread(2);
	}

	isReadingTextureAtlas = true;
	TextureAtlas atlas = readTextureAtlas(atlasPath);
	

	// The PNG is looked up in whichever loaded package matches first.
	if(atlas != null && packageContainsBitmap(atlasPath.replace(".atlas", ".png")))
	{
		TextureRegion textureRegion = getRegionFromPackage(atlasPath.replace(".atlas", ".png"));
		String downscaleRatioStr="1f";
		Array<TextureAtlas.AtlasRegion> regions = atlas.getRegions();
		String[] arr = atlasPath.split("/");
		arr[arr.length-2]=arr[arr.length-2].replace("_skeleton", "");
	  
	    for(int i=0;i< regions.size;i++)
	   	{
	       TextureAtlas.AtlasRegion region = regions.get(i);

           float corneredX =  GameManagerUtility.getRotatedScaledPointX(0, 0, region.getRegionX(), region.getRegionY(), 0, 1, 1);
           float corneredY = GameManagerUtility.getRotatedScaledPointY(0, 0, region.getRegionX(), region.getRegionY(), 0, 1, 1);

            int newX = (int)Math.ceil(textureRegion.getRegionX() + corneredX);
            int newY = (int)Math.ceil(textureRegion.getRegionY() + corneredY);
            float regionWidth = region.getRegionWidth();
            float regionHeight = region.getRegionHeight();
	        // downscaleRatioStr is always "1f", so the size stays the same. For a region 40 wide,
	        // the factor is min(1, 1 * 0.96 / 0.5 = 1.92) = 1, and ceil(40 * 1 * 1) = 40.
	        int newWidth =(int)Math.ceil(region.getRegionWidth() * Float.parseFloat(downscaleRatioStr) *  (regionWidth > 50 ? 1 : Math.min(1,(Float.parseFloat(downscaleRatioStr) * .96 / .5))));
	        int newHeight =(int)Math.ceil(region.getRegionHeight() * Float.parseFloat(downscaleRatioStr) * (regionHeight > 50 ? 1 : Math.min(1,(Float.parseFloat(downscaleRatioStr) * .96 / .5))));
	        // The texture is set first because TextureRegion.setRegion with pixel values computes
	        // u and v from the current texture's size.
	        region.setTexture(textureRegion.getTexture());
	        region.setRegion(newX,newY,newWidth, newHeight );
	    }
	    isReadingTextureAtlas = false;
	    return atlas;
	}

    // The timing is logged only on the path where the atlas is not moved into a package.
    Debug.print("ATLAS "+ atlasPath+":"+(System.currentTimeMillis()-start));
    isReadingTextureAtlas = false;
    return atlas;
}

/**
 * Clears the static slot first, so a failed load off the UI thread returns null instead of an
 * earlier atlas. Off the UI thread, exceptions are logged inside the runnable and polling runs
 * every 10 ms. On the UI thread, exceptions reach the caller. The result, or null on a failed
 * posted load, is registered with ListsToDisposeLists.
 */
public static TextureAtlas readTextureAtlas(final String atlasPath)
{
	textureAtlas = null;
	if(Thread.currentThread().getId() != ExtensionGDX.uiThreadID){
		isLoadedStatic = false;
		ExtensionGDX.postRunnable(new Runnable()
		{
			public void run()
			{
				try {
					textureAtlas = new TextureAtlas(AssetsBundleManager.checkAndReturnFileHandle(atlasPath));
				} catch (Exception e) {
					Debug.printException("Bitmap->readTextureAtlas", e);
				}
				isLoadedStatic = true;
			}
		});
		while(!isLoadedStatic)
		{
			PlatformService.sleepThread(10);
		}
	}else{
		textureAtlas = new TextureAtlas(AssetsBundleManager.checkAndReturnFileHandle(atlasPath));
	}
	ListsToDisposeLists.addToList(textureAtlas);
	return textureAtlas;
}

/**
 * Does nothing when pixmapAtlas is null. Off the UI thread it posts the dispose and polls
 * isAtlasDisposed every 1 ms; on the UI thread it disposes directly.
 */
private static void disposeAtlases(final PixmapAtlas pixmapAtlas)
{
	if(pixmapAtlas == null)
		return;
	if(Thread.currentThread().getId() != ExtensionGDX.uiThreadID){
		isAtlasDisposed = false;
		ExtensionGDX.postRunnable(new Runnable()
		{
			public void run()
			{
				Debug.print("Disposing Atlas: " + pixmapAtlas.getName());
				pixmapAtlas.dispose();
				isAtlasDisposed = true;
			}
		});
		while(!isAtlasDisposed)
		{
            PlatformService.sleepThread(1);
		}
	}else{
		Debug.print("Disposing Atlas: " + pixmapAtlas.getName());
		pixmapAtlas.dispose();
	}
}

/**
 * Does nothing when pixmapAtlas is null. Otherwise it calls writeToDisk directly on the calling
 * thread.
 */
public static void writeAtlasesToDisk(PixmapAtlas pixmapAtlas, String path)
{
	if(pixmapAtlas == null)
		return;
		 pixmapAtlas.writeToDisk(path);
		 
}

/**
 * Converts backslashes to slashes and removes ".png". For each package, it removes the directory
 * part of the package key from the path and searches for what remains. For example, key
 * "ui/menu.atlas" and path "ui/button.png" search for "button". A key with no slash removes
 * nothing, because the prefix is empty.
 */
public static boolean packageContainsBitmap(String path)
{
	path = path.replace('\\', '/');
	if (packages == null)
		return false;
    path = path.replace(".png","");

    Object[] keys = packages.getAllKeys();
    for(int i =0; i < keys.length;i++)
    {
    	TextureAtlas textureAtlas = packages.get((String) keys[i]);
    	String key = (String) keys[i];
    	String removablePath = key.substring(0,key.lastIndexOf("/")+1);
    	// String.replace removes every occurrence of the prefix, not only a leading one.
    	String filePath = path.replace(removablePath, "");
    	if(textureAtlas.findRegion(filePath) != null)
    	{
    		return true;
    	}
    }
	return false;
}
	
/**
 * Uses the same lookup as packageContainsBitmap, but returns the region from the first package
 * that matches, in the order getAllKeys returns the keys. Returns null when there are no packages
 * or no match.
 */
public static TextureAtlas.AtlasRegion getRegionFromPackage(String path)
{
    if(packages == null)
		return null;
	path = path.replace('\\', '/');
	path = path.replace(".png","");


	Object[] keys = packages.getAllKeys();
	for(int i =0; i < keys.length;i++)
	{ 
	 	TextureAtlas textureAtlas = packages.get((String) keys[i]);
	 	String key = (String) keys[i];
	 	String removablePath = key.substring(0,key.lastIndexOf("/")+1);
	 	String filePath = path.replace(removablePath, "");
		if(textureAtlas.findRegion(filePath) != null)
		{
			
	    	Debug.print("***Found in package: Bitmap: " + path + ", Package:" + keys[i], Debug.ENGINE);
	   		return textureAtlas.findRegion(filePath);
		}

	}

	return null;
}

public static void resourceAccessed(String path)
{
	int index = path.lastIndexOf("/")+1;
	String part1 = path.substring(0, index - 1);
	String part2 = path.substring(index);

	LoadResources.saveFileAsString(part1 + "/" + part2+".txt",path);
}

public static Bitmap getScreenShot() throws Exception
{
	// Reads the whole back buffer as RGBA, with flipY set so the first row is the top of the
	// screen. Like all framebuffer reads, this needs the GL context's thread.
	byte[] pixels = ScreenUtils.getFrameBufferPixels(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
	Pixmap pixmap = new Pixmap(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), Pixmap.Format.RGBA8888);
	BufferUtils.copy(pixels, 0, pixmap.getPixels(), pixels.length);
	Texture temp = new Texture(pixmap);
	// The pixel data has already been uploaded to the Texture, so the Pixmap can be freed at this
	// point.
	pixmap.dispose();
	Bitmap bitmap = new Bitmap(temp);
	return bitmap;
}

public static void setDebugMode(boolean isDebug)
{
	isDebugMode = isDebug;
}

/**
 * Loads with clamp-to-edge wrapping on both axes.
 */
public Bitmap(String path)
{
    this(path, WRAP_CLAMP, WRAP_CLAMP);
}

/**
 * Registers with ListsToDisposeLists before the null check, so an instance is registered even when
 * construction throws. The sprite covers the whole texture and is flipped on Y like every other
 * bitmap.
 */
public Bitmap(Texture image) throws Exception
{
	ListsToDisposeLists.addToList(this);
	if(image == null)
	{
		throw new Exception("texture2d null");
	}
	this.image = image;
	sprite = new Sprite(image, 0, 0, image.getWidth(), image.getHeight());
	sprite.flip(false, true);
	id = currentID++;
}

/**
 * Needs image to be set. With mipmaps active, FILTER_NEAREST gives MipMapNearestNearest and any
 * other value gives MipMapLinearNearest.
 */
private Texture.TextureFilter getFilter(int minFilter) {
	if(useMipMaps && image.getTextureData().useMipMaps()){
		return minFilter == FILTER_NEAREST ? Texture.TextureFilter.MipMapNearestNearest : Texture.TextureFilter.MipMapLinearNearest;
	}

	return minFilter == FILTER_NEAREST ? Texture.TextureFilter.Nearest : Texture.TextureFilter.Linear;
}

private Texture.TextureFilter getMagFilter(int magFilter) {
	return magFilter == FILTER_NEAREST ? Texture.TextureFilter.Nearest : Texture.TextureFilter.Linear;
}

/**
 * Off the UI thread, posts the change and waits on the instance flag isLoaded. Because the path
 * constructor's runnable uses the same flag, it sets isLoaded to true only after calling this
 * method and setWrap.
 */
public void setFiltering(final int minFilter, final int magFilter)
{
	if(Thread.currentThread().getId() != ExtensionGDX.uiThreadID){
		isLoaded = false;

		ExtensionGDX.postRunnable(new Runnable() {
			@Override
			public void run() {
				image.setFilter(getFilter(minFilter), getMagFilter(magFilter));
				isLoaded = true;
			}
		});

		while(!isLoaded){
			PlatformService.sleepThread(1);
		}
	}else{
		image.setFilter(getFilter(minFilter), getMagFilter(magFilter));
	}

}

/**
 * u sets horizontal wrapping and v sets vertical wrapping. The thread handling is the same as in
 * setFiltering.
 */
public void setWrap(final int u, final int v)
{
	if(Thread.currentThread().getId() != ExtensionGDX.uiThreadID){
		isLoaded = false;

		ExtensionGDX.postRunnable(new Runnable() {
			@Override
			public void run() {
				image.setWrap(u == WRAP_REPEAT ? 	Texture.TextureWrap.Repeat : Texture.TextureWrap.ClampToEdge  , v == WRAP_REPEAT ? 	Texture.TextureWrap.Repeat : Texture.TextureWrap.ClampToEdge  );
				isLoaded = true;
			}
		});

		while(!isLoaded){
			PlatformService.sleepThread(1);
		}
	}else{
		image.setWrap(u == WRAP_REPEAT ? 	Texture.TextureWrap.Repeat : Texture.TextureWrap.ClampToEdge  , v == WRAP_REPEAT ? 	Texture.TextureWrap.Repeat : Texture.TextureWrap.ClampToEdge  );
	}

}

/**
 * Returns the sprite's unscaled width, truncated to int. For packaged bitmaps and clipped regions,
 * this is the region's width, not the texture's.
 */
public int getWidth()
{
    return (int) sprite.getWidth();
}

/**
 * Returns the sprite's unscaled height, truncated to int, on the same terms as getWidth.
 */
public int getHeight()
{
    return (int) sprite.getHeight();
}

public void dispose()
{
	// isDisposed is tracked per Bitmap. Bitmaps borrowing a texture (getImageRegion, package
	// regions) leave it to its owner. A GdxRuntimeException from disposal is logged and swallowed.
	if(image != null && !isDisposed && !isFromPackage)
	{
		// Off the UI thread, isDisposed also serves as the completion flag: the runnable sets it
		// after disposing and the caller polls every 1 ms.
		if(Thread.currentThread().getId() != ExtensionGDX.uiThreadID){
			isDisposed = false;
			ExtensionGDX.postRunnable(new Runnable()
			{
				public void run()
				{
					try {
						image.dispose();
					}catch (GdxRuntimeException e)
					{
						Debug.print("Already disposed");
					}
					isDisposed = true;
				}
			});
			while(!isDisposed)
			{
                PlatformService.sleepThread(1);
			}
		}else{
			try {
				image.dispose();
			}catch (GdxRuntimeException e)
			{
				Debug.print("Already disposed");
			}
			isDisposed = true;
		}



	}

}

@Override
public String toString()
{
	// Object's default string followed by the normalized path.
	return super.toString() + " : " + path;
}



  /**
   * Resolves the path through directoryMapping by exact key, then by the key plus ".png", then,
   * for a ".tex" name, by the same name with ".png" in place of ".tex". For example, "ui/icon.tex"
   * with a mapping for "ui/icon.png" loads the mapped path.
   */
  public Bitmap(String Path, final int WRAPX, final int WRAPY) 
  {
		ListsToDisposeLists.addToList(this);

	  String PathToUse  = Path.substring(0);

	  if(directoryMapping != null) {
		  if (directoryMapping.containsKey(PathToUse)) {
			  PathToUse = directoryMapping.get(PathToUse);
			  Debug.print("/*-/*-/*-/-" + Path + " found on location " + PathToUse + ".tex");
		  } else if (directoryMapping.containsKey(PathToUse + ".png")) {
			  PathToUse = directoryMapping.get(PathToUse + ".png");
		  } else if (PathToUse.endsWith(".tex")) {
			  // This lookup is not checked with containsKey, so it can return null. The check
			  // below then keeps the original path.
			  PathToUse = directoryMapping.get(PathToUse.replace(".tex", "") + ".png");
		  }
	  }

if(PathToUse != null)
	  Path  = PathToUse;


  // Adds ".png" when there is no ".png" or ".tex" extension. Because the leading slash is removed
  // only after the "Content/" check, "Content/ui/button" becomes "ui/button.png", but
  // "/Content/ui/button" becomes "Content/ui/button.png".
  if(!Path.endsWith(".png") && !Path.endsWith(".tex"))
  {
	  Path += ".png";
  }
  if(!Path.endsWith(".png") && !Path.endsWith(".tex"))
  {
	  Path += ".png";
  }
  if(Path.startsWith("Content/"))
  {
  	Path = Path.replace("Content/", "");
  }
	if(Path.startsWith("/")) {
		Path = Path.substring(1);
	}
  
	Debug.print("Loading Bitmap..." + Path, Debug.ENGINE);

    boolean isPacked = false;

	// Stores the path after normalization, which is the form getImageRegion copies and toString
	// prints.
	this.path = Path;

	Path.replace('/', '\\');
    TextureAtlas.AtlasRegion textureRegion;

	// A matching package region takes priority over the file. The sprite then shares the atlas
	// texture, no filter or wrap is applied, and isFromPackage keeps dispose from freeing the
	// texture.
	if(sprite == null && (textureRegion = getRegionFromPackage(Path)) != null)
	{
		sprite = new Sprite(textureRegion);
		image = sprite.getTexture();
		isPacked=true;
		isFromPackage=true;
	}
	if(!isPacked)
	{
      // Off the UI thread, loading is posted and the caller polls every 1 ms. If the load throws,
      // the runnable still sets isLoaded so the wait ends, and image and sprite stay unset.
      if(Thread.currentThread().getId() != ExtensionGDX.uiThreadID){
		  isLoaded = false;
		  final String filePath = Path;
		  ExtensionGDX.postRunnable(new Runnable() {
			  public boolean NO_STUB = true;

			  public void run() {
				  try {
					  FileHandle handle = AssetsBundleManager.checkAndReturnFileHandle(filePath);

					  image = new Texture(handle);
					  sprite = new Sprite(image, 0, 0, image.getWidth(), image.getHeight());
				  	  // Filtering is always linear for loaded files. Wrapping uses the
				  	  // constructor's arguments.
				  	  setFiltering(FILTER_LINEAR, FILTER_LINEAR);
					  setWrap(WRAPX, WRAPY);

					  isLoaded = true;

				  } catch (Exception e) {
					  isLoaded = true;
				  }
			  }
		  });

		  while (!isLoaded) {
			  PlatformService.sleepThread(1);
		  }
	  }else{
		  // On the UI thread, load exceptions reach the caller.
		  FileHandle handle = AssetsBundleManager.checkAndReturnFileHandle(Path);
		  image = new Texture(handle);
	  	  sprite = new Sprite(image, 0, 0, image.getWidth(), image.getHeight());
		  setFiltering(FILTER_LINEAR, FILTER_LINEAR);
		  setWrap(WRAPX, WRAPY);
	  }


	}

		// Every successfully constructed bitmap, packaged or loaded from a file, gets this
		// vertical flip. getImageRegion and the clipped drawBitmap path depend on it.
		sprite.flip(false, true);
		id = currentID++;
	}
	

/**
 * Subtracts ignoreXY from both ends, then computes the angle and length and draws exactly as the
 * plain float drawLine does.
 */
public static void drawLine(PolygonSpriteBatch polygonSpriteBatch, float x1, float y1, float x2, float y2, int strokeWidth, int red, int green, int blue,int alpha, Point ignoreXY)
{
	float ignoreX	= ignoreXY.x;
	float ignoreY	= ignoreXY.y;
	x1 -= ignoreX;
	y1 -= ignoreY;
	x2 -= ignoreX;
	y2 -= ignoreY;
	float angle		 = (float) (-(180 / Math.PI) * Math.atan2((double) y2 - y1, (double) x2 - x1));
	float length	 = (float) Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
	drawBitmap(polygonSpriteBatch, pixelBitmap, (int) x1, (int) y1, -1, -1, -1, -1, red, green, blue, alpha, 0, 0, angle, length, strokeWidth);
}




}
