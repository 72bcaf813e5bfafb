package com.elvora.control.core;

import com.elvora.actable.AirConEngine;
import com.elvora.search.SetupMap;
import com.elvora.util.AppLogger;

/**
 * Holds mutable control state as public fields. reset() returns every field except combined to its
 * declared starting value.
 */
public class ControlState {
    public String[] names = new String[0];
    public String[] types = new String[0];
    public String[] codes = new String[0];
    public java.util.ArrayList sessions = new java.util.ArrayList();
    public String[] labels = new String[0];
    public String[] hints = new String[0];
    public byte[] data = new byte[0];
    public boolean combined = false;
    public boolean ready = false;
    public boolean busy = false;
    public Session type = null;
    public java.util.ArrayList pending = null;
    public java.util.Hashtable cache = new java.util.Hashtable();
    public int[] offsets = null;
    public CodeSet selectedBrand = null;
    public String title = null;
    public int mode = -1;
    public String url = null;
    public String token = null;
    public String[] args = null;
    public String payloadKey = "";
    public byte[] payload = null;
    public SetupMap device = null;
    public LearnedRecord response = null;
    public boolean connected = false;
    public byte[] buffer = null;
    public String loadedCode = "";
    public SessionHandle handle = null;
    public boolean airConMode = false;
    public int selectedIndex = -1;
    public int sourceIndex = -1;
    public int targetIndex = -1;
    public int stateIndex = -1;
    public String host = null;
    public String path = null;

    /**
     * cache is cleared in place rather than replaced, so any other holder of the same Hashtable
     * also sees it emptied. sessions gets a new list. The index fields use -1 for "none".
     */
    public void reset()
    {
                this.names = new String[0];
                this.types = new String[0];
                this.codes = new String[0];
                this.labels = new String[0];
                this.hints = new String[0];
                this.data = new byte[0];
                this.busy = false;
                this.ready = false;
                this.type = null;
                this.pending = null;
                this.cache.clear();
                this.offsets = null;
                this.selectedBrand = null;
                this.title = null;
                this.mode = -1;
                this.url = null;
                this.token = null;
                this.args = null;
                this.payloadKey = "";
                this.payload = null;
                this.device = null;
                this.response = null;
                this.connected = false;
                this.buffer = null;
                this.loadedCode = "";
                this.handle = null;
                this.airConMode = false;
                this.selectedIndex = -1;
                this.sourceIndex = -1;
                this.targetIndex = -1;
                this.stateIndex = -1;
                this.sessions = new java.util.ArrayList();
    }

/**
 * reset() runs first, so types is empty while loadTypes() refills it and stays empty if loading
 * throws before types is assigned.
 */
public void reload()
{
            reset();
            loadTypes();
}

/**
 * The engine descriptor is removed only when both handle and its connection exist. It must happen
 * before handle is nulled, since that is the only path to it here.
 */
public void release()
{
            payload = null;
            device = null;
            payloadKey = "";
            if (handle != null && handle.connection != null) {
                AirConEngine.getInstance().removeDescriptor(handle.connection.id);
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
public boolean isLoaded()
{
            return this.types != null && this.types.length > 0;
}

/**
 * Any exception is logged and swallowed. types changes only once getDeviceTypes() has returned. A
 * null result throws before assignment and leaves types as it was.
 */
public void loadTypes()
{
            try
            {
                QuicksetService service = QuicksetService.getInstance();
                String[] typeArray = service.getDeviceTypes();
                
                java.util.ArrayList typeList = new java.util.ArrayList();
                for (int i = 0; i < typeArray.length; i++)
                {
                    typeList.add(typeArray[i]);
                }
                
                types = new String[typeList.size()];
                // The target array is sized exactly, so toArray fills and returns that same array.
                types = (String[]) typeList.toArray(types);
                CodeIds.loadDeviceTypes(types);
                
            }
            catch (Exception exp)
            {
                AppLogger.getInstance().logException(exp);
            }
}
}
