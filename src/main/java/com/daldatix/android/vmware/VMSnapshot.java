/*
 * Describes one snapshot of a virtual machine: its name, description, creation time, the managed
 * object reference used to act on it on the server, and a position index. Code in the same package
 * or in subclasses can renumber the index through setIndex. getTimeAsString formats the time in
 * the device's default locale.
 */
package com.daldatix.android.vmware;

import com.vmware.vim25.ManagedObjectReference;

import java.util.Calendar;

public class VMSnapshot
{

    private String mName;
    private String mDescription;
    private Calendar mTime;
    private ManagedObjectReference mSnapshot;
    private int mIndex;
    
    public VMSnapshot( String name, String description, Calendar ts, ManagedObjectReference snap, int index )
    {
        mName = name;
        mDescription = description;
        mTime = ts;
        mSnapshot = snap;
        mIndex = index;
    }
    
    public String getName()
    {
        return mName;
    }
    
    public String getDescription()
    {
        return mDescription;
    }
    
    public String getTimeAsString()
    {
        return  mTime.getTime().toLocaleString();
    }
    
    public ManagedObjectReference getMor()
    {
        return mSnapshot;
    }
    
    public int getIndex()
    {
        return mIndex;
    }
    
    protected void setIndex( int i )
    {
        mIndex = i;
    }
}
