/*
 * When run, resets the owner's codeset search if the blaster is not in the Normal lock state and
 * the search has expired, then clears refreshScheduled.
 */
package com.elvora.control.core;

import com.elvora.driver.LockState;

class RetryThread extends Thread
{
        final IrControlStub owner;
        
RetryThread(IrControlStub owner)
{
        super();
        this.owner = owner;
}

@Override
public void run()
{
        boolean locked = owner.blaster.getLockState() != LockState.Normal;
        if (locked && owner.codesetSource.isSearchExpired())
        {
                owner.codesetSource.resetSearchState();
        }
        owner.refreshScheduled = false;
}
}
