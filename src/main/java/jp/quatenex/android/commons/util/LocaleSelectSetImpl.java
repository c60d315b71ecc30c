/*
 * Tracks, for every LocaleFlag constant, whether it is supported and whether it is set, in two
 * boolean arrays indexed by the constant's ordinal, plus an optional default flag. The supported
 * array gates set(), while only the set array gates setDefault() and selectFlag(). Unsetting a
 * flag, or withdrawing its support, also clears the default when the default is that flag.
 * selectFlag() turns a requested Locale into a set flag, falling back first to the default and
 * then to the lowest-ordinal set flag.
 */
package jp.quatenex.android.commons.util;

import java.util.Locale;

import jp.quatenex.android.commons.annotation.NotThreadSafe;

@NotThreadSafe
public class LocaleSelectSetImpl implements LocaleSelectSet {

    /**
     * One entry per LocaleFlag constant, indexed by ordinal; an entry must be true here before
     * set() accepts that flag.
     */
    protected final boolean[] supportedFlags;

    /**
     * Per-ordinal selection state read by selectFlag() and setDefault(); unsetSupported() clears
     * an entry here whenever it clears the matching supported entry.
     */
    protected final boolean[] setFlags;

    /**
     * Becomes null when the flag it names is unset, after which selectFlag() falls back to
     * scanning setFlags.
     */
    protected LocaleFlag defaultFlag;


    /**
     * Sizes both arrays from the current number of LocaleFlag constants, then init() marks every
     * flag supported and set, with en as the default.
     */
    public LocaleSelectSetImpl() {
        int length = LocaleFlag.values().length;
        supportedFlags = new boolean[length];
        setFlags = new boolean[length];
        init();
    }

    /**
     * Allocates fresh arrays instead of sharing the original's, so later changes to either
     * instance do not affect the other.
     */
    public LocaleSelectSetImpl(LocaleSelectSetImpl original) {
        int length = original.supportedFlags.length;
        supportedFlags = new boolean[length];
        setFlags = new boolean[length];
        clone(original);
    }

    protected void init() {
        for (int i = 0; i < supportedFlags.length; i++) {
            supportedFlags[i] = true;
            setFlags[i] = true;
        }
        defaultFlag = LocaleFlag.en;
    }

    /**
     * Copies as many entries as this instance's arrays hold, so the original's arrays must be at
     * least that long; the copy constructor sizes them equally.
     */
    protected void clone(LocaleSelectSetImpl original) {
        int length = supportedFlags.length;
        System.arraycopy(original.supportedFlags, 0, supportedFlags, 0, length);
        System.arraycopy(original.setFlags, 0, setFlags, 0, length);
        defaultFlag = original.defaultFlag;
    }

    @Override
    public LocaleFlag getDefault() {
        return defaultFlag;
    }

    @Override
    public boolean isSet(LocaleFlag localeFlag) {
        if (localeFlag == null) {
            return false;
        }
        return setFlags[localeFlag.ordinal()];
    }

    @Override
    public boolean isSupported(LocaleFlag localeFlag) {
        if (localeFlag == null) {
            return false;
        }
        return supportedFlags[localeFlag.ordinal()];
    }

    /**
     * Checks support flag by flag in argument order, so if the third flag is unsupported the first
     * two stay set when NotSupportedLocaleException is thrown; a null element fails on ordinal().
     */
    @Override
    public void set(LocaleFlag... localeFlags) throws NotSupportedLocaleException {
        if (localeFlags == null || localeFlags.length == 0) {
            throw new IllegalArgumentException("localeFlag is empty.");
        }
        for (LocaleFlag localeFlag : localeFlags) {
            if (!supportedFlags[localeFlag.ordinal()]) {
                throw new NotSupportedLocaleException(localeFlag + " isn't supported.");
            }
            setFlags[localeFlag.ordinal()] = true;
        }
    }

    /**
     * Makes the set array mirror the supported one, so unsupported flags also become unset.
     */
    @Override
    public void setAll() {
        for (int i = 0; i < setFlags.length; i++) {
            setFlags[i] = supportedFlags[i];
        }
    }

