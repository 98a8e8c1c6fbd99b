/*
 * Out-parameter passed to data queries, carrying a state and a free-text description. It starts as
 * success; hasErrors marks it as failed, and nothing resets it.
 */
package com.daldatix.android.vmware;

public class VMError
{
    public static final int SUCCESS = 0;
    public static final int FAILURE = 1;
    
    private int mState = 0;
    private String mDesc = "";
    
    public boolean success()
    {
        return ( mState == VMError.SUCCESS );
    }
    
    public void setDesc( String desc )
    {
        mDesc = desc;
    }
 
    public void hasErrors()
    {
        mState = FAILURE;
    }
    
    public String getDesc()
    {
        return mDesc;
    }
}
