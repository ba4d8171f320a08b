// Stand-in for Minecraft's Font: nothing is drawn here, so it only stands where widgets take one.
package net.minecraft.client.gui;

public class Font {
}
