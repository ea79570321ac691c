/*
 * Wraps a native object handle; each constructor registers the instance with Disposer for the
 * calling thread, and dispose frees the native side.
 */
package com.fenlefen.vary;

import com.fenlefen.system.Disposable;
import com.fenlefen.system.Disposer;

public class VariantObject implements Disposable
{
    public VariantObject(VariantType type) {
        Disposer.addDisposableForThread(this);
        cookie = nativeInit(type);
    }

    public VariantObject(long cookie) {
        Disposer.addDisposableForThread(this);
        this.cookie = cookie;
    }

    @Override
    public native String toString();

    private static native long nativeInit(VariantType type);
    
    private long cookie;
    private VariantType type;
    
    @Override
    public void dispose() {
        // A zero handle means already released, so repeated dispose calls skip the native release.
        if (cookie != 0) {
            disposeN();
            cookie = 0;
        }
    }

    private native void disposeN();

}
