package com.samsung.dcm.framework.extractormanager;

/**
 * All possible operations on a media file.
 * The enum has two nested enums that group together all the
 * operations by 2 characteristics:
 * 1) is it low or high priority
 * 2) its family: insert (when something was inserted into Media store),
 * update (when something was changed in Media store) or
 * delete (when something was deleted from Media store)
 */
public enum Operation {
    // high priority operations
    QUICK_INSERT(Priority.HIGH, Family.INSERT),
    QUICK_UPDATE(Priority.HIGH, Family.UPDATE),
    QUICK_DELETE(Priority.HIGH, Family.DELETE),

    // low priority operations
    INSERT(Priority.LOW, Family.INSERT),
    UPDATE(Priority.LOW, Family.UPDATE),
    DELETE(Priority.LOW, Family.DELETE);


    /**
     * LOW is declared before HIGH, so ordinal and compareTo rank HIGH above LOW.
     */
    public enum Priority {
        LOW,
        HIGH,
    }

    // Each operation belongs to a single family of operations
    public enum Family {
        INSERT, UPDATE, DELETE
    }

    private Priority mPriority;
    private Family mFamily;

    Operation(Priority priority, Family family) {
        mPriority = priority;
        mFamily = family;
    }

    public Priority getPriority() {
        return mPriority;
    }

    public boolean isLowPriority() {
        return mPriority == Priority.LOW;
    }

    public boolean isHighPriority() {
        return mPriority == Priority.HIGH;
    }

    /**
     * Returns only the family name, for example "DELETE" for QUICK_DELETE.
     */
    public String getFafmilyDescription() {
        return mFamily.toString();
    }

    /**
     * These checks list the constants themselves instead of reading mFamily. A new operation must
     * be added here as well as given a family.
     */
    public boolean isInsertFamilyOperation() {
        return INSERT == this || QUICK_INSERT == this;
    }

    public boolean isUpdateFamilyOperation() {
        return UPDATE == this || QUICK_UPDATE == this;
    }

    public boolean isDeleteFamilyOperation() {
        return DELETE == this || QUICK_DELETE == this;
    }

    @Override
    public String toString() {
        // For example, "QUICK_INSERT, family = INSERT, priority = HIGH".
        return super.toString() + ", family = " + mFamily.toString() + ", priority = " + mPriority;
    }

}
