/*
 * A callable that ignores its receiver and returns its second argument, so it needs at least two.
 */
package org.mitatec.script;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class NullCallable implements Callable {
    @Override
    public Object call(
        Context cx, Scriptable scope,
        Scriptable thisObj, Object[] args)
    {
        return args[1];
    }
}
