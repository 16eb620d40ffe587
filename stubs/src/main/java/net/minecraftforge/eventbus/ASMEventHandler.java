// Stand-in for Forge's ASMEventHandler (not the real Forge): calls one @SubscribeEvent method.
// Its readable field names the owner object, the method and its descriptor, as Forge's does.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventListener;

public class ASMEventHandler implements IEventListener {
    final Object target;
    private final Method method;
    private final String readable;

    ASMEventHandler(Object target, Method method) {
        this.target = target;
        this.method = method;
        this.readable = "ASM: " + target + " " + method.getName() + "(L"
                + method.getParameterTypes()[0].getName().replace('.', '/') + ";)V";
    }

    boolean accepts(Event event) {
        return method.getParameterTypes()[0].isInstance(event);
    }

    @Override
    public void invoke(Event event) {
        try {
            method.invoke(target, event);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return readable;
    }
}
