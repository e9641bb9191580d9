/*
 * Static helpers report the platform, return random numbers through GameManagerUtility and keep a
 * registry from hash values back to strings. The HTTP methods send through Gdx.net and block the
 * calling thread, checking a two-slot status array every 200 ms until a listener callback marks it
 * done. They return the body for status 200 and null otherwise. initStatics must run before
 * getHashCode, because it creates the hashCodes map. The Unity flag overrides the Gdx.app type
 * checks.
 */
package com.taltavik.ext_gamemanager;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.BufferUtils;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.Utility;

import java.nio.IntBuffer;
import java.util.HashMap;

public class PlatformService {


	private static boolean isUnityGame = false;

	/**
	 * Needs a live GL context, since it queries GL_MAX_TEXTURE_SIZE through Gdx.gl20 and returns
	 * the first integer written to the buffer.
	 */
	public static int getMaxAtlasSize() {
		IntBuffer temp = BufferUtils.newIntBuffer(16);

		com.badlogic.gdx.Gdx.gl20.glGetIntegerv(GL20.GL_MAX_TEXTURE_SIZE, temp);
		return temp.get();
	}

	public static long currentTimeMillis() {
		return java.lang.System.currentTimeMillis();
	}

	public static HashMap<Integer, String> hashCodes;

	/**
	 * Starts at 17 and, for each character, multiplies by 31 and adds that one-character string's
	 * hashCode. For example, "ab" gives 17*31+97=624, then 624*31+98=19442. A negative sum is
	 * negated, and the pair is stored so getString can map the value back; a later string with the
	 * same value replaces the earlier one.
	 */
	public static int getHashCode(String string) {
		int hash = 17;
		for (int i = 0; i < string.length(); i++) {
			hash = hash * 31 + (string.substring(i, i + 1).hashCode());
		}
		if (hash < 0) {
			hash = -hash;
		}
		hashCodes.put(hash, string);
		return hash;

	}

	public static String getString(int hash) {
		return hashCodes.get(hash);
	}


	public static void sleepThread(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {

			Debug.printException("platformservice->sleepthread", e);

		}
	}

	/**
	 * Reads the done flag under the array's lock, so the waiting loop sees the value written by
	 * the listener thread.
	 */
	private static boolean isDone(Object[] status) {
		synchronized (status) {
			return (Boolean) status[0];
		}
	}

	private String getRequestToServer(String URL) {

		// Slot 0 holds the done flag and slot 1 the response body, shared between this thread and
		// the listener callbacks.
		final Object[] status = {false, null};
		try {
			Net.HttpRequest r = new Net.HttpRequest("GET");
			r.setUrl(URL);

			com.badlogic.gdx.Gdx.net.sendHttpRequest(r, new Net.HttpResponseListener() {

				@Override
				public void failed(Throwable t) {
					synchronized (status) {
						status[0] = true;
					}
				}

				@Override
				public void cancelled() {
					synchronized (status) {
						status[0] = true;
					}
				}

				@Override
				public void handleHttpResponse(Net.HttpResponse httpResponse) {
					int code = -1;
					try {
						code = httpResponse.getStatus().getStatusCode();
						if (code == 200) {
							status[1] = httpResponse.getResultAsString();
							synchronized (status) {
								status[0] = true;
							}
						} else {
							synchronized (status) {
								status[0] = true;
							}
						}
					} catch (Exception e) {
						Debug.printException("PlatformService->GetStringFromServerIN:" + code, e);
						reportError("PlatformService->GetStringFromServerIN:" + code, e);
						status[1] = null;
						synchronized (status) {
							status[0] = true;
						}
					}

				}
			});

			// Blocks until a callback sets the done flag; no timeout is set on this GET request.
			while (!isDone(status)) {
				sleepThread(200);
			}
		} catch (Exception e) {
			Debug.printException("PlatformService->GetStringFromServer", e);
			reportError("PlatformService->GetStringFromServer", e);

			status[0] = true;
		}
		Debug.print("Server response: " + status[1], Debug.ENGINE);
		return (String) status[1];
	}

