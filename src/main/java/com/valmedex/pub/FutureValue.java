/*
 * Holds one result, value or exception, supplied through set or setException; waiters block on the
 * object's monitor until a state change notifies them. The state moves once from WAITING to
 * CANCELLED or DONE, and any later transition throws IllegalStateException, which cancel turns
 * into false. asFuture runs a supplier on a newly started thread and completes the future with its
 * result or with what it threw.
 */
package com.valmedex.pub;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FutureValue<V> implements Future<V> {

    /**
     * Returns at once; the supplier runs on a separate thread, and the caller waits through get.
     */
    public static <T> FutureValue<T> asFuture(SupplierWithException<T> supplier){
        FutureValue<T> fv=new FutureValue<>();
        Thread thread=new Thread(()->{
            try {
                fv.set(supplier.get());
            }catch(Throwable e){
                fv.setException(e);
            }
        });
        thread.start();
        return fv;
    }

    @FunctionalInterface
    public interface SupplierWithException<T> {
        T get() throws Throwable;

    }

    private static enum State {
        WAITING,
        CANCELLED,
        DONE
    }

    private V value;
    private State state=State.WAITING;
    private Throwable exception=null;

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        try {
            checkAndSetState(State.WAITING,State.CANCELLED);
            return true;
        }catch (IllegalStateException e){
            return false;
        }
    }

    @Override
    public boolean isCancelled() {
        return state==State.CANCELLED;
    }

    @Override
    public boolean isDone() {
        return state!=State.WAITING;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        try {
            // Long.MAX_VALUE is an effectively unbounded wait, so this blocks until the future is
            // done. A TimeoutException is then only possible after a spurious wakeup, and it is
            // reported as an interruption.
            return get(Long.MAX_VALUE,TimeUnit.MILLISECONDS);
        }catch(TimeoutException ex){
            throw new InterruptedException(ex.getMessage());
        }
    }

    @Override
    public synchronized V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // The wait happens once, with the time split into milliseconds and leftover nanoseconds,
        // for example 1,500,000 ns gives wait(1, 500000). If the future is still WAITING after
        // that single wait, for whatever reason it woke, TimeoutException is thrown.
        if(state==State.WAITING) {
            long nanos = unit.toNanos(timeout);
            if (nanos <= 0) throw new TimeoutException();
            wait(nanos / 1000000L, (int) (nanos % 1000000L));
            if (state == State.WAITING) throw new TimeoutException();
        }
        // Cancellation is checked before the exception, and a DONE future with no exception
        // returns its value, which may be null.
        if (state == State.CANCELLED) throw new CancellationException();
        if (exception != null)
            throw new ExecutionException(exception);
        return value;
    }

    public synchronized void set(V value) throws IllegalStateException {
        // The state changes before the value is stored, but both happen under the monitor, so a
        // woken waiter sees the value once it holds the lock again.
        checkAndSetState(State.WAITING, State.DONE);
        this.value=value;
    }

    public synchronized void setException(Throwable ex) throws IllegalStateException {
        checkAndSetState(State.WAITING, State.DONE);
        exception=ex;
    }

    public synchronized boolean isException(){
        return state == State.DONE && exception != null;
    }

    public synchronized Throwable getException() throws IllegalStateException{
        if (state!=State.DONE)
            throw new IllegalStateException("not DONE");
        return exception;
    }

    /**
     * Passing equal states is a programming error and throws Error rather than
     * IllegalStateException.
     */
    private synchronized void checkAndSetState(State requiredState, State newState)throws IllegalStateException{
        if(requiredState==newState)throw new Error("requiredState == newState == "+newState);
        if(state!=requiredState)throw new IllegalStateException(state+" instead of "+requiredState);
        state=newState;
        notifyAll();
    }
}
