/*
 * Exposes a table of usage samples to an androidplot chart; each row holds an x value in column 0
 * and a y value in column 1. Only getY checks the index range, and setValues(null) makes size
 * return 0.
 */
package com.daldatix.android.vmware;

import com.androidplot.series.XYSeries;

public class VMUsageXYSeries implements XYSeries {

    private int[][] mValues;
    
    public VMUsageXYSeries()
    {
        mValues = new int[0][0];
    }
    
    public void setValues( int[][] values )
    {
        mValues = values;
    }
    
    public Number getX( int index ) 
    {
        return mValues[index][0];
    }

    public String getTitle() 
    {
        return "";
    }

    public int size() {
        return ( mValues == null ) ? 0 : mValues.length;
    }

    public Number getY( int index ) {
        if (index < 0 || index >= mValues.length) {
            throw new IllegalArgumentException( "Only values between 0 and "
                    + mValues.length + " are allowed." );
        }
        return mValues[index][1];
    }
}
