/*
 * Pairs an AC device connection with its descriptor; both start null.
 */
package com.elvora.control.core;

import com.elvora.actable.AcDescriptor;

public class SessionHandle
{
        public ACDevice connection;
        
        public AcDescriptor info;
        
public SessionHandle()
{
        connection = null;
        info = null;
}
}
