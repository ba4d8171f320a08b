// Stand-in for Minecraft's Style: the formatting of a chat component (only underline and click event here).
package net.minecraft.network.chat;

public final class Style {
    public static final Style EMPTY = new Style(null, null);

    private final Boolean underlined;
    private final ClickEvent clickEvent;

    private Style(Boolean underlined, ClickEvent clickEvent) {
        this.underlined = underlined;
        this.clickEvent = clickEvent;
    }

    public boolean isUnderlined() {
        return Boolean.TRUE.equals(underlined);
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public Style withUnderlined(Boolean underlined) {
        return new Style(underlined, clickEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(underlined, clickEvent);
    }

    /** This style's set fields over the other's. */
    public Style applyTo(Style other) {
        return new Style(underlined != null ? underlined : other.underlined, clickEvent != null ? clickEvent : other.clickEvent);
    }
}
