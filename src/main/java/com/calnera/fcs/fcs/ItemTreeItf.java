package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;

/**
 * Interface for Item Tree operations when Item are file (for example) and not necessarily stored in the fcs.
 */
public interface ItemTreeItf {

    /**
     * Returns the next Item node in the current branch.
     * This method is not required to return the files in any specific order,
     * that is depends on the underlying platform implementation.
     *
     * @return the next Item
     * @throws FcsException requested by one {@link com.calnera.fcs.fcs.Item}
     */
    Item getNextItem() throws FcsException;

}
