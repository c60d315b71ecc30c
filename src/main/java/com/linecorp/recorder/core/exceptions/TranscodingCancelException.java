/*
 * Checked exception with no state of its own; one constructor carries both a message and an
 * underlying cause.
 */
package com.linecorp.recorder.core.exceptions;

public class TranscodingCancelException extends Exception{
    public TranscodingCancelException(){
        super();
    }
    public TranscodingCancelException(String message, Throwable cause){
        super(message, cause);
    }
}
