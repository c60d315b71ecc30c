/*
 * Builds a plain-text crash report from the app, device and memory state, the recent click history
 * and the throwable. makeReport writes every section into the buffer of one StringWriter, so
 * appended lines and the stack trace printed through a PrintWriter land in a single string, in
 * section order. The static initializer creates one shared instance, returned by getInstance; the
 * constructor is protected so subclasses can extend it.
 */
package jp.quatenex.android.commons.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Debug;

import java.io.PrintWriter;
import java.io.StringWriter;

import jp.quatenex.android.commons.annotation.ThreadSafe;
import jp.quatenex.android.commons.nstat.Event;
import jp.quatenex.android.commons.nstat.EventCollector;

/**
 * [_commons]
 *   jp.quatenex.android.commons.util
 */
@ThreadSafe
public class DefaultErrorReportMaker implements ErrorReportMaker {
    
    protected static final String KB = "kB";
    
    protected static final DefaultErrorReportMaker singleton;
    static {
        singleton = new DefaultErrorReportMaker();
    }
    
    protected DefaultErrorReportMaker() { }
    
    public static DefaultErrorReportMaker getInstance() {
        return singleton;
    }
    
    /**
     * 리포트 텍스트를 만든다.
     */
    @Override
    public String makeReport(Context context, String message, Throwable t) {
        StringWriter sw = new StringWriter();
        // sb is the writer's own buffer, so appends here and printStackTrace below build one text.
        StringBuffer sb = sw.getBuffer();
        
        // 패키지 정보
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sb.append('[').append(pkgInfo.packageName).append("] versionName : ")
            .append(pkgInfo.versionName).append(", versionCode : ").append(pkgInfo.versionCode).append('\n');
        } catch (Exception e) {
            // If package info can't be read, the report gets a single "[Unknown]" line and carries
            // on.
            sb.append("[Unknown]\n"); // 과연 이런 일이 발생할까?
        }
        
        // 디바이스 정보
        sb.append("[Build] device : ").append(Build.DEVICE)
        .append(", model : ").append(Build.MODEL)
        .append(", version.sdk : ").append(Build.VERSION.SDK)
        .append('\n')
        ;
        
        // 메모리 정보
        Runtime runtime = Runtime.getRuntime();
        // Integer division turns bytes into kB, so 3,500 bytes shows as 3kB; used is total minus
        // free.
        long total = runtime.totalMemory() / 1024;
        long free = runtime.freeMemory() / 1024;
        sb.append("[Runtime memory] total : ").append(total).append(KB)
        .append(", used : ").append(total - free).append(KB)
        .append(", free : ").append(free).append(KB)
        .append('\n')
        ;
        
        // 메모리 정보2
        try {
            // Any exception here, such as a null system service, simply leaves out the
            // [MemoryInfo] line.
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memInfo);
            sb.append("[MemoryInfo] availMem : ").append(memInfo.availMem / 1024).append(KB)
            .append(", lowMemory : ").append(memInfo.lowMemory)
            .append('\n')
            ;
        } catch (Exception e) {
            // 넣을 정보가 없다
        }
        
        // 메모리 정보3
        Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memInfo);
        sb.append("[Debug.MemoryInfo] dalvikPss : ").append(memInfo.dalvikPss).append(KB)
        .append(", dalvikPrivateDirty : ").append(memInfo.dalvikPrivateDirty).append(KB)
        .append(", dalvikSharedDirty : ").append(memInfo.dalvikSharedDirty).append(KB)
        .append(", nativePss : ").append(memInfo.nativePss).append(KB)
        .append(", nativePrivateDirty : ").append(memInfo.nativePrivateDirty).append(KB)
        .append(", nativeSharedDirty : ").append(memInfo.nativeSharedDirty).append(KB)
        .append(", otherPss : ").append(memInfo.otherPss).append(KB)
        .append(", otherPrivateDirty : ").append(memInfo.otherPrivateDirty).append(KB)
        .append(", otherSharedDirty : ").append(memInfo.otherSharedDirty).append(KB)
        .append('\n')
        ;
        
        // 클릭 기록
        sb.append("[Click] ");
        // Each event is written as areaCode.itemCode followed by ", ", so the line keeps a
        // trailing separator; an empty history gives just "[Click] ".
        for (Event event : EventCollector.getHistory()) {
            sb.append(event.areaCode).append('.')
            .append(event.itemCode).append(", ")
            ;
        }
        sb.append('\n');
        
        // 메시지 & 스택 트레이스 (t == null인 경우도 있다.)
        if (message == null) {
            // With no message, the throwable's own message is used; with neither, an empty string.
            // t.getMessage() may itself be null, and it is then appended as "null".
            message = (t == null) ? "" : t.getMessage();
        }
        sb.append("[Message] ").append(message).append('\n');
        if (t != null) {
            // The trace comes after the message line because it is written straight into the same
            // buffer.
            t.printStackTrace(new PrintWriter(sw));
        }
        
        return sw.toString();
    }
    
}
