/*
 * Draws text on a Spine bone, where words beginning with "$" are placeholders. The constructor
 * records the placeholders. update resolves each one from the panel's variables: prices get a
 * currency symbol or code, strike prices may be multiplied, and plain variables can carry a
 * default. update then rebuilds and rescales the text box. paint draws the box at the bone's world
 * position and, for strike prices, a red line through it, so update must run before the text shows
 * resolved values.
 */
package com.taltavik.DynamicPanels;

import androidx.annotation.NonNull;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.DynamicPanels.ui.TextBoxDynamicPanel;
import com.taltavik.ext_gamemanager.Bitmap;
import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.ext_gamemanager.FontSprite;
import com.taltavik.ext_gamemanager.GameFont;
import com.taltavik.multispine.ri_spine.BoneRI;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.PriceUtils;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;

public class Label {
	BoneRI parentBone;
	private float scale;
	/**
	 * Maps each placeholder token to its last resolved value; every token starts as "not_set".
	 */
	DictionaryKeyValueTyped<String, String> labelValues;
	private Panel panel;
	private TextBoxDynamicPanel box;
	private boolean isStrikeOutLabel = false;
	String labelString;
	/**
	 * A null gameFont falls back to ExtensionGDX.fontPrice. Placeholders are found by splitting on
	 * single spaces, so punctuation attached to a token becomes part of its key.
	 */
	public Label(GameFont gameFont, Panel panel, String labelString, BoneRI parentBone, int width, int lineHeight, float scale) {
		this.panel = panel;
		this.labelString = labelString;
		this.parentBone = parentBone;
		labelValues = new DictionaryKeyValueTyped<>();



		 box = new TextBoxDynamicPanel(gameFont == null ? ExtensionGDX.fontPrice : gameFont, width, labelString, 1, 1, 1f, lineHeight, null, null);
		int i = 0;
		String[] arr = labelString.split(" ");
		for (i = 0; i < arr.length; i++) {
			if (arr[i].startsWith("$")) {
				labelValues.put(arr[i], "not_set");
			}
		}
		this.scale = scale;

	}

	public void paint(PolygonSpriteBatch polyBatch) {
		box.paint(polyBatch, parentBone.getWorldX(), parentBone.getWorldY(), 1, 255, 255, 255, 255);
		if(isStrikeOutLabel)
		{
			// The line spans 1.1 times the width of the first text line, centred on the bone, so
			// it overhangs by 5% on each side.
			float stringWidth = box.gameFont.stringWidth(box.lines.elementAt(0)) * 1.1f;
			Bitmap.drawLine(polyBatch, parentBone.getWorldX() - stringWidth / 2, parentBone.getWorldY(), parentBone.getWorldX() + stringWidth / 2, parentBone.getWorldY(), 5, 255, 0,  0,  255);

		}
	}