	public static void setIsUnityGame(boolean b) {
		isUnityGame = b;
	}

	public static boolean isUnity() {
		return isUnityGame;
	}

	/**
	 * The Unity flag makes this report Android without asking Gdx.app.
	 */
	public static boolean isAndroid() {
		if (isUnity()) {
			return true;
		}
		return Gdx.app.getType() == Application.ApplicationType.Android;
	}

	public static boolean isDesktop() {
		if (isUnity()) {
			return false;
		}
		return Gdx.app.getType() == Application.ApplicationType.Desktop;
	}

	public static void initStatics() {
		isUnityGame = false;
		hashCodes = new HashMap<>();
	}


	public static int nextInt(int max) {
		return GameManagerUtility.nextInt(max);
	}

	public static int nextInt(int start, int end) {
		return GameManagerUtility.nextInt(start,end);
	}

	public static float nextFloat(float max) {
		return (float) (GameManagerUtility.nextDouble() * max);
	}

	public static float nextFloat(float start, float end) {
		if (start == end)
			return start;

		// Maps the random double onto the range from start; for example, start=2, end=6 with 0.25
		// gives 2+0.25*4=3.
		return (float) ((start) + (GameManagerUtility.nextDouble() * (end - (start))));
	}

	public static boolean nextBool() {
		return GameManagerUtility.nextBool();
	}

	//------------------------------------------------------------------------------------------------------------------

	public String getStringResponseFromServer(String url , String param , int timeOutForResponse){
		if(url.contains("http://"))
		{
			url = url.replace("http://", "https://");
		}
		Debug.print("Connecting server: "+url,Debug.WARNING);

		String response ;
		// A null param means a GET through getRequestToServer, where timeOutForResponse is not
		// applied.
		if(param == null) {
			Debug.print("Doing HTTP_GET............",Debug.WARNING);
			response = getRequestToServer(url);
			Debug.print("Server response: " + response, Debug.WARNING);
			return response;
		}

		final Object[] status = {false, null};
		try {
			Net.HttpRequest request = new Net.HttpRequest("POST");
			request.setUrl(url);
			request.setContent(param);
			request.setTimeOut(timeOutForResponse);
			Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {

				@Override
				public void failed(Throwable t) {
					synchronized (status) {
						status[0] = true;
					}
				}

				@Override
				public void cancelled() {
					synchronized (status) {
						status[0] = true;
					}
				}

				@Override
				public void handleHttpResponse(Net.HttpResponse httpResponse) {
					int code = -1;
					try {

						code = httpResponse.getStatus().getStatusCode();
						if (code == 200) {
							status[1] = httpResponse.getResultAsString();
							synchronized (status) {
								status[0] = true;
							}
						} else {
							// A status other than 200 is logged and reported, and the response is
							// left null.
							Debug.printException("PlatformService->Invalid Status code:" + code, new Exception());
							reportError("PlatformService->Invalid Status code:" + code, new Exception());
							status[1] = null;
							synchronized (status) {
								status[0] = true;
							}
						}
					} catch (Exception e) {
						Debug.printException("PlatformService->GetStringFromServerPostIN:" + code, e);
						reportError("PlatformService->GetStringFromServerPostIN:" + code, e);
						status[1] = null;
						synchronized (status) {
							status[0] = true;
						}
					}

				}
			});

			while (!isDone(status)) {
				sleepThread(200);
			}
		} catch (Exception e) {
			Debug.printException("PlatformService->GetStringFromServerPost", e);
			reportError("PlatformService->GetStringFromServerPost", e);

			status[0] = true;
		}

		response = (String)status[1];
		Debug.print("Server response: " + response, Debug.ENGINE);
		// Any exception from building the metadata object is only printed; the response is
		// returned unchanged.
		try{
		new Utility.ServerResponseMetaData(url, response, "");
		}catch(Exception e){
			e.printStackTrace();
		}
		return response;

	}
	public static void reportError(String s, Exception e){

	}
}
