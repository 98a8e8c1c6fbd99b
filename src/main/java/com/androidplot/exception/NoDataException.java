package com.androidplot.exception;

import helper.ContextHelper;

/**
 * Thrown when no data is available.
 */
public class NoDataException extends Exception {
    /**
     * Each new instance is passed to ContextHelper.setStackTrace during construction.
     */
    public NoDataException() {
      ContextHelper.setStackTrace(this);
    }
};
