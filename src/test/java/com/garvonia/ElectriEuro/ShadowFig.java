package com.garvonia.ElectriEuro;

import com.halfhp.fig.Fig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;

/**
 * For the Robolectric host only: Fig sets a value through the first public method of its name, and
 * on SDK 35 Paint has setColor(int) and setColor(long), whose order the JVM changes from run to
 * run. This shadow takes the int overload where there is one, as the formatter files need.
 */
@Implements(Fig.class)
public class ShadowFig {

    @Implementation
    protected static Method getMethodByName(Class<?> clazz, String name) throws NoSuchMethodException {
        Method found = null;
        // Case is ignored. The first match stays unless a later one takes a single int, so the int
        // overload wins in any order; of several int overloads, the last listed wins.
        for (Method method : clazz.getMethods()) {
            if (method.getName().equalsIgnoreCase(name) && (found == null
                    || method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == int.class))
                found = method;
        }
        // No method of that name at all: the exception names it and the class.
        if (found == null)
            throw new NoSuchMethodException(name + " in " + clazz);
        return found;
    }
}
