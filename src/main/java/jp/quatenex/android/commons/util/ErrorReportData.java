/*
 * Value object holding one error report plus the device details sent with it. The six-argument
 * constructor normalizes its inputs and derives version, device, model and the OOM flag once. The
 * shorter constructors pass a null context, and the four-argument one also passes a null error, so
 * they yield an empty version and isOOM "n". Fields are package-private so the sender in this
 * package reads them directly; getters expose them elsewhere.
 */
package jp.quatenex.android.commons.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import jp.quatenex.android.commons.lang.Phase;

public final class ErrorReportData {
    
    final String projectId;
    
    final Phase phase;
    
    final ErrorReportLevel level;
    
    final String report;
    
    final Throwable error;
    
    final String version;
    
    final String device;
    
    final String model;
    
    final String isOOM;
    
    public ErrorReportData(String projectId, Phase phase, ErrorReportLevel level, String report) {
        this(projectId, phase, level, report, null, null);
    }

    public ErrorReportData(String projectId, Phase phase, ErrorReportLevel level, String report, Throwable error) {
        this(projectId, phase, level, report, error, null);
    }
    
    public ErrorReportData(
            String projectId,
            Phase phase,
            ErrorReportLevel level,
            String report,
            Throwable error,
            Context context) {

        // Nulls become defaults: projectId "app-report", level WARN and an empty report. Phase
        // collapses to two values: null or RELEASE gives RELEASE, and any other value gives BETA.
        this.projectId = (projectId == null) ? "app-report" : projectId;
        this.phase = (phase == null || phase == Phase.RELEASE) ? Phase.RELEASE : Phase.BETA;
        this.level = (level == null) ? ErrorReportLevel.WARN : level;
        this.report = (report == null) ? "" : report;
        this.error = error;
        // context로부터 응답 전송시 추가 정보들을 설정한다
        this.version = checkVersion(context);
        // device and model come from Build whatever the context, so they are filled even by the
        // constructors that pass no context.
        this.device = checkDevice(context);
        this.model = checkModel(context);
        // error로부터 OOM 여부를 구한다.
        this.isOOM = checkIsOOM(error);
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        // The constructor defaults phase and level, so name() can be called on both here.
        StringBuilder buf = new StringBuilder(512)
        .append(ErrorReportData.class.getSimpleName())
        .append("{\n")
        .append("projectId=").append(projectId)
        .append(",phase=").append(phase.name())
        .append(",level=").append(level.name())
        .append(",version=").append(version)
        .append(",device=").append(device)
        .append(",model=").append(model)
        .append(",isOOM=").append(isOOM)
        .append(",error=").append(error)
        .append(",\nreport=").append(report)
        .append("\n}")
        ;
        return buf.toString();
    }
    
    private String checkDevice(Context context) {
        return Build.DEVICE;
    }
    
    private String checkIsOOM(Throwable error) {
        // Only an OutOfMemoryError or a subclass counts. A null error, or an OOM that is only the
        // cause of another throwable, gives "n".
        return (error instanceof OutOfMemoryError) ? "y" : "n";
    }
    
    private String checkModel(Context context) {
        return Build.MODEL;
    }
    
    private String checkVersion(Context context) {
        // Without a context no package lookup is possible, and version is the empty string rather
        // than null.
        if (context == null) {
            return "";
        }
        
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // versionName, not versionCode, is used; a lookup failure falls through to the empty
            // string below.
            return pkgInfo.versionName;
        } catch (Exception e) {
            // 올리지 않는다.
        }
        
        return "";
    }

    /**
     * @return the projectId
     */
    public final String getProjectId() {
        return projectId;
    }

    /**
     * @return the phase
     */
    public final Phase getPhase() {
        return phase;
    }

    /**
     * @return the level
     */
    public final ErrorReportLevel getLevel() {
        return level;
    }

    /**
     * @return the report
     */
    public final String getReport() {
        return report;
    }

    /**
     * @return the error
     */
    public final Throwable getError() {
        return error;
    }

    /**
     * @return the version
     */
    public final String getVersion() {
        return version;
    }

    /**
     * @return the device
     */
    public final String getDevice() {
        return device;
    }

    /**
     * @return the model
     */
    public final String getModel() {
        return model;
    }

    /**
     * @return OOM 여부 (y/n)
     */
    public final String getIsOOM() {
        return isOOM;
    }
    
}
