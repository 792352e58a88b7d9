/*
 * Base type for pluggable extractors that take a document object, enrich or query it, and return a
 * result. Subclasses fill the supported-class list from the constructor and implement the
 * initialize, process and release lifecycle. They share connectivity and enabled flags and a set
 * of exception handlers.
 */
package com.samsung.dcm.framework.extractors;

import com.samsung.dcm.framework.IExceptionHandler;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class Extractor {

    protected LinkedList<Class<?>> mSupportedExtractors;

    private HashSet<IExceptionHandler> mExceptionHandlers;

    protected boolean mIsConnected = true;

    protected boolean mIsEnabled = true;

    public Extractor() {
        mSupportedExtractors = new LinkedList<>();
        mExceptionHandlers = new HashSet<>();
        // This is called from the constructor, so subclass overrides run before the subclass's own
        // field initializers and constructor body.
        this.initializeSupportedClasses();
    }

    public synchronized void addExceptionHandler(IExceptionHandler handler) {
        mExceptionHandlers.add(handler);
    }

    public synchronized void removeExceptionHandler(IExceptionHandler handler) {
        mExceptionHandlers.remove(handler);
    }

    /**
     * Synchronized with add and remove so the handler set cannot change while handlers are being
     * notified.
     */
    protected synchronized <T extends Throwable> void fireExceptionHandlers(T exception) {
        Iterator<IExceptionHandler> it = mExceptionHandlers.iterator();
        while (it.hasNext()) {
            it.next().onHandleException(exception);
        }
    }

    public Collection<Class<?>> getSupportedMediaDocClasses() {
        return mSupportedExtractors;
    }

    public boolean getIsConnected() {
        return mIsConnected;
    }

    public void setIsConnected(boolean flag) {
        mIsConnected = flag;
    }

    public void enableExtractor() {
        mIsEnabled = true;
    }

    public void disableExtractor() {
        mIsEnabled = false;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public abstract void initialize();

    public abstract Object process(Object o);

    public abstract void release();

    protected abstract void initializeSupportedClasses();

    @Override
    public boolean equals(Object obj) {
        // Equality is by runtime class alone; together with the constant per-class hash codes, a
        // collection holds at most one instance of each extractor type.
        return obj != null && this.getClass() == obj.getClass();
    }

    @Override
    public int hashCode() {
        return 11;
    }
}
