/*
 * Checked exception with no state of its own, built with or without a message.
 */
package com.linecorp.recorder.core.exceptions;

public class ExtractingCancelException extends Exception{
    public ExtractingCancelException(){
        super();
    }
    public ExtractingCancelException(String message){
        super(message);
    }
}
