/*
 * Keeps commands in two insertion-ordered maps keyed by the string form of each command's URI: one
 * map for high priority and one for low, chosen by isHighPriority when the command is put. Each
 * map holds at most one command per URI, and a put for a key already present is refused. The take
 * methods remove from the head, preferring the high map, and some of them filter by busy flag;
 * peekLhsPriorityCommand finds a command without removing it. clearCommandsForId drops or
 * interrupts SD-card commands of one storage id. The class holds no lock of its own, so concurrent
 * callers must serialize access.
 */
package com.samsung.dcm.framework.extractormanager;

import com.google.common.base.Preconditions;
import com.samsung.commons.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class DCMLinkedHashSet<T extends Command> {

    private static final String TAG = DCMLinkedHashSet.class.getSimpleName();
    /**
     * High priority commands linked hashsets
     */
    private CommandLinkedHashMap<T> mHigh = new CommandLinkedHashMap<T>();
    /**
     * Low priority commands linked hashset
     */
    private CommandLinkedHashMap<T> mLow = new CommandLinkedHashMap<T>();

    /**
     * Constructor
     */
    public DCMLinkedHashSet() {
    }

    /**
     * Add command to the linked hashset based on the priority
     *
     * @param command
     *            Command to be added
     */
    public void put(T command) {
        // status is false when the chosen map already has this URI key; only that one map is
        // checked, so the same URI could sit once in high and once in low.
        boolean status;
        if (command.isHighPriority()) {
            status = mHigh.add(command);
        } else {
            status = mLow.add(command);
        }
        if (!status) {
            Log.e("DCMLinkedHashSet",
                    "failed to add commmand ",
                    " ID = ",
                    command.getCommandIds(),
                    " URI = ",
                    getKeyFromCommand(command));
            // The refused command is reported as completed, not aborted, and the existing entry
            // keeps its place.
            command.fireCommandCallback_onCommandCompleted();
        }
        Log.d("DCMLinkedHashSet",
                " status = ",
                status,
                " ID = ",
                command.getCommandIds(),
                " URI = ",
                getKeyFromCommand(command));
    }

    /**
     * return the first command from queue
     *
     * @return the first command if such exist, null otherwise
     */
    public T take() {
        // Busy state is ignored here. Low commands come out only once the high map is empty.
        Iterator<T> iterator = null;
        if (!mHigh.isEmpty()) {
            iterator = mHigh.values().iterator();
        } else if (!mLow.isEmpty()) {
            iterator = mLow.values().iterator();
        }
        T element = null;
        if (iterator != null && iterator.hasNext()) {
            element = iterator.next();
            iterator.remove();
        }
        return element;
    }

    /**
     * Remove and return the first command with specific busy state from queue.
     *
     * @param busy
     *            the busy state
     *
     * @return the first command if such exist, null otherwise
     */
    public T take(boolean busy) {
        // Only one map is scanned. If high is non-empty but has no command with the requested busy
        // state, the result is null even when low has a match.
        Iterator<T> iterator = null;
        if (!mHigh.isEmpty()) {
            iterator = mHigh.values().iterator();
        } else if (!mLow.isEmpty()) {
            iterator = mLow.values().iterator();
        } else {
            return null;
        }

        Command element = null;
        while (iterator.hasNext()) {
            element = iterator.next();
            if (element.isBusy() == busy) {
                iterator.remove();
                break;
            }
            // Clearing element each round makes a scan with no match return null rather than the
            // last element seen.
            element = null;
        }
        return (T) element;
    }

    public T takeHigh() {
        Iterator<T> iterator = mHigh.values().iterator();
        T element = null;
        if (iterator.hasNext()) {
            element = iterator.next();
            iterator.remove();
        }
        return element;
    }

    /**
     * Returns the oldest high command whose busy flag equals the argument, removing it, or null if
     * there is none.
     */
    public T takeHigh(boolean busy) {
        Iterator<T> iterator = mHigh.values().iterator();
        Command element = null;
        while (iterator.hasNext()) {
            element = iterator.next();
            if (element.isBusy() == busy) {
                iterator.remove();
                break;
            }
            element = null;
        }
        return (T) element;
    }

    public T takeLow() {
        Iterator<T> iterator = mLow.values().iterator();
        T element = null;
        if (iterator.hasNext()) {
            element = iterator.next();
            iterator.remove();
        }
        return element;
    }

    /**
     * Same as takeHigh(boolean) but over the low map.
     */
    public T takeLow(boolean busy) {
        Iterator<T> iterator = mLow.values().iterator();
        Command element = null;
        while (iterator.hasNext()) {
            element = iterator.next();
            if (element.isBusy() == busy) {
                iterator.remove();
                break;
            }
            element = null;
        }
        return (T) element;
    }

    /*
     * The key of a command is the string form of its URI.
     */
    static String getKeyFromCommand(final Command cmd) {
        // A null command throws NullPointerException. Distinct commands with equal URIs share a
        // key, which is how contains and getCommand find an older command for a newer one.
        return Preconditions.checkNotNull(cmd, "Command cannot be null").getDCMID().getUri().toString();
    }

    public T getCommand(Command command) {
        // The high map is consulted first. The result is null when neither map has the key, and
        // DCMContainer relies on that null when looking for a matching update or delete.
        T oldcommand = mHigh.get(getKeyFromCommand(command));
        if (oldcommand == null) {
            oldcommand = mLow.get(getKeyFromCommand(command));
        }
        return oldcommand;
    }

    public boolean remove(T command) {
        boolean removed = false;
        if (command == null) {
            //@formatter:off
            throw new NullPointerException(
                    "Class=" +
                    DCMLinkedHashSet.class.getSimpleName() +
                    " method=remove(T) Null command argument");
            //@formatter:on
        }

        // Membership is tested with containsValue, a linear scan using equals, and then the entry
        // is removed by key. A command not equal to the stored one is reported as not removed even
        // if its URI matches.
        if (mHigh.containsValue(command)) {
            mHigh.remove(getKeyFromCommand(command));
            removed = true;
        } else if (mLow.containsValue(command)) {
            mLow.remove(getKeyFromCommand(command));
            removed = true;
        } else {
            //@formatter:off
            Log.e(TAG,
                    "Falied to removed command for URI =  ",
                    getKeyFromCommand(command)
                    );
            //@formatter:on
        }

        return removed;
    }

    public boolean hasHighPriorityCommand() {
        return !mHigh.isEmpty();
    }

    /**
     * True as soon as one high command has the given busy state; the no-argument form counts every
     * command regardless of busy.
     */
    public boolean hasHighPriorityCommand(boolean busy) {
        for (T c : mHigh.values()) {
            if (c.isBusy() == busy) {
                return true;
            }
        }
        return false;
    }

    public boolean hasLowPriorityCommand() {
        return !mLow.isEmpty();
    }

    public boolean hasLowPriorityCommand(boolean busy) {
        for (T c : mLow.values()) {
            if (c.isBusy() == busy) {
                return true;
            }
        }
        return false;
    }

    public boolean contains(T command) {
        // Matches by URI key only, not by object identity or busy state.
        return (mHigh.contains(command) || mLow.contains(command));
    }

    public boolean isEmpty() {
        return mHigh.isEmpty() && mLow.isEmpty();
    }

    public int size() {
        return sizeHigh() + sizeLow();
    }

    public int sizeLow() {
        return mLow.size();
    }

    /**
     * Counts only low commands whose busy flag equals the argument; toString in DCMContainer shows
     * both counts.
     */
    public int sizeLow(boolean busy) {
        int size = 0;
        for (T c : mLow.values()) {
            if (c.isBusy() == busy) {
                size++;
            }
        }
        return size;
    }

    public int sizeHigh() {
        return mHigh.size();
    }

    public int sizeHigh(boolean busy) {
        int size = 0;
        for (T c : mHigh.values()) {
            if (c.isBusy() == busy) {
                size++;
            }
        }
        return size;
    }

    public void clear() {
        mHigh.clear();
        mLow.clear();
    }

    /**
     * Any value other than HIGH or LOW, such as UNKNOWN, makes peekLhsPriorityCommand return null.
     */
    public static enum LhsPriority {
        HIGH,
        LOW,
        UNKNOWN
    };

    /**
     * Unlike takeHigh and takeLow with a busy filter, this leaves the command in its map.
     * DCMContainer marks the returned command busy instead, so later scans for idle commands skip
     * it until it is removed.
     */
    public Command peekLhsPriorityCommand(boolean busy, LhsPriority lhsPriority) {
        Iterator<T> iterator = null;
        if (lhsPriority.equals(LhsPriority.LOW)) {
            iterator = mLow.values().iterator();
        } else if (lhsPriority.equals(LhsPriority.HIGH)) {
            iterator = mHigh.values().iterator();
        } else {
            return null;
        }

        Command element = null;
        while (iterator.hasNext()) {
            element = iterator.next();
            if (element.isBusy() == busy) {
                break;
            }
            element = null;
        }
        return element;
    }

    /**
     * LinkedHashMap iterates in insertion order, so the head is the oldest entry. The overrides
     * reject null keys and values, and non-String keys, with Guava precondition exceptions.
     */
    static final class CommandLinkedHashMap<T extends Command> extends LinkedHashMap<String, T> {
        private static final long serialVersionUID = 1L;

        @Override
        public T get(Object key) {
            Preconditions.checkNotNull(key, "Key should not be null");
            Preconditions.checkArgument(key instanceof String, "Key should be instance of String");

            return super.get(key);
        };

        @Override
        public T put(String key, T value) {
            Preconditions.checkNotNull(key, "Key should not be null");
            Preconditions.checkNotNull(value, "value should not be null");
            return super.put(key, value);
        };

        @Override
        public T remove(Object key) {
            Preconditions.checkNotNull(key, "Key should not be null");
            Preconditions.checkArgument(key instanceof String, "Key should be instance of String");

            return super.remove(key);
        };

        public boolean add(T t) {
            final String uriKey = getKeyFromCommand(t);
            boolean status = false;
            // Checking the key first keeps the original entry. A plain put would replace the value
            // but keep the old position, since reinserting a key does not change LinkedHashMap
            // order.
            if (!containsKey(uriKey)) {
                put(uriKey, t);
                status = true;
            }
            return status;
        };

        public boolean contains(T t) {
            final String uriKey = getKeyFromCommand(t);
            return containsKey(uriKey);
        }
    }

    public void clearCommandsForId(final int storageId) {
        deleteFromIterator(mHigh.values().iterator(), storageId);
        deleteFromIterator(mLow.values().iterator(), storageId);
    }

    private void deleteFromIterator(final Iterator<T> iterator, final int storageId) {
        while (iterator.hasNext()) {
            final Command command = iterator.next();
            // Non-SD-card commands stay even when their storage id matches.
            if (command.isSdCardAction() && storageId == command.getStorageId()) {
                // A command already being processed is left in the map, marked busy and
                // interrupted. Only idle commands are removed and fired as aborted.
                if (command.isBeingProcessed()) {
                    command.setBusy(true);
                    command.interrupt();
                    continue;
                }
                // Removing through the iterator keeps the ongoing scan valid; a direct map removal
                // here would make the next iterator call fail.
                iterator.remove();
                command.fireCommandCallback_onCommandAborted();
            }
        }
    }
}