    /**
     * Requires the flag to be set, not merely supported; a supported but unset flag is rejected
     * with NotSupportedLocaleException.
     */
    @Override
    public void setDefault(LocaleFlag localeFlag) throws NotSupportedLocaleException {
        if (localeFlag == null) {
            throw new NullPointerException("localeFlag is null.");
        }
        if (!setFlags[localeFlag.ordinal()]) {
            throw new NotSupportedLocaleException(localeFlag + " isn't supported.");
        }
        defaultFlag = localeFlag;
    }

    /**
     * Only marks support; the flags stay unset until set() or setAll() is called.
     */
    @Override
    public void setSupported(LocaleFlag... localeFlags) {
        if (localeFlags == null || localeFlags.length == 0) {
            throw new IllegalArgumentException("localeFlag is empty.");
        }
        for (LocaleFlag localeFlag : localeFlags) {
            supportedFlags[localeFlag.ordinal()] = true;
        }
    }

    @Override
    public void setSupportedAll() {
        for (int i = 0; i < supportedFlags.length; i++) {
            supportedFlags[i] = true;
        }
    }

    @Override
    public Locale select(Locale desiredLocale) {
        return selectFlag(desiredLocale).locale;
    }

    /**
     * Example: a locale that maps to a set flag returns that flag; if it maps to nothing or to an
     * unset flag, the default is null and only ordinals 2 and 5 are set, ordinal 2 wins because
     * the scan stops at the first true entry; with no set flags at all a RuntimeException is
     * thrown.
     */
    @Override
    public LocaleFlag selectFlag(Locale desiredLocale) {
        LocaleFlag result = null;
        result = LocaleFlag.getInstance(desiredLocale);
        if (result == null || !setFlags[result.ordinal()]) {
            result = null;
        }
        if (result == null) {
            if (defaultFlag == null) {
                for (int i = 0; i < setFlags.length; i++) {
                    if (setFlags[i]) {
                        result = LocaleFlag.values()[i];
                        break;
                    }
                }
                if (result == null) {
                    throw new RuntimeException("Supported locale doesn't exist.");
                }
            } else {
                result = defaultFlag;
            }
        }
        return result;
    }

    /**
     * Each array element is followed by a comma, so two flags print as [true,false,].
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(128);
        builder.append(getClass().getSimpleName());
        builder.append('{');
        builder.append("supportedFlags=[");
        for (boolean flag : supportedFlags) {
            builder.append(flag);
            builder.append(',');
        }
        builder.append("], ");
        builder.append("setFlags=[");
        for (boolean flag : setFlags) {
            builder.append(flag);
            builder.append(',');
        }
        builder.append("], ");
        builder.append("defaultFlag=").append(defaultFlag);
        builder.append('}');
        return builder.toString();
    }

    /**
     * Also clears the default when it is among the given flags, so a following selectFlag() picks
     * the first set flag instead.
     */
    @Override
    public void unset(LocaleFlag... localeFlags) {
        if (localeFlags == null || localeFlags.length == 0) {
            throw new IllegalArgumentException("localeFlag is empty.");
        }
        for (LocaleFlag localeFlag : localeFlags) {
            setFlags[localeFlag.ordinal()] = false;
            if (defaultFlag == localeFlag) {
                defaultFlag = null;
            }
        }
    }

    @Override
    public void unsetAll() {
        for (int i = 0; i < setFlags.length; i++) {
            setFlags[i] = false;
        }
        defaultFlag = null;
    }

    /**
     * Withdrawing support also unsets the flag and drops it as default, so a flag cannot stay set
     * or default without being supported.
     */
    @Override
    public void unsetSupported(LocaleFlag... localeFlags) {
        if (localeFlags == null || localeFlags.length == 0) {
            throw new IllegalArgumentException("localeFlag is empty.");
        }
        for (LocaleFlag localeFlag : localeFlags) {
            supportedFlags[localeFlag.ordinal()] = false;
            if (setFlags[localeFlag.ordinal()]) {
                setFlags[localeFlag.ordinal()] = false;
            }
            if (defaultFlag == localeFlag) {
                defaultFlag = null;
            }
        }
    }

    /**
     * Leaves nothing supported or set, so selectFlag() throws until support and set flags are
     * restored.
     */
    @Override
    public void unsetSupportedAll() {
        for (int i = 0; i < supportedFlags.length; i++) {
            supportedFlags[i] = false;
            setFlags[i] = false;
        }
        defaultFlag = null;
    }

}