	public void update() {
		Object[] labels = labelValues.getAllKeys();
		String resultText = labelString;
		float scaleDown = 1;
		for (int i = 0; i < labels.length; i++) {
			String key = (String) labels[i];
			
			//If label key starts with
			
				if (key.startsWith("$price$")) {
					// For "$price$gem_pack-Free", fetchKey is "gem_pack-Free" (suffix kept) and
					// the default is "Free"; without a "-" the default is "Buy".
					String fetchKey = key.replace("$price$", "");
					String defaultPriceTag = fetchKey.contains("-") ? fetchKey.split("-")[1] : "Buy";
					String strValue = panel.getValueForVariable(fetchKey, defaultPriceTag);
					
					if (strValue.contains("@")) {
						String[] priceCodeAndValue = strValue.split("@");
						
						String symbol = ExtensionManager.getCurrentSymbolForCode(priceCodeAndValue[0]);
						
							if (symbol != null) {
								FontSprite[] fontSprite = box.gameFont.getFontString(symbol);
								if(fontSprite == null ||  PriceUtils.allElementsNotNull(fontSprite)) {
									//some currency symbols from Billing are not supported by our font initially
									// so, we use the currency code in such cases.
									strValue = strValue.replace("@", "");
								} 
									else  {
											strValue = symbol + priceCodeAndValue[1];
									}

							} else {
								//Unknown symbol was fetched adding it directly without attempting to add original one
								strValue = strValue.replace("@", "");
							}

							// scaleDown is shared by all keys in one update, so the last long
							// price processed sets it.
							if (strValue.length() > 8)
								scaleDown = PriceUtils.getScaleDown(box.gameFont, strValue, 8);
						}
					
						
					
					labelValues.put(key, strValue);
				} else if (key.startsWith("$strikeprice$")) {
					// Once a strikeprice key is seen, the flag is never cleared.
					isStrikeOutLabel = true;
					String fetchKey = key.replace("$strikeprice$", "");
					float multiplier = 1;
					// For "$strikeprice$gem_pack*2", fetchKey is "gem_pack" and multiplier is 2.
					if (fetchKey.contains("*")) {
						String[] tmp = fetchKey.split("\\*");
						fetchKey = tmp[0];
						multiplier = Float.parseFloat(tmp[1]);
					}
					String defaultPriceTag = fetchKey.contains("-") ? fetchKey.split("-")[1] : "Buy";
					String strValue = panel.getValueForVariable(fetchKey, defaultPriceTag);
					
					
					if (strValue.contains("@")) {
						String[] priceCodeAndValue = strValue.split("@");
						
						String symbol = ExtensionManager.getCurrentSymbolForCode(priceCodeAndValue[0]);
						if(symbol!=null){
							FontSprite[] fontSprite = box.gameFont.getFontString(symbol);
							if(fontSprite == null ||  PriceUtils.allElementsNotNull(fontSprite))
								strValue = formatPrice(fetchKey, multiplier, strValue, symbol);
							else  {
								String amount = priceCodeAndValue[1];
								if (multiplier != 1) {

									String microStr = panel.getValueForVariable(fetchKey + "_micros", "0");

									long microPrice = Long.parseLong(microStr);
									if (microPrice != 0) {
										// The compound assignment narrows the float product back
										// to long; for example, 4990000 micros times 2 gives
										// 9980000. With zero micros, the unmultiplied amount
										// stays.
										microPrice *= multiplier;
										amount = "" + PriceUtils.formatPrice(microPrice);
									}


								}
								strValue = symbol + amount;
							}
						} else //symbol not found
							strValue = formatPrice(fetchKey, multiplier, strValue, priceCodeAndValue[0]);

						if (strValue.length() > 8) {
							scaleDown = PriceUtils.getScaleDown(box.gameFont, strValue, 8);

						}
					}
					
					labelValues.put(key, strValue);
				} else {
					//Can be "$panelname$"
				
					String[] valuePlusDefault = key.replace("$", "").split("\\|");
					String fetchKey = valuePlusDefault[0];
					labelValues.put(key, panel.getValueForVariable(fetchKey, (valuePlusDefault.length > 1) ? valuePlusDefault[1] : "not_set"));
				}
				
				// Replaces every occurrence of the token in the template, which is rebuilt from
				// labelString on each call.
				resultText = resultText.replace(key, labelValues.get(key));
			
		}
		box.resetText(resultText);
		// The final scale is the bone's X scale times the constructor scale times any price
		// scaleDown.
		box.readjustScale(parentBone.getScaleX() * scale * scaleDown);
		box.readjust();

	}

	@NonNull
	private String formatPrice(String fetchKey, float multiplier, String strValue, String CurrencySymbolRandom) {
		strValue = strValue.replace("@", "");
		if (multiplier != 1) {

			String microStr = panel.getValueForVariable(fetchKey + "_micros", "0");

			long microPrice = Long.parseLong(microStr);
			if (microPrice != 0) {
				microPrice *= multiplier;
				strValue = CurrencySymbolRandom + PriceUtils.formatPrice(microPrice);
			}
		}
		return strValue;
	}
}
