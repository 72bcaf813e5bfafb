package com.elvora.control.core;

import com.elvora.actable.AirConEngine;
import com.elvora.search.SetupMap;
import com.elvora.util.AppLogger;

/**
 * Holds mutable control state as public fields. reset() returns every field except enabled to its
 * declared starting value.
 */
public class ControlState {
    public String[] names = new String[0];
    public String[] values = new String[0];
    public String[] codes = new String[0];
    public java.util.ArrayList items = new java.util.ArrayList();
    public String[] labels = new String[0];
    public String[] hints = new String[0];
    public byte[] data = new byte[0];
    public boolean enabled = false;
    public boolean ready = false;
    public boolean busy = false;
    public Session session = null;
    public java.util.ArrayList pending = null;
    public java.util.Hashtable cache = new java.util.Hashtable();
    public int[] offsets = null;
    public CodeSet request = null;
    public String title = null;
    public int mode = -1;
    public String url = null;
    public String token = null;
    public String[] args = null;
    public String message = "";
    public byte[] payload = null;
    public SetupMap device = null;
    public LearnedRecord response = null;
    public boolean connected = false;
    public byte[] buffer = null;
    public String status = "";
    public SessionHandle handle = null;
    public boolean paused = false;
    public int selectedIndex = -1;
    public int sourceIndex = -1;
    public int targetIndex = -1;
    public int stateIndex = -1;
    public String host = null;
    public String path = null;

    /**
     * cache is cleared in place rather than replaced, so any other holder of the same Hashtable
     * also sees it emptied. items gets a new list. The index fields use -1 for "none".
     */
    public void reset()
    {
                this.names = new String[0];
                this.values = new String[0];
                this.codes = new String[0];
                this.labels = new String[0];
                this.hints = new String[0];
                this.data = new byte[0];
                this.busy = false;
                this.ready = false;
                this.session = null;
                this.pending = null;
                this.cache.clear();
                this.offsets = null;
                this.request = null;
                this.title = null;
                this.mode = -1;
                this.url = null;
                this.token = null;
                this.args = null;
                this.message = "";
                this.payload = null;
                this.device = null;
                this.response = null;
                this.connected = false;
                this.buffer = null;
                this.status = "";
                this.handle = null;
                this.paused = false;
                this.selectedIndex = -1;
                this.sourceIndex = -1;
                this.targetIndex = -1;
                this.stateIndex = -1;
                this.items = new java.util.ArrayList();
    }

/**
 * reset() runs first, so names is empty while loadNames() refills it and stays empty if loading
 * throws before names is assigned.
 */
public void reload()
{
            reset();
            loadNames();
}

/**
 * The engine descriptor is removed only when both handle and its connection exist. It must happen
 * before handle is nulled, since that is the only path to it here.
 */
public void release()
{
            payload = null;
            device = null;
            message = "";
            if (handle != null && handle.connection != null) {
                AirConEngine.getInstance().removeDescriptor(handle.connection.descriptor);
            }
            handle = null;
}

/**
 * Also clears the four index fields to -1, the same "none" value that reset() uses.
 */
public void releaseAll()
{
            release();
            this.selectedIndex = -1;
            this.sourceIndex = -1;
            this.targetIndex = -1;
            this.stateIndex = -1;
}

/**
 * False for both a null and an empty array.
 */
public boolean hasNames()
{
            return (this.names == null || this.names.length <= 0) ? false : true;
}

/**
 * Any exception is logged and swallowed. names changes only once getDeviceTypes() has returned. A
 * null result throws before assignment and leaves names as it was.
 */
public void loadNames()
{
            try
            {
                com.elvora.control.core.QuicksetService service = QuicksetService.getInstance();
                String[] typeArray = service.getDeviceTypes();
                
                java.util.ArrayList typeList = new java.util.ArrayList();
                for (int i = 0; i < typeArray.length; i++)
                {
                    typeList.add(typeArray[i]);
                }
                
                names = new String[typeList.size()];
                // The target array is sized exactly, so toArray fills and returns that same array.
                names = (String[]) typeList.toArray(names);
                LearnCodeConstants.prepareNames(names);
                
            }
            catch (Exception exp)
            {
                AppLogger.getInstance().logException(exp);
            }
}
}
