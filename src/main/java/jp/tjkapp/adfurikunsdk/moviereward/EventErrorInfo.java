package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * A video error sent to the event server: its type, and the ad network's own code and message.
 */
class EventErrorInfo {
    final String type;
    final int adnetworkErrorCode;
    final String adnetworkErrorMessage;

    EventErrorInfo(String type) {
        this(type, 0, null);
    }

    EventErrorInfo(String type, int adnetworkErrorCode, String adnetworkErrorMessage) {
        this.type = type;
        this.adnetworkErrorCode = adnetworkErrorCode;
        this.adnetworkErrorMessage = adnetworkErrorMessage;
    }
}
