/*
 * Forwards each method called on a dynamic proxy to one fixed target object through reflection.
 */
package com.vmware.view.client.android.unity;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveInvocationHandler implements InvocationHandler {
    private final Object target;

    public ReflectiveInvocationHandler(Object target) {
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see the exception the target itself threw.
            throw e.getCause();
        }
    }

}
