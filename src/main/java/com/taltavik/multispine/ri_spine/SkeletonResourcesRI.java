/*
 * Loads a Spine skeleton from a folder, or wraps atlas and skeleton data that are already loaded,
 * through one of four versioned runtime SkeletonResources classes. The folder path finds
 * skeleton.skel, or else skeleton.json, reads the version string from it, parses it into numbers
 * and lets the major and minor parts pick the runtime. Both working constructors register the
 * instance with ListsToDisposeLists as their last step, and dispose forwards to the runtime that
 * was built.
 */
package com.taltavik.multispine.ri_spine;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.DataInput;
import com.badlogic.gdx.utils.Null;
import com.taltavik.ext_gamemanager.GameManagerUtility;
import com.taltavik.ext_gamemanager.ListsToDisposeLists;
import com.taltavik.ext_gamemanager.assetbundles.AssetsBundleManager;
import com.taltavik.multispine.spine_4_1_00.SkeletonResources;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.SkeletonData;
import com.taltavik.riextensions.utilities.Debug;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class SkeletonResourcesRI {
	/**
	 * At most one of these four fields is non-null, because every constructor assigns them through
	 * an if/else chain.
	 */
	SkeletonResources skeletonResources_4_1_00;
	com.taltavik.multispine.spine_3_5_51.SkeletonResources skeletonResources_3_5_51;
	com.taltavik.multispine.spine_3_2_01.SkeletonResources skeletonResources_3_2_01;
	com.taltavik.multispine.spine_3_8_95.SkeletonResources skeletonResources_3_8_95;
	/**
	 * Only the folder constructor assigns this, path and versionNoStr, so with the atlas
	 * constructors they stay 1.0, null and null.
	 */
	public float importScale=1.0f;
	public String versionNoStr;
	public String path;
	public SkeletonResourcesRI(String spineFolderName, float importScale)
	{
		this(spineFolderName,importScale,null);
	}
	/**
	 * Returns {type, version}. It gives {"skel", v} when folder/skeleton.skel exists, else
	 * {"json", v} for skeleton.json, else both entries null after a printed message. A slash is
	 * added only if missing, so "a/b" and "a/b/" both give "a/b/skeleton".
	 */
	private String[] extractInfoFromSkeletonFiles(String spineFolderName)
	{
		String path = spineFolderName + (!spineFolderName.endsWith("/") ? "/" : "") + "skeleton";
		String[] skeletonVersion = new String[2];
		FileHandle fileHandle = AssetsBundleManager.checkAndReturnFileHandle(path + ".skel");
		if(fileHandle.exists())
		{
			skeletonVersion[0] = "skel";
			skeletonVersion[1] = getSpineVersion_Skel(fileHandle);
		}
		else {
			fileHandle = AssetsBundleManager.checkAndReturnFileHandle(path + ".json");
			if(fileHandle.exists())
			{
				skeletonVersion[0] = "json";
				skeletonVersion[1] = getSpineVersion_Json(fileHandle);
			}
			else
				Debug.print("SKEL OR JSON NOT FOUND: " + path);
		}
		return skeletonVersion;
	}
	/**
	 * Accepts only digits and dots, so "4.1.00" passes and a name read in place of a version
	 * fails. An empty string has nothing to reject and passes.
	 */
	private boolean isValidVersionNumber(String versionStr)
	{
		char c;
		for (int i = 0; i < versionStr.length(); i++)
		{
			c = versionStr.charAt(i);
			if(!Character.isDigit(c) && c!='.')
				return false;
		}
		return true;
	}
	/**
	 * Splits on dots and parses each piece, so "3.8.99" gives [3, 8, 99]. A non-numeric piece
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	private Integer[] parseVersionNumberToInt(String versionNoStr)
	{
		Debug.print("parsing..");
		String[] splitStr = GameManagerUtility.splitCustom(versionNoStr,".");
		Integer[] splitStrInt = new Integer[splitStr.length];
		for(int i = 0; i < splitStr.length; i++)
		{
			splitStrInt[i] = Integer.parseInt(splitStr[i]);
		}
		return splitStrInt;
	}
	public void dispose()
	{
		if (skeletonResources_4_1_00 != null) {
			skeletonResources_4_1_00.dispose();
		} else if (skeletonResources_3_5_51 != null) {
			skeletonResources_3_5_51.dispose();
		} else if (skeletonResources_3_2_01 != null) {
			skeletonResources_3_2_01.dispose();
		}
		else if (skeletonResources_3_8_95 != null) {
			skeletonResources_3_8_95.dispose();
		}
	}
	/**
	 * Appends successive DataInput.readString results to a buffer until it holds the key "spine"
	 * (with or without a space after the colon) followed later by a quote-comma pair. The text
	 * between them is the version. If the pair has not arrived yet, it reads more. An IOException
	 * ends the search with null.
	 */
	public String getSpineVersion_Json(FileHandle file)//works only for .json FileHandle
	{
		final int BUFFER_SIZE = 512;
		DataInput input = new DataInput(file.read(BUFFER_SIZE));
		StringBuilder stringBuilder = new StringBuilder();
		String version = null;
		String searchStr = "";
		while(version == null)
		{
			try {
				stringBuilder.append(input.readString());
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
			searchStr = "\"spine\": \"";
			int index=stringBuilder.indexOf(searchStr);
			if(index==-1)
			{
				searchStr = "\"spine\":\"";
				index=stringBuilder.indexOf(searchStr);
			}
			if(index!=-1)
			{
				StringBuilder subSB = new StringBuilder(stringBuilder.substring(index));
				index=subSB.indexOf("\",");
				if(index==-1)
					continue;
				version = subSB.substring(searchStr.length(),index);
			}
		}
		try {
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return version;
	}
	/**
	 * DataInput whose readString decodes length-prefixed strings as used by the .skel reader
	 * below.
	 */
	class SkeletonInput extends DataInput {
		private char[] chars = new char[512];
		String[] strings;

		public SkeletonInput (InputStream input) {
			super(input);
		}

		public SkeletonInput(FileHandle skelFile)
		{
			super(skelFile.read(512));
		}

		@Override
		public String readString () throws IOException {
			// A prefix of 0 means null and 1 means empty. Otherwise prefix minus one bytes follow,
			// so prefix 4 reads three one-byte chars such as "4.1".
			int byteCount = readInt(true);
			switch (byteCount) {
				case 0:
					return null;
				case 1:
					return "";
			}
			byteCount--;
			if (chars.length < byteCount) chars = new char[byteCount];
			char[] chars = this.chars;

			for (int i = 0, charCount = 0; i < byteCount;) {
				int b = read();
				if ((b >> 4) == -1) throw new EOFException();
				// The high nibble of the lead byte sets the UTF-8 width: 12 or 13 means two bytes,
				// 14 means three, and anything else one. A read() of -1 keeps -1 after the shift
				// and is caught above as end of stream.
				switch (b >> 4) {
					case 12:
					case 13:
						chars[charCount++] = (char)((b & 0x1F) << 6 | read() & 0x3F);
						i += 2;
						break;
					case 14:
						chars[charCount++] = (char)((b & 0x0F) << 12 | (read() & 0x3F) << 6 | read() & 0x3F);
						i += 3;
						break;
					default:
						chars[charCount++] = (char)b;
						i++;
				}
				if (i >= byteCount) return new String(chars, 0, charCount);
			}

			return new String(chars, 0, 0);
		}

		public @Null String readStringRef () throws IOException {
			int index = readInt(true);
			return index == 0 ? null : strings[index - 1];
		}
	}
	/**
	 * Skips the leading 8-byte long and takes the next string as the version. If that string is
	 * not digits and dots, it rewinds to the mark, skips one string and uses the following one. An
	 * IOException is printed, and whatever version held at that point is returned.
	 */
	public String getSpineVersion_Skel(FileHandle file)//works only for .skel FileHandle
	{
		final int BUFFER_SIZE = 512;
		SkeletonInput input = new SkeletonInput(file.read(BUFFER_SIZE));
		String version = null;
		try {

			input.mark(BUFFER_SIZE);
			input.readLong(); // Skip the leading long.
			version = input.readString();
			if(!isValidVersionNumber(version))
			{
				input.reset();
				input.readString();
				version = input.readString();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		finally
		{
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return version;
	}
	public SkeletonResourcesRI(String spineFolderName, float importScale,String versionNoStr) {
		this(spineFolderName, importScale, true,versionNoStr);
	}

	public SkeletonResourcesRI(String spineFolderName, float importScale, boolean currentSpineDataUse,String versionNoStr) {
		final String[] skeInfo = extractInfoFromSkeletonFiles(spineFolderName);
		final String fileType = skeInfo[0], SPINE_VERSION_NUMBER = skeInfo[1];

		// An explicit version wins over the detected one, though the file type still comes from
		// what exists on disk. The version must have at least three numbers, since indices 0 to 2
		// are read.
		this.versionNoStr = (versionNoStr == null) ? SPINE_VERSION_NUMBER : versionNoStr;
		final Integer[] versionNoInt = parseVersionNumberToInt(this.versionNoStr);
		final int MAIN = versionNoInt[0];
		final int SECOND = versionNoInt[1];
		final int THIRD = versionNoInt[2];

		final boolean isInputJson = fileType.equals("json");
		// Major 4 or above picks the 4.1 runtime. Major 3 uses minor 8 and up for 3.8, 5 to 7 for
		// 3.5 and below 5 for 3.2. Major 2 also uses 3.2, and below 2 nothing is built. For
		// example, "3.6.53" gives MAIN 3 and SECOND 6, so 3.5 loads.
		if(MAIN>=4)
			skeletonResources_4_1_00 = new SkeletonResources(spineFolderName, importScale,isInputJson, currentSpineDataUse);
		else if(MAIN>=3)
			if(SECOND>=8)
				skeletonResources_3_8_95 = new com.taltavik.multispine.spine_3_8_95.SkeletonResources(spineFolderName, importScale,isInputJson, currentSpineDataUse);
			else if(SECOND>=5)
				skeletonResources_3_5_51 = new com.taltavik.multispine.spine_3_5_51.SkeletonResources(spineFolderName, importScale,isInputJson, currentSpineDataUse);
			else
				skeletonResources_3_2_01 = new com.taltavik.multispine.spine_3_2_01.SkeletonResources(spineFolderName, importScale,isInputJson, currentSpineDataUse);
		else if(MAIN>=2)
			skeletonResources_3_2_01 = new com.taltavik.multispine.spine_3_2_01.SkeletonResources(spineFolderName, importScale,isInputJson, currentSpineDataUse);

		this.importScale = importScale;
		this.path = spineFolderName;
		ListsToDisposeLists.addToList(this);
	}

	public SkeletonResourcesRI(TextureAtlas textureAtlas, SkeletonDataRI skeletonData) {
		this(textureAtlas, skeletonData, true);
	}

	public SkeletonResourcesRI(TextureAtlas textureAtlas, SkeletonDataRI skeletonData, boolean currentSpineDataUse) {
		// Takes the first non-null data in the order 4.1, 3.5, 3.2, 3.8. If none is set, no
		// runtime field is assigned, but the instance is still registered.
		if(skeletonData.skeletonData_4_1_00!=null)
			skeletonResources_4_1_00 = new SkeletonResources(textureAtlas, skeletonData.skeletonData_4_1_00, currentSpineDataUse);
		else if(skeletonData.skeletonData_3_5_51!=null)
			skeletonResources_3_5_51 = new com.taltavik.multispine.spine_3_5_51.SkeletonResources(textureAtlas, skeletonData.skeletonData_3_5_51, currentSpineDataUse);
		else if(skeletonData.skeletonData_3_2_01!=null)
			skeletonResources_3_2_01 = new com.taltavik.multispine.spine_3_2_01.SkeletonResources(textureAtlas, skeletonData.skeletonData_3_2_01, currentSpineDataUse);
		else if(skeletonData.skeletonData_3_8_95!=null)
			skeletonResources_3_8_95 = new com.taltavik.multispine.spine_3_8_95.SkeletonResources(textureAtlas, skeletonData.skeletonData_3_8_95, currentSpineDataUse);

		ListsToDisposeLists.addToList(this);
	}
}
