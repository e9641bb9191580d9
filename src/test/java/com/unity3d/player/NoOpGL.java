package com.unity3d.player;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A GL20 that draws nothing, for the example game on the headless backend (which has no GL): shaders compile and
 * link, objects get ids, framebuffers are complete; every other call does nothing and answers 0, false or null. With
 * it, textures, shaders, batches, atlases and Spine skeletons load and draw as on a device.
 */
public final class NoOpGL {

    private NoOpGL() {
    }

    public static GL20 create() {
        final AtomicInteger ids = new AtomicInteger();
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class}, (proxy, method, args) -> {
            String name = method.getName();
            Class<?> type = method.getReturnType();
            if ((name.equals("glGetShaderiv") || name.equals("glGetProgramiv"))
                    && ((int) args[1] == GL20.GL_COMPILE_STATUS || (int) args[1] == GL20.GL_LINK_STATUS)) {
                ((IntBuffer) args[2]).put(0, 1);
            }
            if ((name.startsWith("glCreate") || name.startsWith("glGen")) && type == int.class) return ids.incrementAndGet();
            if (name.equals("glCheckFramebufferStatus")) return GL20.GL_FRAMEBUFFER_COMPLETE;
            if (type == boolean.class) return false;
            if (type == int.class) return 0;
            if (type == float.class) return 0f;
            return null;
        });
    }
}
