/*
 * Event kinds. Each value is the type string that playEvents compares against an event item's
 * type, and NONE matches no branch.
 */
package jp.quatenex.linemanga.android.viewer.ui.event;

public enum EventPlayer$EventType
{
    FRAME_ANIMATION("frame_animation"),
    FADE_ANIMATION("fade_animation"),
    SOUND_EFFECT("soundEffect"),
    BGM("bgm"),
    NONE("none");

    public String value;

    EventPlayer$EventType(String s1)
    {
        value = s1;
    }
}
