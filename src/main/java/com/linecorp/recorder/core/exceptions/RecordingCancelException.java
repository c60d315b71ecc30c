/*
 * Checked exception with no state of its own, built with or without a message.
 */
package com.linecorp.recorder.core.exceptions;

public class RecordingCancelException extends Exception{
    public RecordingCancelException(){
        super();
    }
    public RecordingCancelException(String message){
        super(message);
    }
}
