/*
 * Keeps one PixmapPacker and one TextureAtlas in step. getAtlasRegion, getTextureAtlas and the
 * one-argument pack read an image from Gdx.files.internal, while the two-argument pack takes a
 * caller's Pixmap. Each of them checks the atlas before packing, then refreshes the atlas from the
 * packer so the new region can be found by name. dispose and _deallocateClass release the shared
 * objects and clear both references.
 */
package com.taltavik.ext_gamemanager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.PixmapPacker;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;

/**
 * Packs images into shared pages keyed by asset path, so each path is packed at most once. After
 * each new entry, D is called on the shared atlas: with a mipmap minification filter and true when
 * Bitmap.useMipMaps is set, otherwise with linear filters and false.
 */
public class PixmapAtlas {
	/**
	 * Returned only by getName; writeToDisk uses its own name argument.
	 */
	private String name;
	private PixmapPacker pixmapPacker;
	private TextureAtlas textureAtlas;

	public PixmapAtlas(String name, int width, int height, int pad, boolean duplicate) {
		this(name, width, height, pad, duplicate, false);
	}

	/**
	 * pad is the pixel gap between packed images, and duplicate is the packer's duplicateBorder
	 * flag. useSkyline picks the skyline placement strategy instead of guillotine.
	 */
	public PixmapAtlas(String name, int width, int height, int pad, boolean duplicate, boolean useSkyline) {
		this.name = name;
		pixmapPacker = new PixmapPacker(width, height, Pixmap.Format.RGBA8888, pad, duplicate, useSkyline ? new PixmapPacker.SkylineStrategy() : new PixmapPacker.GuillotineStrategy());
		textureAtlas = new TextureAtlas();

	}

	public TextureAtlas.AtlasRegion getAtlasRegion(String assetPath) {
		TextureAtlas.AtlasRegion search = textureAtlas.findRegion(assetPath);
		if (search == null) {
			Pixmap loaded = new Pixmap(com.badlogic.gdx.Gdx.files.internal(assetPath));
			pixmapPacker.pack(assetPath, loaded);
			// pack copies the pixels into a packer page, so the loaded Pixmap is disposed right
			// away.
			loaded.dispose();
			if (Bitmap.useMipMaps) {
				pixmapPacker.updateTextureAtlas(textureAtlas, Texture.TextureFilter.MipMapLinearNearest,  Texture.TextureFilter.Linear,true);
			}else{
				pixmapPacker.updateTextureAtlas(textureAtlas, Texture.TextureFilter.Linear,  Texture.TextureFilter.Linear,false);
			}
			// The second lookup picks up the region the refresh has just added.
			search = textureAtlas.findRegion(assetPath);
		}
		return search;
	}
	public void pack(String assetPath, Pixmap px) {
		TextureAtlas.AtlasRegion search = textureAtlas.findRegion(assetPath);
		if (search == null) {
			// The caller's Pixmap is not disposed here, so the caller still owns it.
			pixmapPacker.pack(assetPath, px);
			if (Bitmap.useMipMaps) {
				pixmapPacker.updateTextureAtlas(textureAtlas, Texture.TextureFilter.MipMapLinearNearest,  Texture.TextureFilter.Linear,true);
			}else{

				pixmapPacker.updateTextureAtlas(textureAtlas, Texture.TextureFilter.Linear,  Texture.TextureFilter.Linear,false);
			}
		}
	}

	public void pack(String assetPath){
		TextureAtlas.AtlasRegion search = textureAtlas.findRegion(assetPath);
		if (search == null) {
			Pixmap loaded = new Pixmap(com.badlogic.gdx.Gdx.files.internal(assetPath));
			pixmapPacker.pack(assetPath, loaded);
			loaded.dispose();
			if (Bitmap.useMipMaps) {
				pixmapPacker.updateTextureAtlas(textureAtlas, Texture.TextureFilter.MipMapLinearNearest,  Texture.TextureFilter.Linear,true);
			}else{

				pixmapPacker.updateTextureAtlas(textureAtlas, Texture.TextureFilter.Linear,  Texture.TextureFilter.Linear,false);
			}
		}

	}

	public void sort(Array<Pixmap> pixmaps){
		pixmapPacker.sort(pixmaps);

	}

	public TextureAtlas getTextureAtlas(String assetPath) {
		TextureAtlas.AtlasRegion search = textureAtlas.findRegion(assetPath);
		if (search == null) {
			Pixmap loaded = new Pixmap(com.badlogic.gdx.Gdx.files.internal(assetPath));
			pixmapPacker.pack(assetPath, loaded);
			loaded.dispose();
			if (Bitmap.useMipMaps) {
				pixmapPacker.updateTextureAtlas(textureAtlas, Texture.TextureFilter.MipMapLinearNearest,  Texture.TextureFilter.Linear,true);
			}else{

				pixmapPacker.updateTextureAtlas(textureAtlas, Texture.TextureFilter.Linear,  Texture.TextureFilter.Linear,false);
			}
			// Both branches return the same shared atlas holding every packed region, not an atlas
			// for this path alone.
			return textureAtlas;
		}
		return textureAtlas;
	}
	public int getPagesCount(){
		return pixmapPacker.getPages().size;
	}
	public String getName(){
		return name;
	}


	/**
	 * Both references are null afterwards, so any later lookup or pack on this object throws a
	 * NullPointerException.
	 */
	public void dispose() {
		textureAtlas.dispose();
		pixmapPacker.dispose();
		textureAtlas = null;
		pixmapPacker = null;
	}

	/**
	 * Writes one PNG per atlas texture, named name plus its index; for example, "out/atlas" gives
	 * out/atlas0.png, out/atlas1.png and so on. Texture data is prepared first when it is not
	 * ready, because consumePixmap needs prepared data.
	 */
	public void writeToDisk(String name) {
		int i = 0;
		for (Texture texture : textureAtlas.getTextures()) {
			FileHandle file = new FileHandle(name + i + ".png");
			if (!texture.getTextureData().isPrepared()) {
				texture.getTextureData().prepare();
			}
			PixmapIO.writePNG(file, texture.getTextureData().consumePixmap());
			i++;
		}
	}

	/**
	 * Set while _deallocateClass runs, so a nested call to it returns at once.
	 */
	boolean blockDeallocation = false;

	public static void _deallocateStatic()
	{
	}


	/**
	 * The packer reference is dropped without dispose; only the atlas is disposed, and only when
	 * it is still set.
	 */
	public void _deallocateClass() {
		if ((this.blockDeallocation)){return;}
		this.blockDeallocation = true;

		this.pixmapPacker = null;

		if (textureAtlas != null) {
			textureAtlas.dispose();
		}

		this.textureAtlas = null;

		this.blockDeallocation = false;
	}
}
