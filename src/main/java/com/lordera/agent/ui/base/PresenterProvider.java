/*
 * Static helper that returns a presenter only if it is non-null and implements a given contract
 * class; otherwise it throws ClassCastException.
 */
package com.lordera.agent.ui.base;

public class PresenterProvider {

    public static <P> P obtain(P presenter, Object lock, Class<?> contractClass){

        if (presenter == null) {
            synchronized (lock) {

                // The parameter is a local copy, so it cannot change while the lock is held; a
                // null presenter always ends in the "Presenter is Null" exception here.
                if (presenter == null) {
                    throw new ClassCastException("Presenter is Null");
                }

            }
        }
        // Example: a presenter of class A checked against an unrelated contract B throws "B is not
        // an instance of A".
        if (!contractClass.isInstance(presenter)) {
            throw new ClassCastException(presenter != null && presenter.getClass() != null ?
                    contractClass.getName() + " is not an instance of " + presenter.getClass().getName() :
                    contractClass.getName() + " is Null");
        }
        return presenter;

    }
}
