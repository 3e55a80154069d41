package com.dortera.fluttertranso;

import com.telnevan.Chain;
import com.telnevan.IChain;

import java.lang.ref.WeakReference;
import java.util.function.Predicate;

/**
 * <pre>
 * A ChainHandler is a wrapper of a list of handlers <typeparamref name="IHandler<T>"/>.
 * It will call `handle` method of every handler in order, which you added to,
 * until one of them return false, which means cut down the chain immediately.
 * NOTE: these handlers are weak reference, so you should make sure of
 * at least one reference of every handler, otherwise those handlers may be
 * garbage collected and skipped.
 * </pre>
 */
       
public class ChainHandler<T> implements IHandler<T> {
    private IChain<WeakReference<IHandler<T>>> handlers = new Chain<WeakReference<IHandler<T>>>();

    public boolean handle(T data) {
        IChain.IEnumeration<WeakReference<IHandler<T>>> enumeration = handlers.getEnumeration();
        while (enumeration.hasMoreElements()) {
            IHandler<T> value = enumeration.nextElement().get();
            // A cleared reference is skipped, not removed, so only a live handler returning false
            // stops the chain.
            if (value != null && !value.handle(data)) {
                return false;
            }
        }
        // Returns true for an empty chain, or one whose handlers have all been garbage collected.
        return true;
    }
    /**
     * <summary>
     * Add one handler into the chain.
     * </summary>
     */
    public void addHandler(final IHandler<T> handler) {
        handlers.add(new WeakReference<IHandler<T>>(handler));
    }
    /**
     * <summary>
     * Remove one handler from the chain.
     * </summary>
     */
    public void removeHandler(final IHandler<T> handler) {
        handlers.removeIf(new Predicate<WeakReference<IHandler<T>>>() {
            @Override
            public boolean test(WeakReference<IHandler<T>> ref) {
                // Compares by identity, not equals; cleared entries never match, so they are left
                // in the chain.
                return ref.get() == handler;
            }
        });
    }

    public void clearHandlers() {
        handlers.clear();
    }
}
